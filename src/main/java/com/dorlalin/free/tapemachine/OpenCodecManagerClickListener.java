/*
 * Opens the codec manager screen when the preference is tapped. Returning true marks the tap as
 * handled.
 */
package com.dorlalin.free.tapemachine;

import android.content.Intent;
import android.preference.Preference;

final class OpenCodecManagerClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity activity;

    OpenCodecManagerClickListener(SettingsActivity _activity) {
        activity = _activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(activity, CodecManagerActivity.class);
        activity.startActivity(intent);
        return true;
    }

}
