/*
 * Binder base for ITaskServiceListener. onTransact unpacks incoming calls into onProgress and
 * onIntent, and asInterface returns either the local object or a proxy for a remote binder. The
 * descriptor string and the transaction numbers must match what the sending side writes; otherwise
 * enforceInterface rejects the call or its code falls through to Binder's default handling.
 */
package com.dorlalin.util.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class TaskServiceListenerStub extends Binder implements ITaskServiceListener {

    public TaskServiceListenerStub() {
        // Attaching under the descriptor lets queryLocalInterface return this object in the same
        // process, so local callers skip parceling.
        this.attachInterface(this, "com.dorlalin.util.service.ITaskServiceListener");
    }

    public static ITaskServiceListener asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        // A binder from another process has no local interface, so the null result leads to the
        // proxy below.
        IInterface iin = obj.queryLocalInterface("com.dorlalin.util.service.ITaskServiceListener");
        if (((iin != null) && (iin instanceof ITaskServiceListener))) {
            return (ITaskServiceListener) iin;
        }
        return new TaskServiceListenerProxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
            // Answers a peer asking which interface this binder implements.
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.dorlalin.util.service.ITaskServiceListener");
                return true;
            }
            case TRANSACTION_onProgress: {
                data.enforceInterface("com.dorlalin.util.service.ITaskServiceListener");
                int _arg0;
                // Arguments are read in the order they were written: code, then progress.
                _arg0 = data.readInt();
                int _arg1;
                _arg1 = data.readInt();
                onProgress(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_onIntent: {
                data.enforceInterface("com.dorlalin.util.service.ITaskServiceListener");
                Intent _arg0;
                // A leading int marks a nullable Parcelable: 0 means null, and anything else means
                // an Intent follows.
                if (0 != data.readInt()) {
                    _arg0 = Intent.CREATOR.createFromParcel(data);
                    onIntent(_arg0);
                    reply.writeNoException();
                } else {
                    _arg0 = null;
                    onIntent(_arg0);
                    reply.writeNoException();
                }
                return true;
            }

        }
        // Unknown codes go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }

    /**
     * Numbered from FIRST_CALL_TRANSACTION in declaration order; a sender that uses other numbers
     * reaches the wrong method or none.
     */
    static final int TRANSACTION_onProgress = (IBinder.FIRST_CALL_TRANSACTION + 0);

    static final int TRANSACTION_onIntent = (IBinder.FIRST_CALL_TRANSACTION + 1);
}
