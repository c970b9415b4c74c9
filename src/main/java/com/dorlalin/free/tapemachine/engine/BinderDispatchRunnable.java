package com.dorlalin.free.tapemachine.engine;

/**
 * Posted by the binder so that AudioService.startEngine runs on the service handler's thread with
 * the five values captured here.
 */
final class BinderDispatchRunnable implements Runnable {
	
	final int flags;
	final int inputSource;
	final int sampleRate;
	final int bufferSize;
	final int cycleSize;
	final AudioServiceBinder binder;
	
	BinderDispatchRunnable(AudioServiceBinder audioServiceBinder, int flags,
			int inputSource, int sampleRate, int bufferSize, int cycleSize) {
		this.flags = flags;
		this.inputSource = inputSource;
		this.sampleRate = sampleRate;
		this.bufferSize = bufferSize;
		this.cycleSize = cycleSize;
		binder = audioServiceBinder;
	}
	
	@Override
	public final void run() {
		AudioService.startEngine(binder.service, flags, inputSource,
				sampleRate, bufferSize, cycleSize);
	}
}
