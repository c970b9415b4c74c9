package com.dorlalin.free.tapemachine;

/**
 * Forwards the new mode from onScanProgress to the listener's onScanProgress.
 */
final class StateNotifier implements Runnable {
	final AudioEngineCallbacks owner;
	final int state;

	StateNotifier(AudioEngineCallbacks owner, int state) {
		this.owner = owner;
		this.state = state;
	}

	@Override
	public void run() {
		owner.controller.listener.onScanProgress(state);
	}
}
