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
	 * and onPlaybackStarted.
	 */
	@Override
	public final void onStopped() {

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
	 * PlaybackStarter passes the start position and the recording flag here.
	 */
	@Override
	public void onPlaybackStarted(final AudioEngineProxy engineProxy,
			int playheadSecond, final boolean hasMedia) {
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
	public final void onFileSelected(File msg) {

	}

}
