package com.dorlalin.free.tapemachine.engine;

final class AudioServiceRunnable implements Runnable {
	
	final AudioService service;
	
	final int state;
	
	AudioServiceRunnable(AudioService audioService, int state) {
		this.service = audioService;
		this.state = state;
	}
	
	/**
	 * Applies a licence result: the status is cleared and the mode set before the deferred start
	 * runs, so the start sees the new mode.
	 */
	@Override
	public final void run() {
		service.broadcastState(0);
		service.currentMode = state;
		if (service.pendingStart != null)
			service.pendingStart.run();
	}
}
