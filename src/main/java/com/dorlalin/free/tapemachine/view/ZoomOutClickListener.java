/*
 * Zooms out by doubling the SoundView zoom level, which setZoomLevel caps at 256, then shows the
 * controls.
 */
package com.dorlalin.free.tapemachine.view;

import android.view.View;

final class ZoomOutClickListener implements View.OnClickListener {
	final SoundView soundView;

	ZoomOutClickListener(SoundView soundView) {
		this.soundView = soundView;
	}

	@Override
	public final void onClick(View v) {
        soundView.setZoomLevel(soundView.zoomLevel * 2);
        soundView.showControlsWithAnimation();
	}
}
