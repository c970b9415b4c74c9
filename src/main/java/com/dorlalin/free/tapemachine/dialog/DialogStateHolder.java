package com.dorlalin.free.tapemachine.dialog;

/**
 * Lets callers store an int state and a flag on a dialog and set its layout mode.
 */
public interface DialogStateHolder {
	public void setState(int state);
	public int getState();
	public void setFlag(boolean flag);
	public boolean isFlag();

	public void setMode(int orientation);
}
