/*
 * Builds a parameter control in code from a SeekBar, a label and a value text, arranged by
 * layoutMode and labelPosition. The value is kept in value, clamped to [minValue, maxValue]. The
 * mapper converts between that value and a 0..1 fraction, which is scaled by the seek bar's max,
 * and the formatter writes the value into a reusable char buffer for display. Every change goes
 * through updateValue, which moves the seek bar only for changes made in code. Layout setters only
 * mark the layout dirty, and the views are rebuilt when rebuild() is called.
 */
package com.dorlalin.free.tapemachine.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlalin.free.tapemachine.R;
import com.dorlalin.free.tapemachine.StyleableIds;
import com.dorlalin.free.tapemachine.common.TextUtil;

/*
 * Custom widget for controlling a parameter value with a seek bar, an
 * optional label and a value display. All layout is done in code.
 */
public class Parameter extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
  private SeekBar seekBar;
  private TextView labelView;
  private TextView valueView;

  private float minValue;
  private float maxValue;
  private float value;

  /**
   * Reused for displayed text and for width measurement, and read back only up to the length the
   * formatter returns.
   */
  private char[] valueChars = new char[32];

  private ParameterListener changeListener;

  private LinearScale mapper;
  private FloatFormatter formatter;
  /**
   * Set by the layout setters when a value changes and cleared by rebuild().
   */
  private boolean dirty;

  CharSequence title;
  CharSequence suffix;
  private CharSequence labelText;
  int precision;

  int layoutMode;
  int labelPosition;
  int labelMargin;

  public Parameter(Context context) {
    this(context, null);
  }

  public Parameter(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(
        attrs, StyleableIds.parameterAttrs, 0, R.style.Parameter);

    title = a.getText(0);
    layoutMode = a.getInt(2, 0);
    labelPosition = a.getInt(10, 0);
    labelMargin = a.getDimensionPixelSize(3, 0);

    labelText = a.getText(1);
    // The views must exist before the mapper, formatter and range calls below, because each of
    // them writes to seekBar or valueView.
    buildLayout(context);

    // The mapper is set before the other calls, because updateValue calls mapper.normalize. At
    // that point min, max and value are all 0, so nothing is notified.
    switch (a.getInteger(11, 0)) {
      case 0:
        setMapper(new LinearScale());
        break;
      case 1:
        setMapper(new DecibelScale());
        break;
      case 2:
        setMapper(new SquareScale());
        break;
    }

    // precision and suffix must be read before setFormatter, which passes them to
    // formatter.setFormat.
    precision = a.getInteger(5, 0);

    suffix = a.getText(4);

    switch (a.getInteger(12, 0)) {
      case 0:
        setFormatter(new FloatFormatter());
        break;
      case 1:
        setFormatter(new DecibelFormat());
        break;
      case 2:
        setFormatter(new TimecodeFormatter());
        break;
    }

    // Defaults are range 0..1 with increment 0 (2000 steps) and initial value 0.5. The value is
    // applied after the range so it is clamped to it.
    setRange(a.getFloat(6, 0.0f), a.getFloat(7, 1.0f), a.getFloat(8, 0.0f));
    updateValue(a.getFloat(9, 0.5f), false, false);

    a.recycle();
  }

  /**
   * layoutMode 0 builds one row. Otherwise, labelPosition 2 or 3 puts label and value on a row
   * above a full-width seek bar, with 3 letting the label take the spare width. Any other
   * labelPosition puts the label above a row holding the seek bar and value.
   */
  private void buildLayout(Context context) {
    // Cleared so the check below can tell whether the value view was already placed in the label
    // row.
    valueView = null;
    LinearLayout w;
    if (layoutMode == 0) {
      // Label, value and seek bar on a single row
      setOrientation(HORIZONTAL);
      labelView = new TextView(context, null, R.attr.parameterLabelStyle);
      addChild(this, labelView, labelMargin, 0, false);
      w = this;
    } else {
      setOrientation(VERTICAL);
      w = new LinearLayout(context);
      if (labelPosition != 2 && labelPosition != 3) {
        // Label above, then a row for the seek bar and value
        LayoutParams l = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        l.bottomMargin = labelMargin;
        addView(labelView = new TextView(context, null, R.attr.parameterLabelStyle), l);
        addView(w, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
      } else {
        // Label and value on a row, seek bar below
        LayoutParams l = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        l.bottomMargin = labelMargin;
        addView(w, l);

        int weight = (labelPosition == 3) ? 1 : 0;
        labelView = new TextView(context, null, R.attr.parameterLabelStyle);
        addChild(w, labelView, labelMargin, weight, false);

        valueView = new TextView(context);
        addChild(w, valueView, 0, 0, false);
        // The target becomes this vertical layout again, so the seek bar is added below the row.
        w = this;
      }
    }
    // valueView is set here only in the label-and-value-row case. Otherwise the value goes before
    // the seek bar when labelPosition is 0 and after it in any other case, and the seek bar takes
    // the spare width with weight 1.
    if (valueView != null) {
      seekBar = new SeekBar(context);
      addChild(w, seekBar, 0, 0, true);
    } else {
      if (labelPosition == 0) {
        valueView = new TextView(context);
        addChild(w, valueView, labelMargin, 0, false);
        seekBar = new SeekBar(context);
        addChild(w, seekBar, 0, 1, false);
      } else {
        seekBar = new SeekBar(context);
        addChild(w, seekBar, labelMargin, 1, false);
        valueView = new TextView(context);
        addChild(w, valueView, 0, 0, false);
      }
    }

    seekBar.setOnSeekBarChangeListener(this);
    if (labelText != null) {
      labelView.setText(TextUtil.formatLabel(labelText.toString(), null));
      labelView.setVisibility(View.VISIBLE);
    } else {
      labelView.setVisibility(View.GONE);
    }
    // Right alignment keeps the text aligned inside the fixed width set by updateValueWidth.
    valueView.setGravity(Gravity.RIGHT);
  }

  /**
   * Adds v to l centered with rightMargin as spacing after it. fill gives it full width, and
   * weight 1 lets it take spare space in a row.
   */
  private static View addChild(
      LinearLayout l, View v, int rightMargin, int weight, boolean fill) {
    LayoutParams p = new LinearLayout.LayoutParams(
        fill ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, weight);
    p.gravity = Gravity.CENTER;
    p.rightMargin = rightMargin;
    l.addView(v, p);
    return v;
  }

  public final CharSequence getTitle() {
    return title;
  }

  @Override
  public void setEnabled(boolean b) {
    // Only the seek bar changes, while the label and value views keep their state.
    seekBar.setEnabled(b);
  }
  
  /**
   * The new mode takes effect only after rebuild().
   */
  public final void setLayoutMode(int layoutMode) {
    if (layoutMode != this.layoutMode) {
      this.layoutMode = layoutMode;
      dirty = true;
    }
  }
  
  public final void setLabelPosition(int labelPosition) {
    if (labelPosition != this.labelPosition) {
      this.labelPosition = labelPosition;
      dirty = true;
    }
  }
  
  /**
   * Views are rebuilt, then the width is measured, then the current value is redisplayed with
   * forceNotify. This rewrites the text and seek bar while the listener stays silent, because the
   * value is unchanged.
   */
  public final void rebuild() {
    if (dirty) {
      removeAllViews();
      buildLayout(getContext());
      updateValueWidth();
      updateValue(value, false, true);
      dirty = false;
    }
  }

  public final void setMaxValue(float v) {
    setRange(0, v, 0);
  }
  
  /**
   * steps = (max - min) / increment, truncated and capped at 2000. For example, 0..10 with 0.5
   * gives 20, 0..100 with 0.01 gives about 10000 and is capped at 2000, and an increment of 0
   * means 2000.
   */
  public final void setRange(float min, float max, float increment) {
    minValue = min;
    maxValue = max;
    int steps;
    if (increment == 0) {
      steps = 2000;
    } else {
      steps = (int)((maxValue - minValue) / increment);
    }
    // Limit the number of steps to 2000.
    seekBar.setMax((steps > 2000) ? 2000: steps);
    updateValueWidth();
    // The forced update re-clamps the current value into the new range and moves the thumb. The
    // listener hears only if clamping changed the value.
    updateValue(value, false, true);
  }

  private int formatValue(char[] chars, float v) {
    // With no formatter the length is 0, so the value view shows empty text.
    return (formatter != null) ? formatter.formatTo(chars, v) : 0;
  }

  /**
   * The value view is fixed at the wider of the formatted min and max, so the row layout does not
   * shift as the text changes.
   */
  private void updateValueWidth() {
    Paint paint = valueView.getPaint();
    int valueLen = formatValue(valueChars, maxValue);
    float maxTW = paint.measureText(valueChars, 0, valueLen);
    valueLen = formatValue(valueChars, minValue);
    float minTW = paint.measureText(valueChars, 0, valueLen);
    valueView.setWidth((int)((maxTW > minTW) ? maxTW : minTW));
  }

  public final void setOnValueChangeListener(ParameterListener l) {
    changeListener = l;
  }

  private void setMapper(LinearScale mapper) {
    this.mapper = mapper;
    updateValue(value, false, true);
  }

  /**
   * precision and suffix must already hold their final values, because later changes to them are
   * not passed to the formatter.
   */
  public final void setFormatter(FloatFormatter formatter) {
    this.formatter = formatter;
    formatter.setFormat(precision, suffix);
    updateValueWidth();
    updateValue(value, false, true);
  }
  
  public final float getValue() {
    return value;
  }
  
  /**
   * Applies the value as a code change. The thumb moves, and the listener is still called with
   * fromSeekBar false if the clamped value differs.
   */
  public final void setValueNoNotify(float value) {
    updateValue(value, false, false);
  }

  /**
   * forceNotify forces the display to refresh, not the listener. The listener fires only when the
   * clamped value differs. For example, with range 0..1 and value 0.5, a call with 1.4 is clamped
   * to 1.0, so the display updates and the listener is called.
   */
  private void updateValue(float value, boolean fromSeekBar, boolean forceNotify) {
    if (value < minValue) {
      value = minValue;
    } else if (value > maxValue) {
      value = maxValue;
    }
    boolean valueDiff = (this.value != value); 
    if (forceNotify || valueDiff) {
      this.value = value;
      // A change from the seek bar leaves the user's progress as it is. Only changes made in code
      // move the thumb.
      if (!fromSeekBar) {
        float t = mapper.normalize(value, minValue, maxValue);
        // Truncated. For example, t 0.4995 with max 2000 gives progress 999.
        seekBar.setProgress((int)(t * seekBar.getMax()));
      }
      
      int valueLen = formatValue(valueChars, this.value);
      valueView.setText(valueChars, 0, valueLen);
  
      if (valueDiff && (changeListener != null)) {
        changeListener.onParameterChanged(this, value, fromSeekBar);
      }
    }
  }

  @Override
  public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    // Only user drags change the value. setProgress calls made from updateValue arrive with
    // fromUser false and are ignored here, so the two never call each other in a loop.
    if (fromUser) {
      // progress / max gives a fraction from 0 to 1 that the mapper turns back into a value. For
      // example, progress 500 of 2000 gives 0.25.
      float t = (float)progress / seekBar.getMax();
      updateValue(mapper.interpolate(t, minValue, maxValue), fromUser, false);
    }    
  }

  @Override
  public void onStartTrackingTouch(SeekBar bar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar bar) {
  }
}
