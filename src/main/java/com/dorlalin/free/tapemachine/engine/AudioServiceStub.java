/*
 * Registers the service object with its own Binder under DESCRIPTOR, so asInterface can find it in
 * this process.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.Binder;
import android.os.IBinder;

/**
 * Binder base of the audio service. The service runs in the client's process, so asInterface
 * returns the local object itself.
 */
public abstract class AudioServiceStub extends Binder implements IAudioService {
    static final String DESCRIPTOR = "com.dorlalin.free.tapemachine.engine.IAudioService";

    public AudioServiceStub() {
        attachInterface(this, DESCRIPTOR);
    }

    public static IAudioService asInterface(IBinder obj) {
        // queryLocalInterface gives null for a binder from another process. Such a binder yields
        // null here rather than a proxy.
        return obj == null ? null : (IAudioService) obj.queryLocalInterface(DESCRIPTOR);
    }

    public IBinder asBinder() {
        return this;
    }
}
