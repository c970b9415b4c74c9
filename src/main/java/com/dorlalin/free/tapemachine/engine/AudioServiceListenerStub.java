/*
 * Registers this Binder as its own local listener interface under the descriptor string, so a
 * lookup in the same process gets this object, and asBinder returns itself.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.Binder;
import android.os.IBinder;

/**
 * Binder base of a client's AudioServiceListener, called in the same process.
 */
public abstract class AudioServiceListenerStub extends Binder implements AudioServiceListener {
    public AudioServiceListenerStub() {
        attachInterface(this, "com.dorlalin.free.tapemachine.engine.IAudioServiceListener");
    }

    public IBinder asBinder() {
        return this;
    }
}
