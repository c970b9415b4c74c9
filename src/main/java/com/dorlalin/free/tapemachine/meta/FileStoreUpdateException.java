/*
 * Turns a FileStoreError into a FileErrorException, so code that catches file errors also receives
 * store failures, while the original error stays reachable through getStoreError.
 */
package com.dorlalin.free.tapemachine.meta;

import com.dorlalin.free.tapemachine.common.FileErrorException;

/**
 * Wraps a FileStoreError, keeping it for getStoreError and its message in this one's.
 */
final class FileStoreUpdateException extends FileErrorException {
    private FileStoreError storeError;

    public FileStoreUpdateException(FileStoreError error) {
        super("FileStore error during file operation: " + error.getMessage());
        storeError = error;
    }

    final FileStoreError getStoreError() {
        return storeError;
    }

}
