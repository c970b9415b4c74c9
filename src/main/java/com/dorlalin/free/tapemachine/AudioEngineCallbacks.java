/*
 * Turns each engine callback into a Runnable notifier and hands it to controller.post, so listener
 * calls happen wherever the controller runs posted work. Each notifier keeps this object as its
 * owner and reaches the controller and its listener through it. Only storage errors and warnings
 * check controller.active first, and they report back whether the event was posted.
 */
package com.dorlalin.free.tapemachine;

import com.dorlalin.free.tapemachine.engine.AudioEngineError;
import com.dorlalin.free.tapemachine.engine.AudioServiceListenerStub;

final class AudioEngineCallbacks extends AudioServiceListenerStub {
	/**
	 * The notifiers read controller.listener and controller state through this field.
	 */
	final AudioServiceController controller;

	AudioEngineCallbacks(AudioServiceController controller) {
		this.controller = controller;
	}

	@Override
	public void onError(AudioEngineError error) {
		controller.post(new ErrorNotifier(this, error));
	}

	@Override
	public void onSaveableError(AudioEngineError error) {
		controller.post(new NonFatalErrorNotifier(this, error));
	}

	@Override
	public void onStateChanged(int state) {
		controller.post(new ServiceStateNotifier(this, state));

	}

	@Override
	public void onEngineReady(int sampleRate, boolean justStarted) {
		// The notifier takes justStarted before sampleRate, the reverse of this callback's order.
		controller.post(new EngineReadyNotifier(this, justStarted, sampleRate));
	}

	@Override
	public void onScanProgress(int progress) {
		controller.post(new ScanProgressNotifier(this, progress));
	}

	@Override
	public void onFileScanned(String fileName, int value) {
		// The scanned file name and value go out as a ScanErrorNotifier event.
		controller.post(new ScanErrorNotifier(this, fileName, value));
	}

	/**
	 * Returns whether the controller is active; the event is posted only then, so storage errors are
	 * dropped while inactive.
	 */
	@Override
	public boolean onStorageError(int value) {
		boolean result = false;
		if (controller.active) {
			result = true;
			controller.post(new StorageErrorNotifier(this, value));
		}
		return result;
	}

	/**
	 * Same rule as onStorageError; warnings are dropped while the controller is inactive.
	 */
	@Override
	public boolean onWarning(int value) {
		boolean result = false;
		if (controller.active) {
			result = true;
			controller.post(new WarningNotifier(this, value));
		}
		return result;
	}

	@Override
	public void onFileChanged(String msg) {
		controller.post(new FileSelectNotifier(this, msg));
	}
}
