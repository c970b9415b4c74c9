/*
 * Runs on the service handler to add a listener. On success it removes the posted stopper callback
 * and resends the current state when it is non-zero.
 */
package com.dorlalin.free.tapemachine.engine;

import com.dorlalin.free.tapemachine.common.Log;

final class RegisterListenerRunnable implements Runnable {

	final AudioServiceListener listener;
	final AudioServiceBinder binder;
	
	RegisterListenerRunnable(AudioServiceBinder audioServiceBinder,
			AudioServiceListener audioServiceListener) {
		listener = audioServiceListener;
		binder = audioServiceBinder;
	}
	
	@Override
	public final void run() {
		if (binder.service.listeners.register(listener)) {
			Log.debug(AudioService.TAG, "Got new listener");
			binder.service.handler
					.removeCallbacks(binder.service.stopper);
			if (binder.service.state != 0)
				binder.service.broadcastState(binder.service.state);
		} else
			Log.debug(AudioService.TAG, "Failed to register new listener");
	}
}
