package com.dorlalin.free.tapemachine;

import com.dorlalin.free.tapemachine.engine.AudioEngineError;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;
import com.dorlalin.free.tapemachine.engine.IAudioService;

import java.io.File;

/**
 * Helper class to listen to AudioServiceController event
 * 
 */
public abstract class AudioEventAdapter implements AudioEventListener {
	@Override
	public void onServiceConnected(final IAudioService iService) {

	}

	/**
	 * Most no-op methods are final, so subclasses can override only onServiceConnected, onError
	 * and onEngineReady.
	 */
	@Override
	public final void onServiceDisconnected() {

	}

	@Override
	public final void onServiceStateChanged(final int state) {

	}

	@Override
	public void onError(final AudioEngineError error) {
	}

	@Override
	public final void onNonFatalError(final AudioEngineError error) {

	}

	/**
	 * EngineReadyNotifier passes the sample rate and the just-started flag here.
	 */
	@Override
	public void onEngineReady(final AudioEngineProxy engineProxy,
			int sampleRate, final boolean justStarted) {
	}

	@Override
	public final void onScanProgress(final int progress) {

	}

	@Override
	public final void onScanError(final File folder, final int error) {

	}

	@Override
	public final void onStorageError(final int error) {

	}

	@Override
	public final void onWarning(final int warning) {

	}

	@Override
	public final void onFileSelected(File file) {

	}

}
