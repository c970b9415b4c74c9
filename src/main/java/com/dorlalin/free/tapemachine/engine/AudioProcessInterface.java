package com.dorlalin.free.tapemachine.engine;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface; each method maps to one transaction code shared by AudioProcessStub and
 * AudioProcessProxy.
 */
public interface AudioProcessInterface extends IInterface {
    void openFile(AudioFile file, int inputChannels, int outputChannels) throws RemoteException;
    void setVolume(float volume) throws RemoteException;
    void setMuted(boolean muted) throws RemoteException;
    void setPlaybackSpeed(float speed) throws RemoteException;
    long getPosition(boolean withLatency) throws RemoteException;
    void setState(int newState) throws RemoteException;
    void seekTo(int where) throws RemoteException;
}
