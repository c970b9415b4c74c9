/*
 * Runs on the service handler after a remote listener dies; it logs the event and asks the service
 * to schedule its automatic stop.
 */
package com.dorlalin.free.tapemachine.engine;

import com.dorlalin.free.tapemachine.common.Log;

final class ListenerGoneTask implements Runnable {
    final ListenerCallbackList callbackList;

    ListenerGoneTask(ListenerCallbackList callbackList) {
        this.callbackList = callbackList;
    }

    public final void run() {
        Log.debug(AudioService.TAG, "Listener gone");
        this.callbackList.service.scheduleAutoStop();
    }
}
