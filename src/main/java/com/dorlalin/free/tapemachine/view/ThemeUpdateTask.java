/*
 * Applies the SoundView's current color theme to the renderer's scene, doing nothing when no scene
 * exists yet.
 */
package com.dorlalin.free.tapemachine.view;

import com.dorlalin.free.tapemachine.scene.WaveScene;

final class ThemeUpdateTask implements Runnable {
	final SoundView soundView;

	ThemeUpdateTask(SoundView soundView) {
		this.soundView = soundView;
	}

	@Override
	public final void run() {
	    WaveScene scene = soundView.waveRenderer.getScene();
	    if (scene != null) {
	        scene.setColorTheme(soundView.theme);
	    }
	}
}
