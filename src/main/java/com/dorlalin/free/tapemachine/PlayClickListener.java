package com.dorlalin.free.tapemachine;

import android.view.View;

/**
 * A short press on play/pause calls playPause(false).
 */
final class PlayClickListener implements View.OnClickListener {
	final TransportPanel owner;

	PlayClickListener(TransportPanel owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.controller.playPause(false);
	}
}
