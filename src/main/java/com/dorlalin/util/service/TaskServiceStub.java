/*
 * Binder base for ITaskService, which TaskServiceBinder extends. onTransact reads each incoming
 * call from the Parcel and dispatches it to the matching method, and asInterface gives the client
 * either the local object or a proxy. Listener arguments arrive as binders and are wrapped through
 * TaskServiceListenerStub.asInterface, so the service can call back into the client's process. The
 * descriptor and the codes must agree with the calling proxy.
 */
package com.dorlalin.util.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class TaskServiceStub extends Binder implements ITaskService {

    public TaskServiceStub() {
        // This is the descriptor the client-side asInterface queries, which lets an in-process
        // client get this object directly.
        this.attachInterface(this, "com.dorlalin.util.service.ITaskService");
    }

    public static ITaskService asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface("com.dorlalin.util.service.ITaskService");
        if ((iin != null) && (iin instanceof ITaskService)) {
            return (ITaskService) iin;
        }
        return new TaskServiceProxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.dorlalin.util.service.ITaskService");
                return true;
            }

            case TRANSACTION_registerListener: {
                data.enforceInterface("com.dorlalin.util.service.ITaskService");
                // readStrongBinder yields the client's callback binder; a null binder becomes a
                // null listener.
                registerListener(TaskServiceListenerStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_unregisterListener: {
                data.enforceInterface("com.dorlalin.util.service.ITaskService");
                unregisterListener(TaskServiceListenerStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_startTask: {
                data.enforceInterface("com.dorlalin.util.service.ITaskService");
                Intent _arg0;
                // A nonzero flag means an Intent follows; zero passes null, which
                // StartTaskRunnable hands to the new worker unchanged.
                if (data.readInt() != 0) {
                    _arg0 = Intent.CREATOR.createFromParcel(data);
                    startTask(_arg0);
                    reply.writeNoException();
                } else {
                    _arg0 = null;
                    startTask(_arg0);
                    reply.writeNoException();
                }
                return true;
            }
            case TRANSACTION_stopTask: {
                data.enforceInterface("com.dorlalin.util.service.ITaskService");
                // Returns once the stop is posted; the worker may still be running.
                stopTask();
                reply.writeNoException();
                return true;
            }
        }
        return super.onTransact(code, data, reply, flags);
    }

    /**
     * Codes 0 to 3 above FIRST_CALL_TRANSACTION follow the interface's declaration order; a sender
     * using different numbers reaches the wrong method or Binder's default.
     */
    static final int TRANSACTION_registerListener = (IBinder.FIRST_CALL_TRANSACTION + 0);

    static final int TRANSACTION_unregisterListener = (IBinder.FIRST_CALL_TRANSACTION + 1);

    static final int TRANSACTION_startTask = (IBinder.FIRST_CALL_TRANSACTION + 2);

    static final int TRANSACTION_stopTask = (IBinder.FIRST_CALL_TRANSACTION + 3);

}
