package com.dorlalin.free.tapemachine.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

final class CurrentFileReceiver extends BroadcastReceiver {
    final AudioService service;

    CurrentFileReceiver(AudioService service) {
        super();
        this.service = service;
    }

    /**
     * Acts only while connected and when the broadcast names the file the session has open.
     */
    public final void onReceive(Context context, Intent intent) {
        // update the currently opened file if it was modified
        if (this.service.connection != null && this.service.connection.isConnected()) {
            String t = intent.getStringExtra("source-path");
            File file = null;
            AudioFile result = null;
            if (t != null) {
                file = new File(t);
            }
            AudioFile current = this.service.connection.session.getFile();
            if (current != null && file.equals(current)) {
                String t2 = intent.getStringExtra("destination-path");
                if (t2 != null) {
                    result = new AudioFile(t2);
                }
                String action = intent.getAction();
                // On deletion or relocation the session is closed, stopped if running, the read
                // position reset with WHENCE_SET and the current file cleared.
                if (action.equals("current-file-deleted") || action.equals("current-file-relocated")) {
                    this.service.connection.session.close();
                    if (this.service.connection.isRunning()) {
                        this.service.connection.stop();
                    }
                    this.service.connection.process.readSeek(AudioProcess.WHENCE_SET);
                    this.service.updateCurrentFile(null);
                    this.service.notifyFileChanged();
                } else if (action.equals("current-file-renamed")) {
                    // On rename the session keeps going with the destination path.
                    this.service.connection.session.setFile(result);
                    this.service.updateCurrentFile(result);
                    this.service.notifyFileChanged();
                }
            }
        }
    }
}
