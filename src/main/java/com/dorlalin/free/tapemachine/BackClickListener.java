/*
 * Back button handler for the codec manager: after a successful install it opens StartActivity,
 * otherwise it finishes the activity.
 */
package com.dorlalin.free.tapemachine;

import android.content.Intent;
import android.view.View;

final class BackClickListener implements View.OnClickListener {
	final CodecManagerActivity activity;

	BackClickListener(CodecManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		if (activity.installSuccess) {
			activity.startActivity(new Intent(activity, StartActivity.class));
		} else {
			activity.finish();
		}
	}
}
