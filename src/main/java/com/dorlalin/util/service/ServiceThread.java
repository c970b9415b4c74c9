package com.dorlalin.util.service;

import android.content.Intent;

final class ServiceThread extends Thread {

    final TaskService service;
    final Intent intent;

    ServiceThread(TaskService service, Intent intent) {
        this.service = service;
        this.intent = intent;
    }

    @Override
    public final void run() {
        // Runs on this worker thread, not on the service's main thread.
        service.onHandleIntent(intent);

        // Check on the handler thread whether the service may stop
        service.handler.post(new ServiceThreadRunnable(this));
    }

}
