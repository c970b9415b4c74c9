package com.dorlalin.free.tapemachine.meta;

/**
 * Implemented by ScanThread; ScanListener extends it to receive scan progress.
 */
public interface CancellationCheck {
    // Reports progress; returns false when the work should stop
    public boolean onProgress(int progress);
}
