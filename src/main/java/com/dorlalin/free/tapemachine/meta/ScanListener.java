/*
 * Receives scan progress through CancellationCheck, plus file results with an error code.
 */
package com.dorlalin.free.tapemachine.meta;

import java.io.File;

public interface ScanListener extends CancellationCheck {
    public void onFileResult(File file, int errorCode);
}
