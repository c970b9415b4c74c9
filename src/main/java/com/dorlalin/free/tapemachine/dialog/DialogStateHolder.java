package com.dorlalin.free.tapemachine.dialog;

/**
 * Lets callers store a dialog's id and whether dismissDismissableDialogs closes it, and set its
 * layout mode.
 */
public interface DialogStateHolder {
	public void setDialogId(int dialogId);
	public int getDialogId();
	public void setDismissable(boolean dismissable);
	public boolean isDismissable();

	public void setMode(int orientation);
}
