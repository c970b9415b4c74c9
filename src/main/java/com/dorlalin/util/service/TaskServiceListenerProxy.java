/*
 * Carries listener callbacks to another process over Binder. Each method writes its arguments into
 * a fresh Parcel and makes a blocking transact on the remote binder, because flags 0 is a two-way
 * call. It then rethrows any exception the other side wrote into the reply. Both parcels are
 * recycled in finally, so they are released even when transact or readException throws.
 */
package com.dorlalin.util.service;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service side of a listener in another process: writes the token and arguments in the order
 * TaskServiceListenerStub reads them, then transacts with the matching code and flags 0.
 */
final class TaskServiceListenerProxy implements ITaskServiceListener {
    /**
     * The listener's binder; asBinder returns this same object and every callback transacts on it.
     */
    private IBinder remote;

    TaskServiceListenerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    @Override
    public final void onProgress(int code, int progress) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.util.service.ITaskServiceListener");
            _data.writeInt(code);
            _data.writeInt(progress);
            remote.transact(TaskServiceListenerStub.TRANSACTION_onProgress, _data, _reply, 0);
            // Rethrows here an exception the listener side wrote into the reply, so a failing
            // callback surfaces in the caller.
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void onIntent(Intent intent) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.util.service.ITaskServiceListener");
            // A leading 1 or 0 tells the reader whether an Intent follows; a null intent crosses
            // as the 0 alone.
            if (intent != null) {
                _data.writeInt(1);
                intent.writeToParcel(_data, 0);
            } else {
                _data.writeInt(0);
            }
            remote.transact(TaskServiceListenerStub.TRANSACTION_onIntent, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }
}
