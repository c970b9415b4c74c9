/*
 * Stops the ErrorDialog's countdown when OK is pressed, then calls the listener's onOk if a
 * listener is set.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.content.DialogInterface;

final class ErrorOkListener implements DialogInterface.OnClickListener {
	final ErrorDialog dialog;

	ErrorOkListener(final ErrorDialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(final DialogInterface dlg, final int which) {
		dialog.resetCountdown();
		if (dialog.listener != null) {
			dialog.listener.onOk();
		}
	}
}
