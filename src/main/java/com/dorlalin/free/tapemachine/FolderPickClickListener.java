/*
 * Opens the file browser in folder-pick mode, starting at the folder used for new files. The
 * result comes back to the settings activity with request code 1.
 */
package com.dorlalin.free.tapemachine;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import java.io.File;

final class FolderPickClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity activity;

    FolderPickClickListener(SettingsActivity _activity) {
        activity = _activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent("tapemachine.intent.action.GET_FOLDER");
        intent.setClass(activity, FileBrowserActivity.class);
        File currentFolder = activity.prefs.getNewFileFolder();
        // The current folder is passed as a file URI, so the browser opens at the saved folder or
        // at Config.tapesDir.
        intent.setData(Uri.fromFile(currentFolder));
        activity.startActivityForResult(intent, 1);
        return true;
    }

}
