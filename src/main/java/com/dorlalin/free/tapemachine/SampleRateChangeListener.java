package com.dorlalin.free.tapemachine;

import android.preference.Preference;

final class SampleRateChangeListener implements
		Preference.OnPreferenceChangeListener {
	final SettingsActivity settingsActivity;

	SampleRateChangeListener(SettingsActivity settingsActivity) {
		this.settingsActivity = settingsActivity;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		final int mode = Integer.parseInt((String) newValue);
		// Only mode 0 is written to prefs; any other value sets bufferCount and reloads with that
		// mode without saving it.
		if (mode == 0) {
			settingsActivity.prefs.setEngineSampleRate(mode);
			settingsActivity.serviceController.applyFlags(true);
		} else {
			settingsActivity.bufferCount = mode;
			settingsActivity.serviceController.pushEngineConfig(true, mode);
		}
		// The value is not persisted here
		return false;
	}
}
