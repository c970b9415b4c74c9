/*
 * Keeps remote task listeners and reacts to a listener's death by posting worker cleanup to the
 * service's handler.
 */
package com.dorlalin.util.service;

import android.os.RemoteCallbackList;

final class CallbackList extends RemoteCallbackList<ITaskServiceListener> {
  final TaskService service;

  CallbackList(TaskService service) {
    this.service = service;
  }

  @Override
  public final void onCallbackDied(ITaskServiceListener callback) {
    // The cleanup runs later on the handler's thread, not inside this callback.
    service.handler.post(new DeadCallbackCleanup(this));
  }
}
