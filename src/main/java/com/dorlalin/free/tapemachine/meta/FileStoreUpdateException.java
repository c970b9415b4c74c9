package com.dorlalin.free.tapemachine.meta;

import com.dorlalin.free.tapemachine.common.FileErrorException;

/**
 * Wraps a FileStoreError, keeping it for getStoreError and its message in this one's.
 */
final class FileStoreUpdateException extends FileErrorException {
    private FileStoreError cause;

    public FileStoreUpdateException(FileStoreError exception) {
        super("FileStore error during file operation: " + exception.getMessage());
        cause = exception;
    }

    final FileStoreError getStoreError() {
        return cause;
    }

}
