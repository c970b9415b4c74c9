/*
 * Sends progress updates and intents from handler messages to every registered service listener. A
 * message with what 1 carries a progress code in arg1 and a progress value in arg2, and what 2
 * carries an Intent in obj.
 */
package com.dorlalin.util.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.dorlalin.free.tapemachine.common.Log;

final class BroadcastHandler extends Handler {
  final TaskService service;

  BroadcastHandler(TaskService service) {
    this.service = service;
  }

  @Override
  public final void handleMessage(Message msg) {
    // A progress message is dropped only while a notify is pending and both values match the
    // stored pair; otherwise the service goes idle and the new pair is kept.
    if (msg.what == 1) {
      // Same progress values as the last ones: nothing new to broadcast
      if (service.pendingNotify &&
          service.progressCode == msg.arg1 &&
          service.progress == msg.arg2) {
        return;
      }
      service.onIdle();
      // Storing the pair lets the next message's duplicate check compare against it.
      service.progressCode = msg.arg1;
      service.progress = msg.arg2;
    }

    synchronized (service.listeners) {
      // Every beginBroadcast must be matched by finishBroadcast before another broadcast can
      // start, so the lock and the call at the end keep them paired.
      final int N = service.listeners.beginBroadcast();
      for (int i=0; i < N; ++i) {
        try {
          if (msg.what == 1) {
            service.listeners.getBroadcastItem(i).onProgress(msg.arg1, msg.arg2);
          } else if (msg.what == 2) {
            service.listeners.getBroadcastItem(i).onIntent((Intent)msg.obj);
          }
        } catch (RemoteException e) {
          Log.debugWithThrowable(TaskService.TAG, "Got IPC remote exception", e);
        }
      }
      service.listeners.finishBroadcast();
    }
  }
}
