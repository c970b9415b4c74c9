package com.dorlalin.free.tapemachine;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

final class LicenseBuyListener implements OnClickListener {
	
	final LicenseActivity activity;
	
	LicenseBuyListener(LicenseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// Opens the buy URI from the settings in whichever app handles ACTION_VIEW.
		activity.startActivity(
				new Intent(Intent.ACTION_VIEW, activity.settings.buildBuyUri()));
	}
}
