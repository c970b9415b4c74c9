/*
 * Receives edit progress and undo-count changes that PlaybackMonitor polls.
 */
package com.dorlalin.free.tapemachine;

public interface EditStateListener
{
  void onUndoCountChanged(int count);
  void onEditProgress(int op, int status, int progress);
}
