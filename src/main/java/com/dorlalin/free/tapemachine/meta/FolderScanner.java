package com.dorlalin.free.tapemachine.meta;

import android.os.Handler;

import com.dorlalin.free.tapemachine.common.Log;

import java.io.File;

// FolderScanner is a front-end for the ScanThread
public class FolderScanner {
    final static String TAG = FolderScanner.class.getSimpleName();    

    // Instance id
    private static Object lock = new Object();
    /**
     * Guarded by lock, so each scanner gets a distinct id, starting at 1.
     */
    private static int instanceCounter = 0;
    private int scannerId;

    // Handler for serializing events coming from the ScanThread
    Handler handler = new ScannerHandler(this);

    // Callback target for event handler
    ScanListener listener;

    // ScanThread instance
    private ScanThread scanThread;

    /**
     * Must be constructed on a thread with a Looper, since the handler field binds to it.
     */
    public FolderScanner(ScanListener listener_) {
        listener = listener_;
        synchronized (lock) {
            scannerId = ++instanceCounter;
        }
    }

    public final void startScan(File folder) {
        // At most one ScanThread runs per scanner, since the previous one is cancelled and joined
        // first.
        cancelScan();
        Log.debug(TAG, "Scanner with id " + scannerId + " starting for folder: " + folder);
        scanThread = new ScanThread(this, folder);
        scanThread.start();
    }

    // Cancels a running scan and waits for its thread to end
    public final void cancelScan() {
        Log.debug(TAG, "Canceling in scanner with id " + scannerId);
        if (scanThread != null) {
            scanThread.cancel();
            try {
                // Blocks the caller until the scan thread ends; an interrupt ends the wait, but
                // the reference is still dropped.
                scanThread.join();
            } catch (InterruptedException ie) {
                // Nevermind
            }
        }

        scanThread = null;
    }
}
