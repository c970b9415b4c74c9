package com.dorlalin.free.tapemachine;

import android.view.View;

/**
 * A long press on record calls toggleRecording(true) and consumes the event.
 */
final class RecordLongClickListener implements View.OnLongClickListener {
	final TransportPanel owner;

	RecordLongClickListener(TransportPanel owner) {
		this.owner = owner;
	}

	@Override
	public boolean onLongClick(View v) {
		owner.controller.toggleRecording(true);
		return true;
	}
}
