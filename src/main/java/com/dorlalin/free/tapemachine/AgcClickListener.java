/*
 * Handles taps on the AGC checkbox in settings. It stores the inverse of the checkbox state as the
 * AGC-enabled flag, so a checked box means AGC is disabled.
 */
package com.dorlalin.free.tapemachine;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

final class AgcClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity activity;

    AgcClickListener(SettingsActivity _activity) {
        activity = _activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        boolean currentValue = ((CheckBoxPreference)preference).isChecked();
        activity.prefs.setAgcEnabled(!currentValue);
        // Passes true so the service reapplies its flags with the new AGC setting.
        activity.serviceController.applyFlags(true);
        return true;
    }

}
