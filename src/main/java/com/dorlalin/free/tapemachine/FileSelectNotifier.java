/*
 * File-change event that passes the engine's path to the listener as a File, or null when no path
 * was given.
 */
package com.dorlalin.free.tapemachine;

import java.io.File;

final class FileSelectNotifier implements Runnable {
	final AudioEngineCallbacks owner;
	final String message;

	FileSelectNotifier(AudioEngineCallbacks owner, String message) {
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run() {
		// A null message becomes a null File instead of a File built from null.
		owner.controller.listener.onFileSelected(message != null ? new File(
				message) : null);
	}
}
