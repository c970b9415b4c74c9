/*
 * Lets EditController ask whether an edit may run and report export events.
 */
package com.dorlalin.free.tapemachine;

public interface EditListener
{
  boolean isActionAllowed(int action);
  void onExportRequested();
  void onTranscodeDone();
}
