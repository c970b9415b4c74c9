package com.dorlalin.free.tapemachine.meta;

import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.Log;

import java.io.File;

// Internal thread that performs the scan work
final class ScanThread extends Thread implements CancellationCheck {
    final FolderScanner owner;

    /**
     * Outside every reported value, so the first report, -1, is always sent.
     */
    private int lastProgress = -100;
    private File folder;
    private boolean cancelled;

    public ScanThread(FolderScanner scanner_, File folder_) {
        super();
        owner = scanner_;
        folder = folder_;
    }

    // Called by the FileStore scan
    @Override
    public final boolean onProgress(int percent) {
        // Synchronized with cancel, so a flag set on another thread is seen here.
        synchronized (this) {
            if (cancelled) {
                return false;
            }
        }

        reportProgress(percent);
        return true;
    }

    private void reportProgress(int percent) {
        // Repeated values are not resent, keeping the handler queue short.
        if (percent != lastProgress) {
            owner.handler.sendMessage(
                    owner.handler.obtainMessage(1, percent, 0));
            lastProgress = percent;
        }
    }

    @Override
    public final void run() {
        FileStore store = null;

        try {
            store = new FileStore(Config.metadataDir);
            // -1 goes out before the scan; afterwards 1000 if scanFolder returned true, otherwise
            // -1000.
            reportProgress(-1);
            store.beginTransaction();
            boolean done = store.scanFolder(folder, this);
            store.commitTransaction();
            if (done) {
                reportProgress(1000);
            } else {
                reportProgress(-1000);
            }
        } catch (FileStoreError fse) {
            Log.debugWithThrowable(FolderScanner.TAG, "Got FileStore error while scanning: ", fse);
            owner.handler.sendMessage(owner.handler.obtainMessage(2, fse.getCode(), 0, folder));
            // store stays null if its constructor throws, so neither rollbackTransaction() nor close() is called.
            if (store != null) {
                store.rollbackTransaction();
            }
        }

        if (store != null) {
            // Runs after both success and a store error.
            store.close();
        }
    }

    // Called by FolderScanner to stop the scan
    public final synchronized void cancel() {
        cancelled = true;
    }

}
