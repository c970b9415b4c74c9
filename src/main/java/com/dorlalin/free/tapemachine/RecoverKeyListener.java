/*
 * Appends the query parameter action=recover-key to the buy URI from the activity's settings and
 * starts an ACTION_VIEW intent for it from the license activity.
 */
package com.dorlalin.free.tapemachine;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;

final class RecoverKeyListener implements OnClickListener {
	
	final LicenseActivity activity;
	
	RecoverKeyListener(LicenseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		Uri.Builder builder = activity.settings.buildBuyUri().buildUpon();
		builder.appendQueryParameter("action", "recover-key");
		Uri uri = builder.build();
		activity.startActivity(
				new Intent(Intent.ACTION_VIEW, uri));
	}
}
