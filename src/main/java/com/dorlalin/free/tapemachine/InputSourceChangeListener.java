/*
 * Saves the chosen input source, refreshes the source summary shown in settings, and has the
 * service reapply its flags so the new source is used.
 */
package com.dorlalin.free.tapemachine;

import android.preference.Preference;

final class InputSourceChangeListener implements Preference.OnPreferenceChangeListener {

    final SettingsActivity activity;

    InputSourceChangeListener(SettingsActivity _activity) {
        activity = _activity;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // The value is one of the stored source strings that AppPreferences.getInputSource maps to
        // a number.
        String source = (String)newValue;
        activity.prefs.setInputSource(source);
        activity.updateAudioSourceSummary();
        activity.serviceController.applyFlags(true);
        return true;
    }

}
