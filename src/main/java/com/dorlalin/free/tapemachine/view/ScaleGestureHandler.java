/*
 * Turns a pinch scale factor into a SoundView zoom level, roughly the current zoom divided by the
 * scale, and reports whether it changed.
 */
package com.dorlalin.free.tapemachine.view;

final class ScaleGestureHandler implements ZoomListener {
	final SoundView soundView;

	ScaleGestureHandler(SoundView soundView) {
		this.soundView = soundView;
	}

	@Override
	public final boolean onZoom(float scaleFactor) {
		boolean changed = true;
		final int zoomLevel = soundView.zoomLevel;
		// Rounding alone moves 1 to 2 only at a scale of 2/3 or below, and 2 to 1 only above 4/3.
		int newZoom;
		
		// small scale changes switch directly between zoom levels 1 and 2
		if (zoomLevel == 1 && scaleFactor < 10f / 12 && scaleFactor >= 0.75f)
			newZoom = 2;
		else if (zoomLevel == 2 && scaleFactor > 1.2f && scaleFactor < 1.5f)
			newZoom = 1;
		else
			newZoom = Math.round(soundView.zoomLevel / scaleFactor);
		
		if (zoomLevel != newZoom)
			soundView.setZoomLevel(newZoom);
		else
			changed = false;
		
		return changed;
	}
}
