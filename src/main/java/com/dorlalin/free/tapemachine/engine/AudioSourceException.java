/*
 * Checked exception carrying a message when a named audio source can't be looked up.
 */
package com.dorlalin.free.tapemachine.engine;

public final class AudioSourceException extends Exception {
    public AudioSourceException(String detailMessage) {
        super(detailMessage);
    }
}
