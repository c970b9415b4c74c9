/*
 * Vertical LinearLayout for stacked parameter rows. Children added without their own layout params
 * default to full width and wrapped height.
 */
package com.dorlalin.free.tapemachine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ParameterGroup extends LinearLayout {
  /**
   * Only the attribute constructor sets vertical orientation, so this one keeps LinearLayout's
   * default horizontal orientation.
   */
  public ParameterGroup(Context context) {
    super(context);
  }

  public ParameterGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(LinearLayout.VERTICAL);
  }
  
  @Override
  protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
    return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
  }
}
