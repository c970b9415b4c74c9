/*
 * Holds one state value and delivers it on each run to whichever listener the owner's controller
 * has at that moment.
 */
package com.dorlalin.free.tapemachine;

/**
 * Forwards the service state from onStateChanged to the listener's onServiceStateChanged.
 */
final class ServiceStateNotifier implements Runnable {
	final AudioEngineCallbacks owner;
	final int state;

	ServiceStateNotifier(AudioEngineCallbacks owner, int state) {
		this.owner = owner;
		this.state = state;
	}

	@Override
	public void run() {
		owner.controller.listener.onServiceStateChanged(state);
	}
}
