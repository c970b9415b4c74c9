package com.dorlalin.free.tapemachine.engine;

final class AudioServiceRunnable implements Runnable {
	
	final AudioService service;
	
	final int state;
	
	AudioServiceRunnable(AudioService audioService, int state) {
		this.service = audioService;
		this.state = state;
	}
	
	/**
	 * Status is cleared and state set before the callback runs, so the callback sees the new
	 * state.
	 */
	@Override
	public final void run() {
		service.setStatus(0);
		service.state = state;
		if (service.stateCallback != null)
			service.stateCallback.run();
	}
}
