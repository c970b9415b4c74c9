package com.dorlalin.free.tapemachine;

/**
 * Runnable that forwards a stop event to the owner's listener.
 */
final class StoppedNotifier implements Runnable {
	final AudioServiceConnection session;

	StoppedNotifier(AudioServiceConnection session) {
		this.session = session;
	}

	@Override
	public void run() {
		session.owner.listener.onServiceDisconnected();
	}
}
