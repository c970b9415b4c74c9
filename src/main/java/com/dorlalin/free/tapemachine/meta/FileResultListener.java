package com.dorlalin.free.tapemachine.meta;

import android.content.Intent;

/**
 * FileOperator2 calls canHandle with its transfer mode as the request code.
 */
public interface FileResultListener {
    public boolean canHandle(int requestCode, int percent);
    public void onIntentResult(int requestCode, Intent data);
}
