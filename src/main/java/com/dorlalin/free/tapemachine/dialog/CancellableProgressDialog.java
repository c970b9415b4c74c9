/*
 * Progress dialog that shows either a spinner or a horizontal bar, cannot be closed with the back
 * key, and can be given a Cancel button that asks the DialogManager's host to cancel the current
 * progress request instead of closing the dialog at once.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dorlalin.free.tapemachine.R;

final class CancellableProgressDialog extends ProgressDialog implements DialogInterface.OnClickListener {
	
	final DialogManager activity;
	
	//---- Fields ---------------------------------------------
	
	private int currentMessageId;
	private boolean spinnerMode;
	private boolean cancelButtonAdded;
	/**
	 * Set by the Cancel button so that the one dismiss which follows it is skipped.
	 */
	private boolean userCancelled;
	
	//---- Constructors -----------------------------------------
	
	CancellableProgressDialog(DialogManager activity, Context context, boolean spinnerMode) {
		super(context);
		this.activity = activity;
		setProgressStyle(spinnerMode ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
		// Because the dialog is not cancelable, the optional Cancel button is the only way for the
		// user to leave it.
		setCancelable(false);
		setMax(100);
		this.spinnerMode = spinnerMode;
	}
	
	//---- Behaviour ------------------------------------------------
	
	public final void addCancelButton() {
		setButton(ProgressDialog.BUTTON_NEUTRAL, activity.activity.getString(R.string.cancel), this);
		cancelButtonAdded = true;
	}
	
	public final boolean isCancelButtonAdded() {
		return cancelButtonAdded;
	}
	
	//---- DialogInterface.OnClickListener ------------------------------------
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The flag is set before the host is notified, so that AlertDialog's automatic dismiss
		// after a button click is skipped and the dialog stays open until the next dismiss.
		userCancelled = true;
		if (activity.dialogHost != null)
			activity.dialogHost.cancelWithReason(activity.progressRequest);
	}
	
	@Override
	public final void dismiss() {
		// Only the first dismiss after a Cancel click is swallowed, because the flag is cleared on
		// every call.
		if (!userCancelled) {
			super.dismiss();
		}
		userCancelled = false;
	}
	
	public final void setMessageResId(int currentMessage) {
		// The field starts at 0, so the first non-zero id always sets the text, and repeated calls
		// with the same id skip the string lookup.
		if (this.currentMessageId != currentMessage) {
			setMessage(getContext().getString(currentMessage));
			this.currentMessageId = currentMessage;
		}
	}
	
	public final boolean isSpinnerMode() {
		return spinnerMode;
	}
}
