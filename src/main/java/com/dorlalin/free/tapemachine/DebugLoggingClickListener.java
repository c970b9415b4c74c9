/*
 * Switches debug logging on or off to match the checkbox, both in the app's Log and, when the
 * service controller has an engine, in the audio engine.
 */
package com.dorlalin.free.tapemachine;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;

final class DebugLoggingClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity activity;

    DebugLoggingClickListener(SettingsActivity _activity) {
        activity = _activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        boolean currentValue = ((CheckBoxPreference)preference).isChecked();
        Log.setEnabled(currentValue);
        AudioEngineProxy engine = activity.serviceController.getEngine();
        // The engine is null when none is available, and then only app-side logging changes.
        if (engine != null) {
            engine.setLogEnabled(currentValue);
        }
        return true;
    }

}
