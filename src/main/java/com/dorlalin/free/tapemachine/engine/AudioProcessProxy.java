/*
 * Client side of the binder interface. Each method writes the interface token and its arguments
 * into a pooled Parcel, sends a numbered transaction to the remote binder, rethrows any exception
 * the other side reported, and recycles both parcels. Transaction codes and write order must match
 * the stub's onTransact, because the stub reads fields by position.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class AudioProcessProxy implements AudioProcessInterface {
    /**
     * Binder of the other process; every call goes through it, and asBinder hands it back to
     * callers.
     */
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
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            // The token lets the stub's enforceInterface reject a parcel meant for another
            // interface; every method writes this same string first.
            _data.writeInterfaceToken("com.dorlalin.free.tapemachine.engine.IAudioProcess");
            _data.writeInt(newState);
            // Code 1 maps to setState in the stub's switch. Flags 0 make this a blocking call that
            // waits for the reply.
            remote.transact(1, _data, _reply, 0);
            // Rethrows an exception the stub recorded in the reply; on success the stub writes a
            // no-exception header and nothing is thrown.
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final long prepareRecord(boolean preload) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.free.tapemachine.engine.IAudioProcess");
            // Booleans travel as an int of 1 or 0; the stub treats any nonzero value as true.
            _data.writeInt(((preload) ? 1 : 0));
            remote.transact(2, _data, _reply, 0);
            _reply.readException();
            // The result is read only after the exception header, matching the stub writing
            // writeNoException before the long.
            return _reply.readLong();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void setInputGain(float gain) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.free.tapemachine.engine.IAudioProcess");
            _data.writeFloat(gain);
            remote.transact(3, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void setAutoGain(boolean enabled) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.free.tapemachine.engine.IAudioProcess");
            _data.writeInt(((enabled) ? 1 : 0));
            remote.transact(4, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void setSpeed(float speed) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.free.tapemachine.engine.IAudioProcess");
            _data.writeFloat(speed);
            remote.transact(5, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void setSoftLimit(int seconds) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.free.tapemachine.engine.IAudioProcess");
            _data.writeInt(seconds);
            remote.transact(6, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void setDumpFile(AudioFile file, int formatFlag, int quality) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.free.tapemachine.engine.IAudioProcess");
            // A leading 1 or 0 tells the stub whether a parcelable body follows, so a null file
            // sends no body.
            if ((file != null)) {
                _data.writeInt(1);
                file.writeToParcel(_data, 0);
            } else {
                _data.writeInt(0);
            }
            // The format flag and quality follow the file, matching the stub's read order.
            _data.writeInt(formatFlag);
            _data.writeInt(quality);
            remote.transact(7, _data, _reply, 0);
            _reply.readException();
        } finally {
            // Recycling in finally returns both parcels to the pool even when transact or
            // readException throws.
            _reply.recycle();
            _data.recycle();
        }
    }

}
