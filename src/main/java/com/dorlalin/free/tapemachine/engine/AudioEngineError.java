/*
 * Parcelable error report built on the engine side from an exception or a code, and rebuilt on the
 * client from a Parcel. writeToParcel writes the code, the message and the library name in that
 * order, and the Parcel constructor reads them in the same order; changing one side alone breaks
 * the other.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Engine error sent to the clients. Codes: 1 library load (libraryName), 2 storage, 3 internal
 * (message), 4 input stream, 5 output stream, 6 engine locked, 7 licence refused, 8 licence
 * application error.
 */
public final class AudioEngineError implements Parcelable {
    /**
     * Raw Creator type; per the Parcelable contract this is the object the receiving side uses to
     * rebuild instances.
     */
    public static final Parcelable.Creator CREATOR = new AudioEngineErrorCreator();

    public int errorCode;
    public String libraryName;
    public String message;

    public AudioEngineError(int errorCode) {
        this.errorCode = errorCode;
    }

    public AudioEngineError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public AudioEngineError(AudioEngine.ProxyLockError e) {
        this(6, e.getMessage());
    }

    public AudioEngineError(AudioEngineException e) {
        // The checks run in order and the first match wins; any other AudioEngineException subtype
        // becomes 3.
        this(e instanceof LibraryLoadException ? 1 : e instanceof AudioEngineInitException ? 2
                : e instanceof InputStreamException ? 4 : e instanceof OutputStreamException ? 5 : 3,
                e.getMessage());
        if (e instanceof LibraryLoadException) {
            // Only library load errors fill libraryName; for every other code it stays null.
            libraryName = ((LibraryLoadException) e).libraryName;
        }
    }

    AudioEngineError(Parcel in) {
        this(in.readInt(), in.readString());
        libraryName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        dest.writeString(message);
        dest.writeString(libraryName);
    }
}
