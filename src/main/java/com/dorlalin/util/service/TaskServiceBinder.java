/*
 * Server-side ITaskService. Each call, which arrives on a Binder thread when it is remote, is only
 * posted to the service's handler, so it returns at once and takes effect later on the handler's
 * thread, in the order the calls arrived.
 */
package com.dorlalin.util.service;

import android.content.Intent;

final class TaskServiceBinder extends TaskServiceStub {

    final TaskService service;

    TaskServiceBinder(TaskService service) {
        this.service = service;
    }

    @Override
    public final void registerListener(ITaskServiceListener listener) {
        service.handler.post(new RegisterListenerRunnable(this, listener));
    }

    @Override
    public final void unregisterListener(ITaskServiceListener listener) {
        service.handler.post(new UnregisterListenerRunnable(this, listener));
    }

    @Override
    public final void startTask(Intent intent) {
        service.handler.post(new StartTaskRunnable(this, intent));
    }

    @Override
    public final void stopTask() {
        service.handler.post(new StopTaskRunnable(this));
    }
}
