/*
 * Spinner adapter over sort order items, labelled by their toString, whose closed view reuses the
 * drop-down row so both look the same.
 */
package com.dorlalin.free.tapemachine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

final class SortOrderAdapter
  extends ArrayAdapter
{
  final FileBrowserActivity owner;

  SortOrderAdapter(FileBrowserActivity o, Context context, SortOrderItem[] items)
  {
    super(context, android.R.layout.simple_spinner_item, items);
    owner = o;
  }

  @Override
  public final View getView(int position, View recycleView, ViewGroup parent)
  {
    return getDropDownView(position, recycleView, parent);
  }
}
