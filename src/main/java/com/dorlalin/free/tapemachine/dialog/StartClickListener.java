package com.dorlalin.free.tapemachine.dialog;

import android.content.DialogInterface;

/**
 * The welcome dialog's start button continues the start through the host. Without a host it does
 * nothing.
 */
final class StartClickListener implements DialogInterface.OnClickListener {
    final DialogManager manager;
    StartClickListener(DialogManager manager) {
        this.manager = manager;
    }
    @Override
    public final void onClick(DialogInterface d, int which) {
        if (manager.dialogHost != null) {
            manager.dialogHost.continueStartup();
        }
    }
}
