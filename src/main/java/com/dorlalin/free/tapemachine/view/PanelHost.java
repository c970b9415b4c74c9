/*
 * Container that shows one of its inflated Panel children at a time, switched by a row of
 * PanelSwitch toggles that it builds itself, one per panel. selectPanel makes the matching panel
 * VISIBLE and the others INVISIBLE and sets each switch's checked state to match. The updating
 * flag is raised only during those switch changes. Separately, the host itself is shown or set
 * GONE, with optional animations, and the OnToggleListener is told each time.
 */
package com.dorlalin.free.tapemachine.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.dorlalin.free.tapemachine.R;
import com.dorlalin.free.tapemachine.StyleableIds;
import com.dorlalin.free.tapemachine.common.Log;

public class PanelHost extends FrameLayout {
  /**
   * Toggle that can draw any of its four edges as a hairline, chosen by a bit mask.
   */
  public static class PanelSwitch extends ToggleButton {
    private int panelIndex;
    private int borderMask;
    private Paint borderPaint;

    public PanelSwitch(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      TypedArray a = context.obtainStyledAttributes(
          attrs, StyleableIds.panelSwitchAttrs, defStyle, 0);
      // Index 1 of panelSwitchAttrs is the edge mask and index 0 is the line color.
      borderMask = a.getInt(1, 0);
      Log.debug("PanelSwitch", "borders: " + borderMask);
      int color = a.getColor(0, 0);
      a.recycle();
      // Borders are drawn only when a color is set.
      if (color != 0) {
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(color);
      }
    }

    public PanelSwitch(Context context, AttributeSet attrs) {
      this(context, attrs, R.attr.panelSwitchStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (borderPaint != null) {
        int right = getWidth() - 1;
        int bottom = getHeight() - 1;
        // Mask bits: 1 top, 2 right, 4 bottom, 8 left. For example, mask 5 draws top and bottom.
        // width-1 and height-1 put the lines on the last visible column and row.
        if ((borderMask & 0x1) > 0) {
          canvas.drawLine(0, 0, right, 0, borderPaint);
        }
        if ((borderMask & 0x2) > 0) {
          canvas.drawLine(right, 0, right, bottom, borderPaint);
        }
        if ((borderMask & 0x4) > 0) {
          canvas.drawLine(0, bottom, right, bottom, borderPaint);
        }
        if ((borderMask & 0x8) > 0) {
          canvas.drawLine(0, 0, 0, bottom, borderPaint);
        }
      }
    }

    public final int getPanelIndex() {
      return panelIndex;
    }

    public final void setPanelIndex(int panelIndex) {
      this.panelIndex = panelIndex;
    }
  }

  /**
   * Inflated children in XML order, so array index equals panel and switch index.
   */
  Panel[] panels;
  private PanelSwitch[] switches;
  private OnToggleListener listener;
  private Paint borderPaint;
  private int inAnimResId;
  private int outAnimResId;
  private int layoutMargin;
  private int backgroundResId;

  /**
   * True only while selectPanel sets the switches' checked states.
   */
  boolean updating;

  public PanelHost(Context context) {
    this(context, null);
  }

  public PanelHost(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PanelHost(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(
        attrs, StyleableIds.panelHostAttrs, defStyle, R.style.PanelHost);
    inAnimResId = a.getResourceId(0, 0);
    outAnimResId = a.getResourceId(1, 0);
    int color = a.getColor(2, 0);
    layoutMargin = a.getDimensionPixelOffset(3, 0);
    backgroundResId = a.getResourceId(4, 0);
    a.recycle();
    if (color != 0) {
      borderPaint = new Paint();
      borderPaint.setStyle(Paint.Style.STROKE);
      borderPaint.setColor(color);
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // Children are counted before the switch row is added, so n covers only the inflated children.
    // Each of them must be a Panel, or the cast throws ClassCastException.
    int n = getChildCount();
    panels = new Panel[n];
    for (int i = 0; i < n; ++i) {
      panels[i] = (Panel)getChildAt(i);
    }

    LinearLayout l = new LinearLayout(getContext());
    // A resource id of 0 means no background was configured.
    if (backgroundResId > 0) {
      l.setBackgroundResource(backgroundResId);
    }
    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.TOP | Gravity.LEFT);
    p.leftMargin = layoutMargin;
    addView(l, p);

    switches = new PanelSwitch[n];
    for (int i = 0; i < n; ++i) {
      Panel panel = panels[i];
      // Only the first switch gets its own style attribute, and the rest share one.
      int style = (i == 0) ? R.attr.panelSwitchFirstStyle : R.attr.panelSwitchStyle;
      PanelSwitch t = new PanelSwitch(getContext(), null, style);
      switches[i] = t;
      // The label is set for both states, so the text stays the same when toggled.
      t.setTextOn(panel.getLabel());
      t.setTextOff(panel.getLabel());
      l.addView(t, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      t.setPanelIndex(i);

      t.setOnCheckedChangeListener(new PanelSwitchListener(this));
    }

    // The host starts on the first panel and is then set GONE without animation, so the first
    // show() animates in from hidden.
    if (n > 0) {
      selectPanel(panels[0].getTitle());
    }

    hideWithAnimation(false);
  }

  public final void selectPanel(String panelTitle) {
    boolean found = false;
    // Every panel needs a non-null title because equals is called on it. An unknown title changes
    // nothing.
    for (int i = 0; i < panels.length; ++i) {
      if (panels[i].getTitle().equals(panelTitle)) {
        found = true;
        break;
      }
    }
    if (found) {
      updating = true;
      for (int i = 0; i < panels.length; ++i) {
        // If several panels share the title, all of them are shown and their switches checked.
        if (panels[i].getTitle().equals(panelTitle)) {
          panels[i].setVisibility(View.VISIBLE);
          switches[i].setChecked(true);
        } else {
          panels[i].setVisibility(View.INVISIBLE);
          switches[i].setChecked(false);
        }
      }
      updating = false;
    }
  }

  private int findVisiblePanelIndex() {
    for (int i = 0; i < panels.length; ++i) {
      if (panels[i].getVisibility() == View.VISIBLE) {
        return i;
      }
    }
    return -1;
  }

  public final Panel getCurrentPanel() {
    // Requires a visible panel. With none, for example with no panels, index -1 throws
    // ArrayIndexOutOfBoundsException.
    return panels[findVisiblePanelIndex()];
  }

  public final boolean isPanelVisible() {
    return getVisibility() == View.VISIBLE;
  }

  /**
   * INVISIBLE counts as hidden here, so it is shown too. Each time the host reappears, the visible
   * panel's switch is checked again.
   */
  public final void show(boolean animate) {
    if (getVisibility() != View.VISIBLE) {
      // An animation resource id of 0 means none is configured, so the change is instant.
      if (animate && (inAnimResId > 0)) {
        Animation a = AnimationUtils.loadAnimation(getContext(), inAnimResId);
        startAnimation(a);
      }
      setVisibility(View.VISIBLE);
      if (listener != null) {
        listener.onToggle(true);
      }
      switches[findVisiblePanelIndex()].setChecked(true);
    }
  }

  public final void hide() {
    hideWithAnimation(true);
  }
  
  private void hideWithAnimation(boolean animate) {
    // Once GONE, repeated calls neither restart the animation nor notify the listener again.
    if (getVisibility() != View.GONE) {
      if (animate && (outAnimResId > 0)) {
        Animation a = AnimationUtils.loadAnimation(getContext(), outAnimResId);
        startAnimation(a);
      }
      setVisibility(View.GONE);
      if (listener != null) {
        listener.onToggle(false);
      }
    }
  }

  public final void toggle() {
    if (getVisibility() != View.VISIBLE) {
      show(true);
    } else {
      hideWithAnimation(true);
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (borderPaint != null) {
      // Only the top edge gets a border line.
      canvas.drawLine(0, 0, getWidth(), 0, borderPaint);
    }
  }

  /**
   * Returning true consumes every touch on the host, so touches in its empty areas do not reach
   * views behind it.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Consume all touch events on the host.
    return true;
  }

  public final void setVisibilityListener(OnToggleListener listener) {
    this.listener = listener;
  }
}
