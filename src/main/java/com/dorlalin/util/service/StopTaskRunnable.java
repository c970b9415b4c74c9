/*
 * Stops the running task on the handler thread, which blocks until the worker returns.
 */
package com.dorlalin.util.service;

final class StopTaskRunnable implements Runnable {

    final TaskServiceBinder binder;

    StopTaskRunnable(TaskServiceBinder binder) {
        this.binder = binder;
    }

    @Override
    public final void run() {
        binder.service.stopWorker();
    }
}
