/*
 * Copies the SoundView's selection start and end into the scene, reading both under the view's
 * lock so it gets a pair written by setStartPosition or setEndPosition; skipped when no scene
 * exists.
 */
package com.dorlalin.free.tapemachine.view;

import com.dorlalin.free.tapemachine.scene.WaveScene;

final class PlaybackRangeTask implements Runnable {
	final SoundView soundView;

	PlaybackRangeTask(SoundView soundView) {
		this.soundView = soundView;
	}

	@Override
	public final void run() {
	    long startPosition;
	    long endPosition;
	    synchronized (soundView) {
	        startPosition = soundView.startPosition;
	        endPosition = soundView.endPosition;
	    }
	    WaveScene scene = soundView.waveRenderer.getScene();
	    if (scene != null) {
	        scene.setSelection(startPosition, endPosition);
	    }
	}
}
