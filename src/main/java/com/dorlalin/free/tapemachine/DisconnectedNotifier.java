/*
 * Holds only the connection, so the owner and its listener are looked up when the runnable runs,
 * not when it is built.
 */
package com.dorlalin.free.tapemachine;

/**
 * Runnable that forwards the service disconnection to the owner's listener.
 */
final class DisconnectedNotifier implements Runnable {
	final AudioServiceConnection session;

	DisconnectedNotifier(AudioServiceConnection session) {
		this.session = session;
	}

	@Override
	public void run() {
		session.owner.listener.onServiceDisconnected();
	}
}
