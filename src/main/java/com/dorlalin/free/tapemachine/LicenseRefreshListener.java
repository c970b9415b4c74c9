package com.dorlalin.free.tapemachine;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Runs the activity's license refresh on every click.
 */
final class LicenseRefreshListener implements OnClickListener {
	
	final LicenseActivity activity;
	
	LicenseRefreshListener(LicenseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.refreshLicense();
	}
}
