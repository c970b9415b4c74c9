/*
 * Click listener that forwards a checkbox preference's checked state to setPauseOnInCall; it must
 * only be attached to a CheckBoxPreference, since the cast otherwise throws ClassCastException.
 */
package com.dorlalin.free.tapemachine;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

final class PauseOnInCallClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity activity;

    PauseOnInCallClickListener(SettingsActivity _activity) {
        activity = _activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Read after the click toggled the box, so this is the new state, passed on as is.
        boolean currentValue = ((CheckBoxPreference)preference).isChecked();
        activity.serviceController.setPauseOnInCall(currentValue);
        return true;
    }

}
