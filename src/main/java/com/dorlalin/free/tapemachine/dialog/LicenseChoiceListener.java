/*
 * Keeps the license dialog's continue button enabled only while a radio choice is checked; a
 * cleared group reports -1, which disables the button again.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.widget.RadioGroup;

import com.dorlalin.free.tapemachine.R;

final class LicenseChoiceListener implements RadioGroup.OnCheckedChangeListener {
	
	final LicenseWarningDialog dialog;
	final DialogManager activity;
	
	LicenseChoiceListener(LicenseWarningDialog dialog, DialogManager activity) {
		this.dialog = dialog;
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		dialog.findViewById(R.id.button_continue).setEnabled(
				(checkedId >= 0));
	}
};
