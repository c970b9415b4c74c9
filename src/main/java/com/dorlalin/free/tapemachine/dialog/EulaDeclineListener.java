/*
 * Handles the EULA decline button by closing the dialog and reporting false to any attached host;
 * unlike acceptance, nothing is written to settings, so the EULA is not stored as accepted.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.view.View;

import com.dorlalin.free.tapemachine.common.Log;

final class EulaDeclineListener implements View.OnClickListener {
	final DialogManager activity;
	final TextDialog dialog;

	EulaDeclineListener(DialogManager activity, TextDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		
		Log.debug(DialogManager.TAG, "User has declined TapeMachine EULA, exiting");
		dialog.dismiss();
		
		if (activity.dialogHost != null) {
			activity.dialogHost.onEulaResult(false);
		}
	}
	
};
