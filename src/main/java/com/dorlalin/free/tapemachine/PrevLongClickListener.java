package com.dorlalin.free.tapemachine;

import android.view.View;

/**
 * A long press on previous calls openPreviousFile and consumes the event.
 */
final class PrevLongClickListener implements View.OnLongClickListener {
	final TransportPanel owner;

	PrevLongClickListener(TransportPanel owner) {
		this.owner = owner;
	}

	@Override
	public boolean onLongClick(View v) {
		owner.controller.openPreviousFile();
		return true;
	}
}
