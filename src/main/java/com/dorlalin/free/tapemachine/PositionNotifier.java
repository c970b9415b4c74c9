package com.dorlalin.free.tapemachine;

/**
 * Forwards the value from onStateChanged to the listener's onServiceStateChanged.
 */
final class PositionNotifier implements Runnable {
	final AudioEngineCallbacks owner;
	final int position;

	PositionNotifier(AudioEngineCallbacks owner, int position) {
		this.owner = owner;
		this.position = position;
	}

	@Override
	public void run() {
		owner.controller.listener.onServiceStateChanged(position);
	}
}
