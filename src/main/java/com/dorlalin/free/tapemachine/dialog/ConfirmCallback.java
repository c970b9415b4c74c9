/*
 * Receives a ConfirmDialog's button result, cancel, and don't-show-again checkbox changes.
 */
package com.dorlalin.free.tapemachine.dialog;

public interface ConfirmCallback {
	void onResult(boolean okSelected, int resultCode, Object payload);
	void onCancel(int resultCode);
	void onDontShowChanged(int resultCode, boolean showAgain);
}
