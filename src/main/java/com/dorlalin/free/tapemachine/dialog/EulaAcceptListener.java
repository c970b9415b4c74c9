/*
 * Handles the EULA accept button by storing the acceptance in settings, closing the text dialog,
 * and then reporting true to the host if one is attached.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.view.View;

import com.dorlalin.free.tapemachine.common.Log;

final class EulaAcceptListener implements View.OnClickListener {
	final DialogManager activity;
	final TextDialog dialog;

	EulaAcceptListener(DialogManager activity, TextDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		
		Log.debug(DialogManager.TAG, "User has accepted TapeMachine EULA, continuing");
		
		activity.settings.acceptEula();
		dialog.dismiss();
		
		if (activity.dialogHost != null) {
			activity.dialogHost.onEulaResult(true);
		}
	}
	
};
