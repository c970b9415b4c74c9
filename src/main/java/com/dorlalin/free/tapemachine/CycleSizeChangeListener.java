/*
 * Stores a newly chosen cycle size, parsed from the preference's string value, and has the service
 * reapply its flags.
 */
package com.dorlalin.free.tapemachine;

import android.preference.Preference;

final class CycleSizeChangeListener implements Preference.OnPreferenceChangeListener {

    final SettingsActivity activity;

    CycleSizeChangeListener(SettingsActivity _activity) {
        activity = _activity;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        activity.prefs.setCycleSize(Integer.parseInt((String)newValue));
        activity.serviceController.applyFlags(true);
        // Returning true lets the preference keep the new value.
        return true;
    }
}
