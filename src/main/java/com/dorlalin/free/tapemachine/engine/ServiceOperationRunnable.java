/*
 * Unlike the binder's dispatch runnable, it holds the AudioService itself rather than reaching it
 * through an AudioServiceBinder.
 */
package com.dorlalin.free.tapemachine.engine;

/**
 * Carries five ints fixed at construction, so AudioService.startEngine runs on whichever thread
 * executes this runnable.
 */
final class ServiceOperationRunnable implements Runnable {
	
	final AudioService service;
	
	final int flags;
	final int inputSource;
	final int sampleRate;
	final int bufferSize;
	final int cycleSize;
	
	ServiceOperationRunnable(AudioService audioService, int flags,
			int inputSource, int sampleRate, int bufferSize, int cycleSize) {
		this.flags = flags;
		this.inputSource = inputSource;
		this.sampleRate = sampleRate;
		this.bufferSize = bufferSize;
		this.cycleSize = cycleSize;
		service = audioService;
	}
	
	@Override
	public final void run() {
		// The service goes first, followed by the five values in constructor order.
		AudioService.startEngine(service, flags, inputSource,
				sampleRate, bufferSize, cycleSize);
	}

}
