/*
 * Lets a client in another process drive a task service: register or remove a listener, start a
 * task from an Intent, and stop it. Every call shares the one remote binder and follows the same
 * steps. It obtains two parcels, writes the interface token and then the arguments, transacts with
 * flags 0 so the call blocks until the service returns, and reads the reply for an exception. Both
 * parcels are recycled in finally whatever happens.
 */
package com.dorlalin.util.service;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of ITaskService in another process: each call writes the token and arguments in
 * the order TaskServiceStub reads them, then transacts with the matching code and flags 0.
 */
final class TaskServiceProxy implements ITaskService {
    /**
     * The service's binder; each call transacts on it and asBinder returns it unchanged.
     */
    private IBinder remote;

    TaskServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    @Override
    public final void registerListener(ITaskServiceListener cb) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.util.service.ITaskService");
            // Only the listener's binder crosses the process boundary, not the listener object; a
            // null cb is written as a null binder.
            _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
            remote.transact(TaskServiceStub.TRANSACTION_registerListener, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void unregisterListener(ITaskServiceListener cb) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.util.service.ITaskService");
            // Written the same way as in registerListener, so both calls carry the listener in the
            // same form: its binder, or null.
            _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
            remote.transact(TaskServiceStub.TRANSACTION_unregisterListener, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void startTask(Intent intent) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.util.service.ITaskService");
            // 1 and the Intent, or 0 for null, as the stub reads it.
            if (intent != null) {
                _data.writeInt(1);
                intent.writeToParcel(_data, 0);
            } else {
                _data.writeInt(0);
            }
            // No value comes back, but the reply is still read so an exception thrown by the
            // service reaches this caller.
            remote.transact(TaskServiceStub.TRANSACTION_startTask, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public final void stopTask() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.dorlalin.util.service.ITaskService");
            // Nothing follows the token; the transaction code alone selects stopTask.
            remote.transact(TaskServiceStub.TRANSACTION_stopTask, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }
}
