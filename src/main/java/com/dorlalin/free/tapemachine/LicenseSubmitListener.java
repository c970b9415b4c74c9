/*
 * Trims and upper-cases the key field and passes the result to the activity's activateKey only if
 * something is left.
 */
package com.dorlalin.free.tapemachine;

import android.view.View;
import android.view.View.OnClickListener;

final class LicenseSubmitListener implements OnClickListener {
	
	final LicenseActivity activity;
	
	LicenseSubmitListener(LicenseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		String keyText = activity.licenseKeyEdit.getText().toString().trim().toUpperCase();
		// ignore empty input
		if (keyText.length() > 0) {
			activity.activateKey(keyText);
		}
	}
}
