/*
 * Sets a fixed result code on the settings activity when the preference is tapped. The caller
 * receives that code when the activity later finishes.
 */
package com.dorlalin.free.tapemachine;

import android.preference.Preference;

final class ExitResultClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity activity;

    ExitResultClickListener(SettingsActivity _activity) {
        activity = _activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Only the result is set here; the activity is not finished.
        activity.setResult(14578);
        return true;
    }

}
