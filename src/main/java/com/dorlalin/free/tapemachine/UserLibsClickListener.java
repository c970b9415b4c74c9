package com.dorlalin.free.tapemachine;

import android.preference.Preference;

final class UserLibsClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity activity;

    UserLibsClickListener(SettingsActivity _activity) {
        activity = _activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Something in userlibs changed
        activity.serviceController.applyFlags(true);
        return true;
    }

}
