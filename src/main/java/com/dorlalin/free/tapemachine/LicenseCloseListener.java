/*
 * Closes the license screen, except when it was opened from a register link and the settings now
 * report a license; then it starts StartActivity instead.
 */
package com.dorlalin.free.tapemachine;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

final class LicenseCloseListener implements OnClickListener {
	
	final LicenseActivity activity;
	
	LicenseCloseListener(LicenseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		if (activity.fromRegisterLink && activity.settings.isLicensed()) {
			Intent main = new Intent(activity, StartActivity.class);
			activity.startActivity(main);
		} else {
			activity.finish();
		}
	}
}
