/*
 * Runnable that delivers one storage error code to the controller listener's onStorageError,
 * resolving the listener when run.
 */
package com.dorlalin.free.tapemachine;

/**
 * Posted only while the controller is active; carries the storage error.
 */
final class StorageErrorNotifier implements Runnable {
	final AudioEngineCallbacks owner;
	final int error;

	StorageErrorNotifier(AudioEngineCallbacks owner, int error) {
		this.owner = owner;
		this.error = error;
	}

	@Override
	public void run() {
		owner.controller.listener.onStorageError(error);
	}
}
