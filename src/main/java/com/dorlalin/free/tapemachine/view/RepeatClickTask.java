/*
 * Repeats a held ZoomButton's click: calls its saved click listener and reposts itself after
 * repeatDelay until the button is released or disabled, or has no listener.
 */
package com.dorlalin.free.tapemachine.view;

final class RepeatClickTask implements Runnable {
	final ZoomButton zoomButton;

	RepeatClickTask(ZoomButton zoomButton1) {
		zoomButton = zoomButton1;
	}

	@Override
	public final void run() {
		if (zoomButton.savedClickListener != null && zoomButton.longPressed && zoomButton.isEnabled()) {
			zoomButton.savedClickListener.onClick(zoomButton);

			zoomButton.handler.postDelayed(this, zoomButton.repeatDelay);
		}
	}
}
