/*
 * Builds the record mode choice from its layout, sending every button click to one listener and a
 * cancel to another, and lets the caller disable the append option when appending is not possible.
 */
package com.dorlalin.free.tapemachine.dialog;

import com.dorlalin.free.tapemachine.R;

final class RecordModeDialog extends BaseDialog {
	
	final DialogManager activity;
	
	RecordModeDialog(DialogManager activity) {
		super(activity.activity, R.layout.recmode);
		
		this.activity = activity;

		RecordModeClickListener recordListener = new RecordModeClickListener(this, activity);
		setButtonsListener(recordListener);

		setOnCancelListener(new RecordModeCancelListener(this, activity));
	}
	
	final void setAppendEnabled(boolean enabled) {
		findViewById(R.id.rec_append).setEnabled(enabled);
	}
}
