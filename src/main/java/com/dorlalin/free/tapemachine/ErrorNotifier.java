/*
 * Fatal engine error event run through the controller: it resets the controller state before it
 * passes the error to the listener.
 */
package com.dorlalin.free.tapemachine;

import com.dorlalin.free.tapemachine.engine.AudioEngineError;

final class ErrorNotifier implements Runnable {

	final AudioEngineCallbacks owner;
	final AudioEngineError error;

	ErrorNotifier(AudioEngineCallbacks owner, AudioEngineError error) {
		this.owner = owner;
		this.error = error;
	}

	@Override
	public void run() {
		AudioServiceController.resetState(owner.controller);
		owner.controller.listener.onError(error);
	}
}
