/*
 * Image button that can fade its icon while disabled. An optional alpha read from the first
 * attribute of iconButtonAttrs becomes a color filter, and drawableStateChanged applies that
 * filter while the button is disabled and clears it while enabled.
 */
package com.dorlalin.free.tapemachine.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.dorlalin.free.tapemachine.StyleableIds;

/**
 * A simple icon button that can be enabled or disabled using opacity.
 */
public class IconButton extends ImageButton {
  private ColorFilter disabledFilter;

  public IconButton(Context context) {
    this(context, null);
  }

  public IconButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public IconButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Without attrs no filter is built, so enabling and disabling never changes the icon's look.
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.iconButtonAttrs, defStyle, 0);

      // -1 marks the attribute as unset, so only values of 0 or more create the filter.
      float alpha = a.getFloat(0, -1.f);
      if (alpha >= 0) {
        // DST_IN scales the icon by the filter's alpha. For example, alpha 0.5 gives (int)127.5 =
        // 127, shifted into the top byte as 0x7F000000, so the disabled icon draws at about half
        // opacity.
        disabledFilter = new PorterDuffColorFilter(((int)(alpha * 255f)) << 24, PorterDuff.Mode.DST_IN);
      }
      a.recycle();
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // With no alpha configured, the color filter is left untouched.
    if (disabledFilter != null) {
      setColorFilter(isEnabled() ? null : disabledFilter);
    }
  }
}
