/*
 * Callback list that, when a registered remote listener's process dies, posts a task to the
 * service handler so auto-stop gets scheduled on that handler's thread.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.IInterface;
import android.os.RemoteCallbackList;

final class ListenerCallbackList extends RemoteCallbackList {
    final AudioService service;

    ListenerCallbackList(AudioService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onCallbackDied(IInterface b) {
        this.service.handler.post(new ListenerGoneTask(this));
    }
}
