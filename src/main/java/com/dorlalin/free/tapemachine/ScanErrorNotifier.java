/*
 * Runnable holding a scanned file's name and its error code; when run it looks up the owner's
 * current listener and reports both through onScanError.
 */
package com.dorlalin.free.tapemachine;

import java.io.File;

final class ScanErrorNotifier implements Runnable {
	final AudioEngineCallbacks owner;
	final String fileName;
	final int error;

	ScanErrorNotifier(AudioEngineCallbacks owner, String fileName, int error) {
		this.owner = owner;
		this.fileName = fileName;
		this.error = error;
	}

	@Override
	public void run() {
		// The name is wrapped in a File, and a null name throws NullPointerException.
		owner.controller.listener.onScanError(new File(fileName), error);
	}
}
