/*
 * Asks the host to cancel with reason 35 when the license warning dialog is cancelled; nothing
 * happens if no host is attached.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.content.DialogInterface;

final class LicenseCancelListener implements DialogInterface.OnCancelListener {
	//---- Fields -------------------------------------------------

	final LicenseWarningDialog dialog;
	final DialogManager activity;
	//---- Constructors ----------------------------------------------
	
	LicenseCancelListener(LicenseWarningDialog dialog, DialogManager activity) {
		this.dialog = dialog;
		this.activity = activity;
	}

	//---- DialogInterface.OnCancelListener --------------------------------------------------
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// The parameter named dialog hides the field, so the field is reached through this.
		if (this.dialog.activity.dialogHost != null) {
			this.dialog.activity.dialogHost.cancelWithReason(35);
		}
	}
}
