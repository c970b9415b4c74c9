/*
 * Applies a sort order picked in a dialog: an order other than the current one is saved in
 * settings, applied to the file store with its direction, and the list refreshed. A file store
 * error is logged and passed to the activity's error handler.
 */
package com.dorlalin.free.tapemachine;

import android.content.DialogInterface;

import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.meta.FileStoreError;

final class SortOrderClickListener
  implements DialogInterface.OnClickListener
{
  final FileBrowserActivity owner;
  final SortOrderItem[] orders;
  final int current;

  SortOrderClickListener(FileBrowserActivity o,
          SortOrderItem[] items, int oldOrder)
  {
    owner = o;
    orders = items;
    current = oldOrder;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    SortOrderItem item = orders[which];
    if (item.sortOrder != current)
    {
      owner.settings.setCurrentFileOrder(item.sortOrder);
      try
      {
        owner.fileStore.setOrder(item.sortOrder,
                FileBrowserActivity.sortDirectionFor(item.sortOrder));
        owner.adapter.refresh();
      }
      catch (FileStoreError e)
      {
        Log.debugWithThrowable(FileBrowserActivity.TAG, "Failed to set file order", e);
        owner.onFileMetadataError(e.getCode(), null, 2);
      }
    }
    // The dialog closes whether or not the order changed.
    dialog.dismiss();
  }
}
