package com.dorlalin.free.tapemachine;

import java.io.File;

final class FileOpenNotifier implements Runnable {
	final AudioEngineCallbacks owner;
	final String fileName;
	final int value;

	FileOpenNotifier(AudioEngineCallbacks owner, String fileName, int value) {
		this.owner = owner;
		this.fileName = fileName;
		this.value = value;
	}

	@Override
	public void run() {
		// The name is wrapped in a File, and a null name throws NullPointerException.
		owner.controller.listener.onFileOpened(new File(fileName), value);
	}
}
