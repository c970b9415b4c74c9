/*
 * Handles the sample rate setting. The String is parsed to an int, so non-numeric text throws
 * NumberFormatException before any setting or engine call is made.
 */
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
		final int sampleRate = Integer.parseInt((String) newValue);
		// Only rate 0 is written to prefs; any other value sets requestedSampleRate and reloads with
		// that rate without saving it.
		if (sampleRate == 0) {
			settingsActivity.prefs.setEngineSampleRate(sampleRate);
			settingsActivity.serviceController.applyFlags(true);
		} else {
			// E.g. 48000 is kept in requestedSampleRate and passed on as pushEngineConfig(true,
			// 48000).
			settingsActivity.requestedSampleRate = sampleRate;
			settingsActivity.serviceController.pushEngineConfig(true, sampleRate);
		}
		// The value is not persisted here
		return false;
	}
}
