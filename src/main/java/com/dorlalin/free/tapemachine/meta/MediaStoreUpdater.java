/*
 * Keeps the system media store in step with file changes: scan requests go through a lazily opened
 * MediaScannerConnection, and deletions go straight through the ContentResolver. Connecting is
 * asynchronous, so scanFile queues MediaActions (up to 512) until the connection reports
 * connected. The connected callback does nothing, so the queue is flushed only on the next
 * scanFile or an explicit flushPending call. disconnect drops both the queue and the connection,
 * so the next request opens a fresh one.
 */
package com.dorlalin.free.tapemachine.meta;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.dorlalin.free.tapemachine.common.Log;

import java.io.File;
import java.util.ArrayList;

public class MediaStoreUpdater implements MediaScannerConnection.MediaScannerConnectionClient {
    private final static String TAG = MediaStoreUpdater.class.getSimpleName();

    private ArrayList      pendingActions = new ArrayList();
    private Context        context;
    private Uri            contentUri;
    private MediaScannerConnection connection;
    private ContentResolver resolver;
    /**
     * Shared one-element argument array, overwritten with the path on each delete.
     */
    private static final String[] deleteArgs = new String[1];

    public MediaStoreUpdater(Context context_) {
        context = context_;
    }

    public final void ensureConnected() {
        getConnection();
    }

    /**
     * Creates and connects on first use, but returns null until the service is actually connected,
     * so the first calls after creation usually get null.
     */
    private MediaScannerConnection getConnection() {
        if (connection == null) {
            connection = new MediaScannerConnection(context, this);
            connection.connect();
        }
    
        return (connection.isConnected())
            ? connection
            : null;
    }

    @Override
    public void onMediaScannerConnected() {

    }
    
    @Override
    public void onScanCompleted(String path, Uri uri) {
        
    }


    /**
     * When connected, older queued actions run before this one. Otherwise the action is queued,
     * and once 512 entries are waiting it is only logged and dropped.
     */
    public final void scanFile(File file) {
        MediaScannerConnection scanner = getConnection();
        MediaAction action = new MediaAction(file);
   
        if (scanner != null) {
            flushPending();
            performAction(action);
        } else if (pendingActions.size() < 512) {
            pendingActions.add(action);
        } else {
            Log.debug(TAG, "Action queue overrun");
        }
    }

    // Deletes a file's entry from the system media store
    public final void deleteFromMediaStore(File file) {
        if (resolver == null) {
            resolver = context.getContentResolver();
        }
        
        String path = file.getAbsolutePath();
        // Chooses the audio content URI for the storage volume that holds this path.
        contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        deleteArgs[0] = path;

        Log.debug(TAG, "Deleting from system media store: " + path);

        // Removes every audio row whose _data column equals the absolute path. A provider that
        // refuses (a volume it doesn't know) must not abort the caller's file store transaction.
        try {
            resolver.delete(contentUri, "_data = ?", deleteArgs);
        } catch (SecurityException e) {
            Log.debugWithThrowable(TAG, "System media store refused the delete", e);
        }
    }


    // Flushes outstanding actions
    // Returns true if actions were flushed, false if the scanner is not yet connected
    public final boolean flushPending() {
        MediaScannerConnection scanner = this.connection;
    
        if (scanner == null || !scanner.isConnected()) {
            return false;
        }

        int scanCount = pendingActions.size();
        // Removes from the end of the list, so queued actions run newest first.
        while (scanCount > 0) {
            MediaAction action = (MediaAction) pendingActions.remove(--scanCount);
            performAction(action);
        }
    
        return true;
    }

    // Drops pending actions and disconnects from the media scanner
    public final void disconnect() {
        pendingActions.clear();

        resolver = null;

        if (connection != null) {
            if (connection.isConnected()) {
                connection.disconnect();
            }

            // Cleared so that getConnection builds a new connection next time instead of reusing
            // this one.
            connection = null;
        }

    }

    private void performAction(MediaAction action) {
        File file = action.file;

        if (file != null) {
            String path = file.getAbsolutePath();

            switch (action.type) {
            case 1: // scan file
                {
                    Log.debug(TAG, "Requesting system media scan: " + path);
                    // Uses the connection field directly; callers reach here only after seeing it
                    // connected. A null MIME type lets the scanner decide the type from the file.
                    connection.scanFile(path, null);
                }
                break;
            }

        }

    }

}
