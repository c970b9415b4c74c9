/*
 * Runs on the service handler after the binder's removeListener: unregisters the listener, logs,
 * then calls scheduleAutoStop on the service regardless of how many listeners remain.
 */
package com.dorlalin.free.tapemachine.engine;

import com.dorlalin.free.tapemachine.common.Log;

final class UnregisterListenerRunnable implements Runnable {

	final AudioServiceListener listener;
	final AudioServiceBinder binder;
	
	UnregisterListenerRunnable(AudioServiceBinder audioServiceBinder,
			AudioServiceListener audioServiceListener) {
		binder = audioServiceBinder;
		listener = audioServiceListener;
	}
	
	@Override
	public final void run() {
		binder.service.listeners.unregister(listener);
		Log.debug(AudioService.TAG, "Listener unregistered");
		binder.service.scheduleAutoStop();
	}

}
