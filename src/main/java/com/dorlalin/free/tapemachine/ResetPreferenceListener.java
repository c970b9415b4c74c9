/*
 * Preference click handler that clears the stored dialog flags, shows a confirmation toast and
 * returns true to mark the click as handled.
 */
package com.dorlalin.free.tapemachine;

import android.preference.Preference;

final class ResetPreferenceListener implements
		Preference.OnPreferenceClickListener {
	final SettingsActivity settingsActivity;

	ResetPreferenceListener(SettingsActivity settingsActivity) {
		this.settingsActivity = settingsActivity;
	}

	@Override
	public boolean onPreferenceClick(final Preference pref) {
		settingsActivity.prefs.clearDialogFlags();
		settingsActivity.dialogManager.showToast(R.string.dialogs_reseted);
		return true;
	}
}
