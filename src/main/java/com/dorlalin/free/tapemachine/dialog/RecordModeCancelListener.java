/*
 * Asks the host to cancel with reason 27 when the record mode dialog is cancelled, the same code
 * the launch button sends; nothing happens if no host is attached.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.content.DialogInterface;

final class RecordModeCancelListener implements DialogInterface.OnCancelListener {
	final RecordModeDialog dialog;
	
	final DialogManager activity;
	
	RecordModeCancelListener(RecordModeDialog dialog, DialogManager activity) {
		this.dialog = dialog;
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (this.dialog.activity.dialogHost != null) {
			this.dialog.activity.dialogHost.cancelWithReason(27);
		}
	}
};
