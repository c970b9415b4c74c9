/*
 * Pushes the SoundView's current orientation and level meter position into the renderer's scene;
 * SoundView queues it through queueEvent while attached.
 */
package com.dorlalin.free.tapemachine.view;

import com.dorlalin.free.tapemachine.scene.WaveScene;

final class OrientationUpdateTask implements Runnable {
	final SoundView soundView;

	OrientationUpdateTask(SoundView soundView) {
		this.soundView = soundView;
	}

	@Override
	public final void run() {
	    final WaveScene scene = soundView.waveRenderer.getScene();
	    scene.setOrientation(soundView.orientation);
	    scene.setLevelMeterPosition(soundView.levelMeterPosition);
	}
}
