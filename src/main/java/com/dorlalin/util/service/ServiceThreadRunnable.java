/*
 * Posted by a ServiceThread after onHandleIntent returns and run on the service's handler thread.
 * It applies the same listener check as the register and unregister runnables and stops the
 * service when it is idle. isWorkerAlive looks at service.worker, which may already be a newer
 * task than the thread that posted this.
 */
package com.dorlalin.util.service;

final class ServiceThreadRunnable implements Runnable {

    final ServiceThread thread;

    ServiceThreadRunnable(ServiceThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        TaskService service = thread.service;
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
