/*
 * Each callback from a file operation run by FileOperator updates owner.store first, then notifies
 * the rest of the app and the system media store. A store failure ends the callback before those
 * later steps. Copies and moves run inside a store transaction that is rolled back on error.
 * Start, done and delete refresh one record without a transaction. Store errors leave as
 * FileStoreUpdateException, thrown through rethrow, because the overridden methods declare no
 * checked exceptions.
 */
package com.dorlalin.free.tapemachine.meta;

import android.content.Intent;

import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.common.ProgressListener;

import java.io.File;

/**
 * Relays transfer progress and file results into the file store, the current-file broadcasts and
 * the system media store.
 */
final class FileOperationListener extends ProgressListener {
    /**
     * Supplies listener, transferMode, store, mediaStore, currentFile and context to every
     * callback.
     */
    final FileOperator owner;

    FileOperationListener(FileOperator owner_) {
        super();
        owner = owner_;
    }

    @Override
    public final boolean onPercent(int percent) {
        // The transfer mode goes out as the request code, and the listener's answer is returned
        // unchanged.
        return owner.listener.reportProgress(owner.transferMode, percent);
    }

    @Override
    public final void onFileCopied(File source, File destination) {
        try {
            owner.store.beginTransaction();
            // Mode 0 copies: the destination gets a record of its own, carrying the source's
            // properties.
            owner.store.transferFile(source, destination, 0);
            owner.store.commitTransaction();
        } catch (FileStoreError fse) {
            // rollbackTransaction() runs only after a FileStoreError, before the error is rethrown.
            owner.store.rollbackTransaction();
            // The media scan below is skipped whenever the store update fails.
            throw rethrow(new FileStoreUpdateException(fse));
        }

        owner.mediaStore.scanFile(destination);
    }

    @Override
    public final void onFileMoved(File source, File destination, boolean renamed) {
        try {
            owner.store.beginTransaction();
            // TRANSFER_MOVE keeps the source's record id and properties under the new path, and
            // carries the records of a moved folder's entries with it.
            owner.store.transferFile(source, destination, FileStore.TRANSFER_MOVE);
            owner.store.commitTransaction();
        } catch (FileStoreError fse) {
            owner.store.rollbackTransaction();
            throw rethrow(new FileStoreUpdateException(fse));
        }

        // Broadcast the move if it affects the current file
        if (source.equals(owner.currentFile)) {
            // File.equals compares paths as written, so this fires only when the source path
            // matches currentFile exactly.
            Intent notification = new Intent(renamed
                    ? "current-file-renamed"
                    : "current-file-relocated");
            notification.putExtra("source-path", source.getAbsolutePath());
            notification.putExtra("destination-path", destination.getAbsolutePath());
            owner.context.sendBroadcast(notification);
        }

        // Update media store
        owner.mediaStore.scanFile(destination);
        // After a move the source path no longer holds the file, so its media store entry is
        // dropped once the destination is scanned.
        owner.mediaStore.deleteFromMediaStore(source);
    }

    @Override
    public final void onFileDeleted(File file) {
        try {
            // With the file gone from disk, refreshFile drops its record and every record under
            // it, then updates the parent folder's record.
            owner.store.refreshFile(file);
        } catch (FileStoreError fse) {
            // Only the delete path logs the store error before rethrowing.
            Log.debugWithThrowable(FileOperator.tag, "File store error", fse);
            throw rethrow(new FileStoreUpdateException(fse));
        }

        // Broadcast the deletion if it affects the current file
        if (file.equals(owner.currentFile)) {
            Intent notification = new Intent("current-file-deleted");
            notification.putExtra("source-path", file.getAbsolutePath());
            owner.context.sendBroadcast(notification);
        }

        // Update media store
        owner.mediaStore.deleteFromMediaStore(file);
    }

    @Override
    public final void onFileStart(File file) {
        try {
            // Records the file as it stands when the operation starts on it, outside any
            // transaction, unlike copy and move.
            owner.store.refreshFile(file);
        } catch (FileStoreError fse) {
            throw rethrow(new FileStoreUpdateException(fse));
        }
    }

    @Override
    public final void onFileDone(File file) {
        try {
            // Records the file again once the operation is done with it, so its stored size and
            // time match the finished file.
            owner.store.refreshFile(file);
        } catch (FileStoreError fse) {
            throw rethrow(new FileStoreUpdateException(fse));
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave methods that don't declare it; callers
        // write "throw rethrow(...)" so the compiler sees the branch end.
        throw (T) thrown;
    }
}
