/*
 * Delivers ScanThread messages to the FolderScanner's listener on the thread that created the
 * scanner. Message what 1 passes arg1 as progress, and what 2 passes obj as the file and arg1 as
 * the error code. Messages are dropped while no listener is set.
 */
package com.dorlalin.free.tapemachine.meta;

import android.os.Handler;
import android.os.Message;

import java.io.File;

final class ScannerHandler extends Handler {
    final FolderScanner scanner;

    ScannerHandler(FolderScanner scanner_) {
        super();
        scanner = scanner_;
    }

    @Override
    public final void handleMessage(Message message) {
        if (scanner.listener == null) {
            return;
        }

        switch (message.what) {
        case 1: // progress
            scanner.listener.onProgress(message.arg1);
            break;

        case 2: // error
            scanner.listener.onFileResult((File) message.obj, message.arg1);
            break;
        }
    }
}
