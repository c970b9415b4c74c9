/*
 * Runs on the Looper of the thread that built TaskServiceClient and turns messages from
 * TaskServiceListenerImpl into TaskClientListener calls. msg.what 1 carries the code and progress
 * in arg1 and arg2, msg.what 2 carries an Intent in obj, and other codes are ignored.
 */
package com.dorlalin.util.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

final class ClientHandler extends Handler {

    final TaskServiceClient owner;

    ClientHandler(TaskServiceClient owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Ignore messages while no listener is set
        if (owner.listener != null) {
            switch (msg.what) {
                case 1:
                    owner.listener.onProgress(msg.arg1, msg.arg2);
                    break;
                case 2:
                    owner.listener.onIntent((Intent) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
