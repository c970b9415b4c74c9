/*
 * Handles the result of a file operation started from the file browser. After the base class
 * handles it, a result that lists processed file ids makes moved or deleted ids leave the
 * clipboard and the selection, then the file store reloads and the list refreshes. A result with
 * no ids changes nothing further.
 */
package com.dorlalin.free.tapemachine;

import android.content.Context;
import android.content.Intent;

import com.dorlalin.free.tapemachine.common.ObjectUtil;
import com.dorlalin.free.tapemachine.dialog.DialogManager;

final class FileOperationReceiver
  extends FileOperationController
{
  final FileBrowserActivity owner;

  FileOperationReceiver(FileBrowserActivity o, Context context, DialogManager dialogHost)
  {
    super(context, dialogHost);
    owner = o;
  }

  @Override
  public final void onIntentResult(int resultCode, Intent intent)
  {
    super.onIntentResult(resultCode, intent);
    int[] processedIds = intent.getIntArrayExtra("processed-file-ids");
    if (processedIds != null && processedIds.length > 0)
    {
      String operation = intent.getStringExtra("operation");
      // equalsNullSafe lets a missing operation extra count as neither; other operations keep the
      // ids in clipboard and selection.
      if (ObjectUtil.equalsNullSafe(operation, "move") || ObjectUtil.equalsNullSafe(operation, "delete"))
      {
        FileBrowserActivity.removeFromClipboard(owner, processedIds);
        owner.adapter.deselectIds(processedIds);
      }
      if (owner.fileStore != null)
        owner.fileStore.reload();
      owner.adapter.refresh();
    }
  }
}
