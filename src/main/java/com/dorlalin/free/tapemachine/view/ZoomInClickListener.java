/*
 * Zooms in by halving the SoundView zoom level, using integer division so 3 becomes 1, then shows
 * the controls.
 */
package com.dorlalin.free.tapemachine.view;

import android.view.View;

final class ZoomInClickListener implements View.OnClickListener {
	final SoundView soundView;

	ZoomInClickListener(SoundView soundView) {
		this.soundView = soundView;
	}

	@Override
	public final void onClick(View v) {
        soundView.setZoomLevel(soundView.zoomLevel / 2);
        soundView.showControlsWithAnimation();
	}
}
