/*
 * Saves a new latency, parsed from its String value, and has the service controller re-apply its
 * flags; returning true lets the preference keep the value too.
 */
package com.dorlalin.free.tapemachine;

import android.preference.Preference;

final class LatencyChangeListener implements
		Preference.OnPreferenceChangeListener {
	final SettingsActivity settingsActivity;

	LatencyChangeListener(SettingsActivity settingsActivity) {
		this.settingsActivity = settingsActivity;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		settingsActivity.prefs.setLatency(Integer.parseInt((String) newValue));
		settingsActivity.serviceController.applyFlags(true);
		return true;
	}
}
