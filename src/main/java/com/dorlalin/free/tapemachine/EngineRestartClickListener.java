/*
 * Click listener for a settings entry: each click calls applyFlags(true) on the service controller
 * and returns true, so the click counts as handled.
 */
package com.dorlalin.free.tapemachine;

import android.preference.Preference;

final class EngineRestartClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity activity;

    EngineRestartClickListener(SettingsActivity _activity) {
        activity = _activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // The changed option takes effect when the engine starts again
        activity.serviceController.applyFlags(true);
        return true;
    }

}
