/*
 * Stops the service only if it has no active clients when this runs. A client that became active
 * after the stop was scheduled therefore keeps the service alive.
 */
package com.dorlalin.free.tapemachine.engine;

import com.dorlalin.free.tapemachine.common.Log;

final class ServiceStopper implements Runnable {
    final AudioService service;

    ServiceStopper(AudioService service) {
        this.service = service;
    }

    public final void run() {
        // stops the service unless it has become active again
        if (this.service.hasActiveClients() == false) {
            Log.debug(AudioService.TAG, "Calling stopSelf()");
            this.service.stopSelf();
        } else {
            Log.debug(AudioService.TAG, "Not calling stopSelf(), service is active again");
        }
    }
}
