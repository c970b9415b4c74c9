package com.dorlalin.free.tapemachine.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorlalin.free.tapemachine.R;
import com.dorlalin.free.tapemachine.StyleableIds;

/**
 * A custom button component with badge.
 */
public class ExponentButton extends FrameLayout {
  ImageView badgeView;
  boolean badgeEnabled;
  ImageView iconView;

  public ExponentButton(Context context) {
    this(context, null);
  }
  
  public ExponentButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  public ExponentButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(
        attrs, StyleableIds.exponentButtonAttrs, defStyle, R.style.ExponentButton);

    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.TOP | Gravity.RIGHT);
    badgeView = new ImageView(context);
    // Attribute order in exponentButtonAttrs is 0 icon, 1 badge, 2 horizontal padding, 3 vertical padding.
    // Missing values give 0.
    int badgeRes = a.getResourceId(1, 0);
    badgeView.setImageResource(badgeRes);
    // The badge is added first, so the icon added after it draws on top.
    addView(badgeView, p);
    // Tracks the badge's own enabled flag apart from the button's state.
    badgeEnabled = badgeView.isEnabled();
    
    p = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    iconView = new ImageView(context);
    int iconRes = a.getResourceId(0, 0);
    iconView.setImageResource(iconRes);
    addView(iconView, p);

    int padX = a.getDimensionPixelOffset(2, 0);
    int padY = a.getDimensionPixelOffset(3, 0);
    // The extra padding is added to both sides, on top of any padding already set.
    setPadding(getPaddingLeft() + padX, getPaddingTop() + padY,
               getPaddingRight() + padX, getPaddingBottom() + padY);
    a.recycle();
  }
  
  public final void setIconResource(int res) {
    iconView.setImageResource(res);
  }
  
  public final void setBadgeSelected(boolean b) {
    badgeView.setSelected(b);
  }

  public final void setBadgeEnabled(boolean b) {
    // The badge is displayed enabled only when both the badge and the
    // button are enabled; the badge's own state is tracked separately.
    badgeView.setEnabled(b && isEnabled());
    badgeEnabled = b;
  }
  
  @Override
  public void setEnabled(boolean b) {
    // The badge's own flag is kept, so it shows again once the button is enabled again.
    super.setEnabled(b);
    badgeView.setEnabled(b && badgeEnabled);
  }
}
