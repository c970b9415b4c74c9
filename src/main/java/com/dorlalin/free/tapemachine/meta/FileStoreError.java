/*
 * Checked store exception that carries a numeric code with its message; ScanThread passes that
 * code on to scan listeners.
 */
package com.dorlalin.free.tapemachine.meta;

public final class FileStoreError extends Exception {
    private int code;

    public FileStoreError(int code_, String message) {
        super(message);
        code = code_;
    }

    public final int getCode() {
        return code;
    }

}
