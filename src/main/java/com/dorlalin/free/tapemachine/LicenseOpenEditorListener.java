/*
 * Click listener bound to one LicenseActivity; the key is read from settings on each click, so
 * later changes show up in the editor.
 */
package com.dorlalin.free.tapemachine;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Opens the key editor, prefilled with the stored key, on every click.
 */
final class LicenseOpenEditorListener implements OnClickListener {
	
	final LicenseActivity activity;
	
	LicenseOpenEditorListener(LicenseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.showEditPanel(activity.settings.getLicenseKey(), 0);
	}
}
