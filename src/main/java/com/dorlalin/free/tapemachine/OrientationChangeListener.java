/*
 * Updates the orientation preference's summary to describe the newly chosen value, using a fixed
 * summary string resource.
 */
package com.dorlalin.free.tapemachine;

import android.preference.ListPreference;
import android.preference.Preference;

final class OrientationChangeListener implements Preference.OnPreferenceChangeListener {

    final SettingsActivity activity;
    final int summaryResId;

    OrientationChangeListener(SettingsActivity _activity) {
        activity = _activity;
        summaryResId = R.string.pref_orientation_request_summary;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        activity.setSummaryForValue((ListPreference)preference, summaryResId, (String)newValue);
        // Returning true lets the list preference store the new value after the summary has been
        // updated.
        return true;
    }

}
