/*
 * Handles the two license warning buttons: exit closes the dialog and finishes the activity, and
 * continue acts on the chosen radio option before closing the dialog.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.content.Intent;
import android.view.View;

import com.dorlalin.free.tapemachine.R;

final class LicenseWarningClickListener implements View.OnClickListener {

	final DialogManager activity;
	final LicenseWarningDialog dialog;

	LicenseWarningClickListener(LicenseWarningDialog dialog,
			DialogManager activity) {
		this.dialog = dialog;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_exit:
			dialog.dismiss();
			dialog.activity.activity.finish();
			break;
		case R.id.button_continue:
			// Acknowledging the purchase goes to the host, while declining opens the buy URI from
			// settings in a viewer activity.
			if (dialog.choiceGroup.getCheckedRadioButtonId() == R.id.ack_purchase) {
				dialog.activity.dialogHost.acknowledgePurchase();
			} else if (dialog.choiceGroup.getCheckedRadioButtonId() == R.id.decline_purchase) {
				dialog.activity.activity.startActivity(new Intent(
						Intent.ACTION_VIEW, dialog.activity.settings
								.buildBuyUri()));
			}
			// Continue closes the dialog in either case, and also when neither option is checked.
			dialog.dismiss();
			break;
		}
	}
};
