/*
 * Applies one file event to the service. It updates the selected file, the media store entry and,
 * when one can be ensured, the file store's records. File store work is grouped into one
 * transaction, committed after the event's branch finishes or rolled back when a FileStoreError
 * escapes it. Paths arrive as strings and become File objects first; the position is in chunks and
 * is converted to seconds with the sample rate.
 */
package com.dorlalin.free.tapemachine.engine;

import com.dorlalin.free.tapemachine.common.FileUtil;
import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.meta.FileProperties;
import com.dorlalin.free.tapemachine.meta.FileStore;
import com.dorlalin.free.tapemachine.meta.FileStoreError;

import java.io.File;

final class FileEventDispatcher implements Runnable {
    /**
     * otherPath is the destination for move and convert events; either path may be null.
     */
    final String path, otherPath;
    final int eventType, sampleRate;
    final long position;
    final AudioService service;

    FileEventDispatcher(AudioService service, String path, String otherPath, int eventType, long position, int sampleRate) {
        this.service = service;
        this.path = path;
        this.otherPath = otherPath;
        this.eventType = eventType;
        this.position = position;
        this.sampleRate = sampleRate;
    }

    public final void run() {
        File file = null, otherFile = null;
        if (path != null) {
            file = new File(path);
        }
        if (otherPath != null) {
            otherFile = new File(otherPath);
        }

        // Records whether beginTransaction succeeded, so commit and rollback run only on a
        // transaction that was opened. Without one, the file store calls below still run, just
        // outside a transaction.
        boolean transaction = false;
        if (service.ensureFileStore()) {
            try {
                this.service.fileStore.beginTransaction();
                transaction = true;
            } catch (FileStoreError e) {
                Log.debug(AudioService.TAG, "Failed to start transaction for dispatching file event to filestore");
            }
        }
        try {
            if (eventType == FileUtil.EVENT_OPENED) {
                // a file was opened
                this.service.selectFile(file);
                if (this.service.ensureFileStore()) {
                    this.service.fileStore.openFile(file);
                    int fileId = this.service.fileStore.getFileId(file);
                    // Only a positive id becomes current; a non-positive id leaves the current id
                    // as it was.
                    if (fileId > 0) {
                        this.service.fileStore.setCurrentFileId(fileId);
                    }
                }
            } else if (eventType == FileUtil.EVENT_CLOSING) {
                // a file is closing, note its position
                if (this.position >= 0 && this.sampleRate > 0) {
                    if (this.service.ensureFileStore()) {
                        FileProperties meta = this.service.fileStore.getProperties(file);
                        if (meta != null) {
                            meta.setPosition(AudioEngine.chunksToSeconds(sampleRate, this.position));
                        }
                    }
                }
            } else if (eventType == FileUtil.EVENT_CLOSED || eventType == FileUtil.EVENT_CLOSED_EMPTY) {
                // if a new/empty untitled file was closed, attempt to delete
                // it
                boolean deleted = false;
                if (eventType == FileUtil.EVENT_CLOSED_EMPTY) {
                    Log.debug(AudioService.TAG, "Empty file closed: " + file);
                    // Only an empty file with a timestamp name is deleted; an empty file with any
                    // other name is kept.
                    if (new AudioFile(file).hasTimestampName()) {
                        Log.debug(AudioService.TAG, "Deleting untitled empty file: " + file);
                        deleted = file.delete();
                        if (deleted) {
                            // the file was actually deleted
                            this.service.mediaStoreUpdater.deleteFromMediaStore(file);
                            if(this.service.ensureFileStore()) {
                            	this.service.fileStore.refreshFile(file);
                            }
                        } else {
                            // the file remains
                            Log.debug(AudioService.TAG, "Failed to delete empty file: "
                                    + file);
                        }
                    } else {
                        Log.debug(AudioService.TAG, "Not deleting empty file, it isn't untitled: " + file);
                    }
                }

                // keep the closed file selected unless it was deleted,
                // otherwise clear the selection
                if (deleted == false && this.service.keepFileOpen) {
                    this.service.selectFile(file);
                } else {
                    this.service.selectFile(null);
                    if(this.service.ensureFileStore()) {
                    	this.service.fileStore.setCurrentFileId(0);
                    }
                }

                // Runs for both closed event types, after the selection has been settled.
                AudioService.clearIgnoreStorageEvents(this.service);
            } else if (eventType == FileUtil.EVENT_MODIFIED) {
                // re-scan file
                this.service.mediaStoreUpdater.scanFile(file);
                if(this.service.ensureFileStore()) {
                	this.service.fileStore.refreshFile(file);
                }
            } else if (eventType == FileUtil.EVENT_MOVED) {
                // re-scan file
                this.service.mediaStoreUpdater.scanFile(otherFile);
                // The destination is scanned and the source's media store entry is dropped, so the
                // media store follows the new path.
                this.service.mediaStoreUpdater.deleteFromMediaStore(file);
                // A move made in the browser has already moved the record: only a source that
                // still has one is relinked.
                if(this.service.ensureFileStore() && this.service.fileStore.getFileId(file) > 0) {
                	this.service.fileStore.transferFile(file, otherFile, FileStore.TRANSFER_MOVE);
                }
            } else if (eventType == FileUtil.EVENT_CONVERTED) {
                // re-scan file    
                this.service.mediaStoreUpdater.scanFile(otherFile);
                if(this.service.ensureFileStore()) {
                	this.service.fileStore.transferFile(file, otherFile, FileStore.TRANSFER_RESCAN);
                }
            } else if (eventType == FileUtil.EVENT_DELETED) {
                this.service.mediaStoreUpdater.deleteFromMediaStore(file);
                if(this.service.ensureFileStore()) {
                	this.service.fileStore.refreshFile(file);
                }
            }
            // Reached only if no FileStoreError was thrown by the branch above.
            if (transaction) {
                this.service.fileStore.commitTransaction();
            }
        } catch (FileStoreError e) {
            // The error is logged and not rethrown, so the runnable ends normally.
            Log.warning(AudioService.TAG, "Failed to dispatch file event to file store", e);
            if (transaction) {
                this.service.fileStore.rollbackTransaction();
            }
        }
    }
}
