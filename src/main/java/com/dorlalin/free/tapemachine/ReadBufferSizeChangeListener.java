/*
 * Stores a newly chosen read buffer size, parsed from the preference's string value, and has the
 * service reapply its flags.
 */
package com.dorlalin.free.tapemachine;

import android.preference.Preference;

final class ReadBufferSizeChangeListener implements Preference.OnPreferenceChangeListener {

    final SettingsActivity activity;

    ReadBufferSizeChangeListener(SettingsActivity _activity) {
        activity = _activity;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        activity.prefs.setReadBufferSize(Integer.parseInt((String)newValue));
        activity.serviceController.applyFlags(true);
        return true;
    }
}
