/*
 * Maps the record mode buttons to host calls: new file reports mode 1, append reports mode 2, and
 * launch starts the launcher intent and then cancels with reason 27.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.content.Intent;
import android.view.View;

import com.dorlalin.free.tapemachine.R;
import com.dorlalin.free.tapemachine.common.Config;

final class RecordModeClickListener implements View.OnClickListener {
	final RecordModeDialog dialog;
	
	final DialogManager activity;

	RecordModeClickListener(RecordModeDialog dialog, DialogManager activity) {
		this.dialog = dialog;
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.rec_new_file:
			if (dialog.activity.dialogHost != null) {
				dialog.activity.dialogHost.onRecordModeChosen(1);
			}
			break;
		case R.id.rec_append:
			if (dialog.activity.dialogHost != null) {
				dialog.activity.dialogHost.onRecordModeChosen(2);
			}
			break;
		case R.id.launch:
			// The activity is started whether or not a host is attached; only the cancel call
			// depends on the host.
			Intent i = Config.buildLauncherIntent(dialog.activity.activity);
			dialog.activity.activity.startActivity(i);
			if (dialog.activity.dialogHost != null) {
				dialog.activity.dialogHost.cancelWithReason(27);
			}
		}
		// Runs after the switch, so every click closes the dialog, including clicks on ids that no
		// case handles.
		dialog.dismiss();
	}
}
