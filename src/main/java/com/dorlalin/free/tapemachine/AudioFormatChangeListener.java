/*
 * Routes changes of the audio format preference to SettingsActivity.applyAudioFormat, keeping no
 * state beyond the activity it was built with.
 */
package com.dorlalin.free.tapemachine;

import android.preference.Preference;

final class AudioFormatChangeListener implements
		Preference.OnPreferenceChangeListener {
	final SettingsActivity settingsActivity;

	AudioFormatChangeListener(SettingsActivity settingsActivity) {
		this.settingsActivity = settingsActivity;
	}

	/**
	 * The value is stored only if applyAudioFormat returns true; a non-String value throws
	 * ClassCastException.
	 */
	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		return settingsActivity.applyAudioFormat((String) newValue);
	}
}
