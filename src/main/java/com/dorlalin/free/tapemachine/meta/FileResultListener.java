package com.dorlalin.free.tapemachine.meta;

import android.content.Intent;

/**
 * FileOperationListener calls reportProgress with its transfer mode as the request code.
 */
public interface FileResultListener {
    public boolean reportProgress(int requestCode, int percent);
    public void onIntentResult(int requestCode, Intent data);
}
