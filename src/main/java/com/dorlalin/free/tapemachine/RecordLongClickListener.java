package com.dorlalin.free.tapemachine;

import android.view.View;

/**
 * A long press on record calls setPlaying(true) and consumes the event.
 */
final class RecordLongClickListener implements View.OnLongClickListener {
	final TransportPanel owner;

	RecordLongClickListener(TransportPanel owner) {
		this.owner = owner;
	}

	@Override
	public boolean onLongClick(View v) {
		owner.controller.setPlaying(true);
		return true;
	}
}
