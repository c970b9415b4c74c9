/*
 * Every call can throw RemoteException, so callers must expect the service to be gone between two
 * calls. The trailing numbers have to stay aligned with the stub and the proxy, or calls reach the
 * wrong method.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the service's AudioStorage; the comments give the transaction codes of
 * AudioStorageStub and AudioStorageProxy.
 */
public interface AudioFileSession extends IInterface {
    int openFile(AudioFile file, int format, int quality, int flags) throws RemoteException; // 1
    void commit() throws RemoteException; // 2
    void rename(AudioFile file) throws RemoteException; // 3
    AudioFile getFile() throws RemoteException; // 4
    boolean hasFile() throws RemoteException; // 5
    AudioFormat getFormat() throws RemoteException; // 6
    void setReadBufferSize(int nChunks) throws RemoteException; // 7
    int getChannelsNum() throws RemoteException; // 8
    int getReadBufferSize() throws RemoteException; // 9
    int getFileSamplerate() throws RemoteException; // 10
    String getVersionInfo() throws RemoteException; // 11
    void close() throws RemoteException; // 12
}
