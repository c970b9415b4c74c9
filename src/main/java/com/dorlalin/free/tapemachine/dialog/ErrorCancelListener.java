/*
 * When the ErrorDialog is cancelled, such as with the back key, passes its stored request code to
 * the listener's onCancel.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.content.DialogInterface;

final class ErrorCancelListener implements DialogInterface.OnCancelListener {
	final ErrorDialog dialog;

	ErrorCancelListener(final ErrorDialog dialog) {
		this.dialog = dialog;
	}

	public final void onCancel(final DialogInterface dlg) {
		if (dialog.listener != null) {
			dialog.listener.onCancel(dialog.request);
		}
	}
}
