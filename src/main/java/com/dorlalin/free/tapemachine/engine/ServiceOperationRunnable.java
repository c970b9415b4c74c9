package com.dorlalin.free.tapemachine.engine;

/**
 * Carries five ints fixed at construction, so AudioService.startEngine runs on whichever thread
 * executes this runnable.
 */
final class ServiceOperationRunnable implements Runnable {
	
	final AudioService service;
	
	final int value1;
	final int value2;
	final int value3;
	final int value4;
	final int value5;
	
	ServiceOperationRunnable(AudioService audioService, int val1,
			int val2, int val3, int val4, int val5) {
		value1 = val1;
		value2 = val2;
		value3 = val3;
		value4 = val4;
		value5 = val5;
		service = audioService;
	}
	
	@Override
	public final void run() {
		AudioService.startEngine(service, value1, value2,
				value3, value4, value5);
	}

}
