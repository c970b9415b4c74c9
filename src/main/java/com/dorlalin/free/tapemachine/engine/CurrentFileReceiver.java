/*
 * Reacts to broadcasts that a file was deleted, relocated or renamed, but only while the engine
 * runs and only when the broadcast's source path matches the file storage has open. Deletion or
 * relocation closes storage, pauses if started, calls readSeek with WHENCE_SET and clears the
 * selection. A rename points storage and the selection at the destination path.
 */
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

    public final void onReceive(Context context, Intent intent) {
        // update the currently opened file if it was modified
        if (this.service.engine != null && this.service.engine.isRunning()) {
            String sourcePath = intent.getStringExtra("source-path");
            File file = null;
            AudioFile result = null;
            if (sourcePath != null) {
                file = new File(sourcePath);
            }
            AudioFile current = this.service.engine.storage.getFile();
            // If no file is open, or the broadcast names a different file, nothing happens.
            if (current != null && current.equals(file)) {
                String destinationPath = intent.getStringExtra("destination-path");
                if (destinationPath != null) {
                    result = new AudioFile(destinationPath);
                }
                String action = intent.getAction();
                // Any other action does nothing, even when the paths match.
                if (action.equals("current-file-deleted") || action.equals("current-file-relocated")) {
                    this.service.engine.storage.close();
                    if (this.service.engine.isStarted()) {
                        this.service.engine.pause();
                    }
                    // Closing comes first, then the pause, then the read seek, and only then is
                    // the selection cleared.
                    this.service.engine.process.readSeek(AudioProcess.WHENCE_SET);
                    this.service.selectFile(null);
                } else if (action.equals("current-file-renamed")) {
                    this.service.engine.storage.rename(result);
                    this.service.selectFile(result);
                }
            }
        }
    }
}
