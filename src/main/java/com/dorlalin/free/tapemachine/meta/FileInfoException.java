/*
 * Checked exception whose message names the file id that could not be described.
 */
package com.dorlalin.free.tapemachine.meta;

final class FileInfoException extends Exception {
    public FileInfoException(int entryId) {
        super("Can't retrieve information about file id: " + entryId);
    }

}
