/*
 * Reports don't-show-again checkbox changes to the ConfirmDialog's callback. It inverts the
 * checked state so callers receive showAgain, and the current resultCode identifies the question.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.widget.CompoundButton;

final class DontShowListener implements CompoundButton.OnCheckedChangeListener {
	private final ConfirmDialog dialog;

	DontShowListener(final ConfirmDialog dialog) {
		this.dialog = dialog;
	}

	public final void onCheckedChanged(final CompoundButton btn, final boolean isChecked) {
		if (dialog.confirmCallback != null) {
			dialog.confirmCallback.onDontShowChanged(dialog.resultCode, !isChecked);
		}
	}
}
