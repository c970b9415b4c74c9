/*
 * Server side of the binder interface. Subclasses implement the methods, and onTransact unpacks
 * each numbered transaction, checks the interface token, calls the matching method and writes the
 * reply. asInterface gives callers either this object directly, when it lives in their process, or
 * a proxy that parcels each call.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AudioProcessStub extends Binder implements AudioProcessInterface {
    public AudioProcessStub() {
        // Registering the local interface is what lets queryLocalInterface find this object for
        // callers in the same process.
        attachInterface(this, "com.dorlalin.free.tapemachine.engine.IAudioProcess");
    }

    /**
     * Returns null for a null binder, the local object when the binder is in this process, and
     * otherwise a new proxy.
     */
    public static AudioProcessInterface asInterface(IBinder obj) {
        if ((obj == null)) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface("com.dorlalin.free.tapemachine.engine.IAudioProcess");
        if ((iin != null) && (iin instanceof AudioProcessInterface)) {
            return ((AudioProcessInterface)iin);
        }
        return new AudioProcessProxy(obj);
    }

    public IBinder asBinder() {
        return this;
    }

    @Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes are 1 setState, 2 prepareRecord, 3 setInputGain, 4 setAutoGain, 5 setSpeed, 6
        // setSoftLimit, 7 setDumpFile; they must match the proxy.
        switch (code) {
            // Answers a descriptor query with the interface name, so the system can tell which
            // interface this binder implements.
            case INTERFACE_TRANSACTION : {
                reply.writeString("com.dorlalin.free.tapemachine.engine.IAudioProcess");
                return true;
            }
            case 7 : {
                // Reads the token the proxy wrote first; a mismatch makes the call fail before any
                // argument is read.
                data.enforceInterface("com.dorlalin.free.tapemachine.engine.IAudioProcess");
                AudioFile arg0 = null;
                // A leading int of 0 means a null file; otherwise the parcelable follows, then the
                // format flag and quality, in the order the proxy writes them.
                if ((0 != data.readInt())) {
                    arg0 = (AudioFile) AudioFile.CREATOR.createFromParcel(data);
                }
                int arg1 = data.readInt();
                int arg2 = data.readInt();
                this.setDumpFile(arg0, arg1, arg2);
                // The no-exception header must come before any result, because the proxy calls
                // readException before reading values.
                reply.writeNoException();
                return true;
            }
            case 5 : {
                data.enforceInterface("com.dorlalin.free.tapemachine.engine.IAudioProcess");
                float arg0 = data.readFloat();
                this.setSpeed(arg0);
                reply.writeNoException();
                return true;
            }
            case 4 : {
                data.enforceInterface("com.dorlalin.free.tapemachine.engine.IAudioProcess");
                boolean arg0;
                // Any nonzero int counts as true, mirroring the proxy's 1 or 0 encoding.
                arg0 = (0 != data.readInt());
                this.setAutoGain(arg0);
                reply.writeNoException();
                return true;
            }
            case 3 : {
                data.enforceInterface("com.dorlalin.free.tapemachine.engine.IAudioProcess");
                float arg0 = data.readFloat();
                this.setInputGain(arg0);
                reply.writeNoException();
                return true;
            }
            case 2 : {
                data.enforceInterface("com.dorlalin.free.tapemachine.engine.IAudioProcess");
                boolean arg0;
                arg0 = (0 != data.readInt());
                long result = this.prepareRecord(arg0);
                reply.writeNoException();
                // Written after the header, in the order the proxy reads it back.
                reply.writeLong(result);
                return true;
            }
            case 1 : {
                data.enforceInterface("com.dorlalin.free.tapemachine.engine.IAudioProcess");
                int arg0 = data.readInt();
                this.setState(arg0);
                reply.writeNoException();
                return true;
            }
            case 6 : {
                data.enforceInterface("com.dorlalin.free.tapemachine.engine.IAudioProcess");
                int arg0 = data.readInt();
                this.setSoftLimit(arg0);
                reply.writeNoException();
                return true;
            }
        }
        // Codes not handled above go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
