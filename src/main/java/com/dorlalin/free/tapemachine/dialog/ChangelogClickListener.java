package com.dorlalin.free.tapemachine.dialog;

import android.view.View;

/**
 * Closing the changelog continues the start through the host. Without a host it does nothing.
 */
final class ChangelogClickListener implements View.OnClickListener {
    final DialogManager manager;
    ChangelogClickListener(DialogManager manager) {
        this.manager = manager;
    }
    @Override
    public final void onClick(View v) {
        if (manager.dialogHost != null) {
            manager.dialogHost.continueStartup();
        }
    }
}
