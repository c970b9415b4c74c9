/*
 * Closes the TextDialog first and then forwards the click to the wrapped listener, if there is
 * one. TextDialog.setCloseButton uses this class.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	final TextDialog dialog;
	final View.OnClickListener listener;

	DismissClickListener(final TextDialog dialog, final View.OnClickListener listener) {
		this.dialog = dialog;
		this.listener = listener;
	}

	public final void onClick(final View view) {
		dialog.dismiss();
		if (listener != null) {
			listener.onClick(view);
		}
	}
}
