/*
 * Delivers position-update messages, identified by what == 1, to the recorder activity. It runs on
 * the looper of the thread that created the handler.
 */
package com.dorlalin.free.tapemachine;

import android.os.Handler;
import android.os.Message;

final class RecorderHandler extends Handler {
    
    final RecorderActivity activity;
    
    RecorderHandler(RecorderActivity _activity) {
        activity = _activity;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            // Position update
            activity.updatePosition();
            break;
        default:
            // Any other message code is ignored.
            break;
        }
    }
}
