package com.dorlalin.free.tapemachine;

import android.view.View;

/**
 * A short press on the previous button calls seekToPreviousCue on the controller.
 */
final class PrevClickListener implements View.OnClickListener {
	final TransportPanel owner;

	PrevClickListener(TransportPanel owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.controller.seekToPreviousCue();
	}
}
