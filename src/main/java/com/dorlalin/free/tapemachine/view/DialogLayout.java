package com.dorlalin.free.tapemachine.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dorlalin.free.tapemachine.StyleableIds;

public class DialogLayout extends LinearLayout {
  private CharSequence title; 
  
  public DialogLayout(Context context) {
    super(context);
  }
  
  public DialogLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.dialogLayoutAttrs);
    // The title comes from the first attribute of dialogLayoutAttrs, and is null when that attribute
    // is unset.
    title = a.getString(0);
    a.recycle();
  }
  
  /**
   * Null when the view is built with the single-argument constructor.
   */
  public final CharSequence getTitle() {
    return title;
  }
}
