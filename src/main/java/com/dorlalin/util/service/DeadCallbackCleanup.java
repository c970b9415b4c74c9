/*
 * Posted after a listener dies, this task stops the worker of the service that owns the callback
 * list.
 */
package com.dorlalin.util.service;

final class DeadCallbackCleanup implements Runnable {
  final CallbackList callbackList;

  DeadCallbackCleanup(CallbackList callbackList) {
    this.callbackList = callbackList;
  }

  @Override
  public final void run() {
    callbackList.service.stopWorker();
  }
}
