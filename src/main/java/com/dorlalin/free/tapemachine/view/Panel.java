/*
 * Page for PanelHost that reads a title and a label from panelAttrs with panelStyle as default
 * style. PanelHost selects panels by title and puts the label on the panel's switch.
 */
package com.dorlalin.free.tapemachine.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dorlalin.free.tapemachine.R;
import com.dorlalin.free.tapemachine.StyleableIds;

public class Panel extends LinearLayout {
  private String title;
  private String label;
  
  public Panel(Context context) {
    this(context, null);
  }
  
  public Panel(Context context, AttributeSet attrs) {
    super(context, attrs, R.attr.panelStyle);
    TypedArray a = context.obtainStyledAttributes(
        attrs, StyleableIds.panelAttrs, R.attr.panelStyle, 0);
    // Either is null when its attribute is unset, but PanelHost needs a non-null title.
    title = a.getString(0);
    label = a.getString(1);
    a.recycle();
  }
  
  public final String getTitle() {
    return title;
  }
  
  public final String getLabel() {
    return label;
  }
}
