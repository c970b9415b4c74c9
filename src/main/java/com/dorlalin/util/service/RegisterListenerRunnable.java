/*
 * Adds a client's listener on the service's handler thread, then rechecks whether anyone listens.
 * If that answer flips while the worker runs and a progress value is still pending, the value goes
 * straight to handleMessage, so it is sent before this runnable returns instead of being queued.
 * When nobody listens and no worker is alive, it calls onIdle and then stopSelf.
 */
package com.dorlalin.util.service;

final class RegisterListenerRunnable implements Runnable {

    final TaskServiceBinder binder;
    final ITaskServiceListener listener;

    RegisterListenerRunnable(TaskServiceBinder binder, ITaskServiceListener listener) {
        this.binder = binder;
        this.listener = listener;
    }

    @Override
    public final void run() {
        TaskService service = binder.service;
        service.listeners.register(listener);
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
