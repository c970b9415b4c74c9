/*
 * Runnable holding one AudioEngineError that, when run, hands it to the controller listener's
 * onNonFatalError, looked up at that moment.
 */
package com.dorlalin.free.tapemachine;

import com.dorlalin.free.tapemachine.engine.AudioEngineError;

final class NonFatalErrorNotifier implements Runnable {
	final AudioEngineCallbacks owner;
	final AudioEngineError error;

	NonFatalErrorNotifier(AudioEngineCallbacks owner, AudioEngineError error) {
		this.owner = owner;
		this.error = error;
	}

	@Override
	public void run() {
		// Unlike ErrorNotifier, this leaves controller state alone and only forwards the error.
		owner.controller.listener.onNonFatalError(error);
	}
}
