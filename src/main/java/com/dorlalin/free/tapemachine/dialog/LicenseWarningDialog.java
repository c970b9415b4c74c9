/*
 * Shows the license warning layout with exit and continue buttons and a radio group, and wires
 * button clicks, choice changes and cancel to three listeners that share this dialog and the
 * DialogManager.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.widget.RadioGroup;

import com.dorlalin.free.tapemachine.R;

final class LicenseWarningDialog extends BaseDialog {
	
	final DialogManager activity;
	
	RadioGroup choiceGroup;
	
	LicenseWarningDialog(DialogManager activity) {
		super(activity.activity, R.layout.license_warning);
		
		this.activity = activity;

		setButtonsListener(new LicenseWarningClickListener(this, activity));
		
		choiceGroup = (RadioGroup) findViewById(R.id.license_warning_choice);
		choiceGroup.setOnCheckedChangeListener(new LicenseChoiceListener(this, activity));
		
		setOnCancelListener(new LicenseCancelListener(this, activity));
	}
	
	/**
	 * clearCheck does not fire the change listener when nothing was checked, so the continue
	 * button is disabled here directly.
	 */
	final void resetChoice() {
		choiceGroup.clearCheck();
		findViewById(R.id.button_continue).setEnabled(false);
	}
	
}
