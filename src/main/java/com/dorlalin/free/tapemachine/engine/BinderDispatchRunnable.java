package com.dorlalin.free.tapemachine.engine;

/**
 * Posted by the binder so that AudioService.startEngine runs on the service handler's thread with
 * the five values captured here.
 */
final class BinderDispatchRunnable implements Runnable {
	
	final int value1;
	final int value2;
	final int value3;
	final int value4;
	final int value5;
	final AudioServiceBinder binder;
	
	BinderDispatchRunnable(AudioServiceBinder audioServiceBinder, int val1,
			int val2, int val3, int val4, int val5) {
		value1 = val1;
		value2 = val2;
		value3 = val3;
		value4 = val4;
		value5 = val5;
		binder = audioServiceBinder;
	}
	
	@Override
	public final void run() {
		AudioService.startEngine(binder.service, value1, value2,
				value3, value4, value5);
	}
}
