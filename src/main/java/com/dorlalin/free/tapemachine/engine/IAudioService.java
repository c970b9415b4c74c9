/*
 * Binder interface that clients use to start and stop the engine, query its state, latency and
 * read position, reach the process and storage sessions, register listeners and set behaviour
 * flags. Every method declares RemoteException because calls may cross a process boundary.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.IInterface;
import android.os.RemoteException;

public interface IAudioService extends IInterface {
    /**
     * Parameters match the service's startEngine, where the flag bits select library loading,
     * restart, auto gain, forced license and Bluetooth SCO input.
     */
    void startEngine(int flags, int inputSource, int sampleRate, int bufferSize, int cycleSize)
            throws RemoteException;

    boolean isActive() throws RemoteException;

    void stop() throws RemoteException;

    boolean isStarted() throws RemoteException;

    int getMinLatency() throws RemoteException;

    int getSampleRate() throws RemoteException;

    void pause() throws RemoteException;

    int getClipboardLength() throws RemoteException;

    int getCycleSize() throws RemoteException;

    int getLatency() throws RemoteException;

    AudioProcessInterface getProcess() throws RemoteException;

    long getReadPosition() throws RemoteException;

    void setPauseOnInCall(boolean enabled) throws RemoteException;

    /**
     * Registered listeners receive the state, file, error, warning and scan callbacks the service
     * broadcasts.
     */
    void addListener(AudioServiceListener listener) throws RemoteException;

    void removeListener(AudioServiceListener listener) throws RemoteException;

    void setLogEnabled(boolean enabled) throws RemoteException;

    /**
     * Progress and per-file results arrive through the listeners' scan callbacks.
     */
    void scanFolder(String path) throws RemoteException;

    AudioFileSession getStorage() throws RemoteException;

    /**
     * Bit 1: pause on an incoming call and resume after it; bit 2: keep a closed file selected.
     */
    void setConfig(int flags) throws RemoteException;

}
