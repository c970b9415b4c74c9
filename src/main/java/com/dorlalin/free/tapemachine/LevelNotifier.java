package com.dorlalin.free.tapemachine;

/**
 * Posted only while the controller is active; carries the isEnabled value.
 */
final class LevelNotifier implements Runnable {
	final AudioEngineCallbacks owner;
	final int level;

	LevelNotifier(AudioEngineCallbacks owner, int level) {
		this.owner = owner;
		this.level = level;
	}

	@Override
	public void run() {
		owner.controller.listener.onLevelChanged(level);
	}
}
