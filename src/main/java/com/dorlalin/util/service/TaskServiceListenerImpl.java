/*
 * Binder callback the service calls, possibly on a Binder thread; it only forwards each call as a
 * message so that TaskClientListener runs on the client's looper thread. The codes 1 and 2 must
 * match ClientHandler's switch.
 */
package com.dorlalin.util.service;

import android.content.Intent;

final class TaskServiceListenerImpl extends TaskServiceListenerStub {

    final TaskServiceClient owner;

    TaskServiceListenerImpl(TaskServiceClient owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgress(int code, int progress) {
        owner.handler.sendMessage(owner.handler.obtainMessage(1, code, progress));
    }

    @Override
    public final void onIntent(Intent intent) {
        owner.handler.sendMessage(owner.handler.obtainMessage(2, intent));
    }
}
