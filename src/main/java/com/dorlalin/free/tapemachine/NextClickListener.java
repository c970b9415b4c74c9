package com.dorlalin.free.tapemachine;

import android.view.View;

/**
 * A short press on the next button calls seekToNextCue on the controller.
 */
final class NextClickListener implements View.OnClickListener {
	final TransportPanel owner;

	NextClickListener(TransportPanel owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.controller.seekToNextCue();
	}
}
