package com.dorlalin.free.tapemachine;

/**
 * Posted only while the controller is active; carries the isAvailable value.
 */
final class GainNotifier implements Runnable {
	final AudioEngineCallbacks owner;
	final int gain;

	GainNotifier(AudioEngineCallbacks owner, int gain) {
		this.owner = owner;
		this.gain = gain;
	}

	@Override
	public void run() {
		owner.controller.listener.onGainChanged(gain);
	}
}
