/*
 * Receives the two possible outcomes of an error dialog.
 */
package com.dorlalin.free.tapemachine.dialog;

/**
 * onOk for the OK button, and onCancel with the error's request when the dialog is cancelled.
 */
public interface ErrorDialogListener {
	public void onOk();
	public void onCancel(int request);
}
