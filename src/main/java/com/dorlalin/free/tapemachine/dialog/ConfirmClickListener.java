/*
 * Turns ConfirmDialog button presses into ConfirmCallback calls for the pending result code.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
	final ConfirmDialog dialog;

	ConfirmClickListener(final ConfirmDialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(DialogInterface arg0, int which) {
		// Reports only while a positive result code is pending. Resetting the code to 0 afterwards
		// means further clicks are ignored until setConfirm is called again.
		if (dialog.confirmCallback != null && dialog.resultCode > 0) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.confirmCallback.onResult(true, dialog.resultCode, dialog.payload);
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				dialog.confirmCallback.onResult(false, dialog.resultCode, dialog.payload);
			} else {
				dialog.confirmCallback.onCancel(dialog.resultCode);
			}
			dialog.resultCode = 0;
		}
	}
}
