/*
 * Passes a numeric quality value to updateQualitySummary, whose boolean result tells the
 * preference whether to keep the new value; the listener holds nothing besides the activity.
 */
package com.dorlalin.free.tapemachine;

import android.preference.Preference;

final class QualityChangeListener implements
		Preference.OnPreferenceChangeListener {
	final SettingsActivity settingsActivity;

	QualityChangeListener(SettingsActivity settingsActivity) {
		this.settingsActivity = settingsActivity;
	}

	/**
	 * The value arrives as a String; non-numeric text throws NumberFormatException before the
	 * summary changes.
	 */
	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		return settingsActivity.updateQualitySummary(Integer
				.parseInt((String) newValue));
	}
}
