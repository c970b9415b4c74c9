/*
 * Carries one progress value; the owner's controller and listener are dereferenced only when the
 * runnable runs, not when it is built.
 */
package com.dorlalin.free.tapemachine;

/**
 * Forwards the progress from onScanProgress to the listener's onScanProgress.
 */
final class ScanProgressNotifier implements Runnable {
	final AudioEngineCallbacks owner;
	final int progress;

	ScanProgressNotifier(AudioEngineCallbacks owner, int progress) {
		this.owner = owner;
		this.progress = progress;
	}

	@Override
	public void run() {
		owner.controller.listener.onScanProgress(progress);
	}
}
