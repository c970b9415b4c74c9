/*
 * When it receives a message with what == 1, shows the remote activity's full loading progress
 * dialog. It runs on the looper of the thread that created the handler.
 */
package com.dorlalin.free.tapemachine;

import android.os.Handler;
import android.os.Message;

final class RemoteLoadingHandler extends Handler {
    
    final RemoteActivity activity;
    
    RemoteLoadingHandler(RemoteActivity _activity) {
        activity = _activity;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            // Show the loading dialog
            activity.dialogManager.showProgressFull(24, R.string.loading, -1, false, true);
            break;
        default:
            // Any other message code is ignored.
            break;
        }
    }
}
