/*
 * Pairs a sort order value with its resolved label; toString returns the label for display in
 * lists.
 */
package com.dorlalin.free.tapemachine;

final class SortOrderItem
{
  final FileBrowserActivity owner;
  public String label;
  public int sortOrder;

  public SortOrderItem(FileBrowserActivity o, int sortOrderValue, int labelId)
  {
    owner = o;
    sortOrder = sortOrderValue;
    label = o.getString(labelId);
  }

  @Override
  public final String toString()
  {
    return label;
  }
}
