/*
 * Runnable that delivers one warning code to the controller listener's onWarning, resolving the
 * listener when run.
 */
package com.dorlalin.free.tapemachine;

/**
 * Posted only while the controller is active; carries the process warning.
 */
final class WarningNotifier implements Runnable {
	final AudioEngineCallbacks owner;
	final int warning;

	WarningNotifier(AudioEngineCallbacks owner, int warning) {
		this.owner = owner;
		this.warning = warning;
	}

	@Override
	public void run() {
		owner.controller.listener.onWarning(warning);
	}
}
