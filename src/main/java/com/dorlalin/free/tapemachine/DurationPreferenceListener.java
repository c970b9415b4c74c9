package com.dorlalin.free.tapemachine;

import android.preference.Preference;

final class DurationPreferenceListener implements
		Preference.OnPreferenceChangeListener {
	final SettingsActivity settingsActivity;

	DurationPreferenceListener(SettingsActivity settingsActivity) {
		this.settingsActivity = settingsActivity;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		// PlaybackStarter passes getDuration() * 60 to setMaxDuration, so a stored 5 becomes 300.
		settingsActivity.prefs.setDuration(Integer.parseInt((String) newValue));
		settingsActivity.serviceController.reload(true);
		return true;
	}
}
