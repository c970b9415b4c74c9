package com.dorlalin.free.tapemachine.engine;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callbacks of the audio service to its clients.
 */
public interface AudioServiceListener extends IInterface {
    /** Engine failed and was dropped. */
    void onError(AudioEngineError error) throws RemoteException;

    /** Engine error; the engine is kept. */
    void onSaveableError(AudioEngineError error) throws RemoteException;

    /** Service status: 0 idle, 2 opening input, 1000 verifying licence. */
    void onStateChanged(int state) throws RemoteException;

    /** Engine up at sampleRate; started is true when it was just started. */
    void onEngineReady(int sampleRate, boolean started) throws RemoteException;

    /** Folder scan progress: -1, percent, 1000 done, -1000 cancelled. */
    void onScanProgress(int progress) throws RemoteException;

    /** Scan result code for one folder. */
    void onFileScanned(String path, int code) throws RemoteException;

    /** Returns true when the listener handles the storage error itself. */
    boolean onStorageError(int error) throws RemoteException;

    /** Returns true when the listener handles the process warning itself. */
    boolean onWarning(int warning) throws RemoteException;

    /** The current file changed; null when there is none. */
    void onFileChanged(String path) throws RemoteException;
}
