/*
 * Declares the binder interface for driving an audio process across processes: output file, speed,
 * gain, record preparation, state and a limit in seconds. Every call can fail with
 * RemoteException.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.IInterface;
import android.os.RemoteException;

public interface AudioProcessInterface extends IInterface {
    void setDumpFile(AudioFile file, int formatFlag, int quality) throws RemoteException;
    void setSpeed(float speed) throws RemoteException;
    void setAutoGain(boolean enabled) throws RemoteException;
    void setInputGain(float gain) throws RemoteException;
    long prepareRecord(boolean preload) throws RemoteException;
    void setState(int newState) throws RemoteException;
    void setSoftLimit(int seconds) throws RemoteException;
}
