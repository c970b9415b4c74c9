package com.dorlalin.free.tapemachine;

import android.view.View;

/**
 * A short press on the record button calls toggleRecording(false).
 */
final class RecordClickListener implements View.OnClickListener {
	final TransportPanel owner;

	RecordClickListener(TransportPanel owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.controller.toggleRecording(false);
	}
}
