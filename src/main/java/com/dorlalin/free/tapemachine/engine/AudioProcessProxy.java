package com.dorlalin.free.tapemachine.engine;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side: each call writes the token and arguments in the order the stub reads them, then
 * transacts with the matching code and flags 0.
 */
final class AudioProcessProxy implements AudioProcessInterface {
    private IBinder  remote;

    AudioProcessProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    @Override
    public final void setState(int newState) throws RemoteException {
        // Pooled parcels are recycled in finally, even when transact or readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.free.tapemachine.engine.IAudioProcess");
            _data.writeInt(newState);
            remote.transact(1, _data, _reply, 0);
            // Rethrows any exception the remote side wrote into the reply.
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final long getPosition(boolean withLatency) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.free.tapemachine.engine.IAudioProcess");
            _data.writeInt(((withLatency) ? 1 : 0));
            remote.transact(2, _data, _reply, 0);
            _reply.readException();
            // The result follows the exception header, so it is read only after readException.
            return _reply.readLong();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void setPlaybackSpeed(float speed) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.free.tapemachine.engine.IAudioProcess");
            _data.writeFloat(speed);
            remote.transact(3, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void setMuted(boolean muted) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.free.tapemachine.engine.IAudioProcess");
            _data.writeInt(((muted) ? 1 : 0));
            remote.transact(4, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void setVolume(float volume) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.free.tapemachine.engine.IAudioProcess");
            _data.writeFloat(volume);
            remote.transact(5, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void seekTo(int where) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.free.tapemachine.engine.IAudioProcess");
            _data.writeInt(where);
            remote.transact(6, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void openFile(AudioFile file, int inputChannels, int outputChannels) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.free.tapemachine.engine.IAudioProcess");
            // A 0 or 1 flag comes first so the stub can tell a null file from a parcelled one.
            if ((file != null)) {
                _data.writeInt(1);
                file.writeToParcel(_data, 0);
            } else {
                _data.writeInt(0);
            }
            // Channel counts follow the file, matching the stub's read order.
            _data.writeInt(inputChannels);
            _data.writeInt(outputChannels);
            remote.transact(7, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

}
