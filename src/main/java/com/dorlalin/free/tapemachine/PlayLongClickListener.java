package com.dorlalin.free.tapemachine;

import android.view.View;

/**
 * A long press on play/pause calls playPause(true); returning true keeps the click from also
 * firing.
 */
final class PlayLongClickListener implements View.OnLongClickListener {
	final TransportPanel owner;

	PlayLongClickListener(TransportPanel owner) {
		this.owner = owner;
	}

	@Override
	public boolean onLongClick(View v) {
		owner.controller.playPause(true);
		return true;
	}
}
