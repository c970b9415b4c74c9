/*
 * Replaces the task on the handler thread: stopWorker blocks until any running worker returns,
 * then a new ServiceThread runs onHandleIntent for this intent.
 */
package com.dorlalin.util.service;

import android.content.Intent;

import com.dorlalin.free.tapemachine.common.Log;

final class StartTaskRunnable implements Runnable {

    final TaskServiceBinder binder;
    final Intent intent;

    StartTaskRunnable(TaskServiceBinder binder, Intent intent) {
        this.binder = binder;
        this.intent = intent;
    }

    @Override
    public final void run() {
        TaskService service = binder.service;
        service.stopWorker();
        Log.debug(TaskService.TAG, "Starting: " + intent);
        // Cleared so that progress held for the old task is not replayed to listeners of the new
        // one.
        service.pendingNotify = false;
        service.worker = new ServiceThread(service, intent);
        service.worker.start();
    }

}
