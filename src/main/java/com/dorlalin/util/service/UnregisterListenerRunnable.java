/*
 * Removes a client's listener on the service's handler thread, then rechecks whether anyone still
 * listens and records any change in hadListeners. Removing the last listener after the task has
 * ended is the usual way the service reaches onIdle and stopSelf. While a task is still running it
 * keeps the service alive, and ServiceThreadRunnable repeats the check when that task ends.
 */
package com.dorlalin.util.service;

final class UnregisterListenerRunnable implements Runnable {

    final TaskServiceBinder binder;
    final ITaskServiceListener listener;

    UnregisterListenerRunnable(TaskServiceBinder binder, ITaskServiceListener listener) {
        this.binder = binder;
        this.listener = listener;
    }

    @Override
    public final void run() {
        TaskService service = binder.service;
        // Removing a listener that was never registered leaves the list unchanged.
        service.listeners.unregister(listener);
        boolean hasListeners = service.hasListeners();
        if (service.hadListeners != hasListeners) {
            // Listeners modified, request and/or send progress...
            if (hasListeners && service.isWorkerAlive() && service.pendingNotify) {
                service.pendingNotify = false;
                service.handler.handleMessage(service.handler.obtainMessage(1, service.progressCode,
                        service.progress));
            }
            service.hadListeners = hasListeners;
        }
        if (!hasListeners && !service.isWorkerAlive()) {
            // Nobody listens and the worker is dead => we can stop the service !
            service.onIdle();
            service.stopSelf();
        }
    }

}
