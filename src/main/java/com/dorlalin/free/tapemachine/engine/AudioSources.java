/*
 * Looks up MediaRecorder audio source constants by field name through reflection, so a name the
 * running platform lacks becomes an AudioSourceException. The support checks, source selection and
 * the supported-source log all go through getAudioSource.
 */
package com.dorlalin.free.tapemachine.engine;

import android.media.AudioManager;
import android.media.MediaRecorder;

import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.Log;

import java.util.ArrayList;

/**
 * Convenience methods for working with audio sources which may or may not
 * be present on a particular device. Audio sources are referenced by name
 * using reflection.
 */
public class AudioSources {
    /**
     * Names probed by getSupportedSources; their order is also the order of the logged list.
     */
    private static final String[] SOURCE_NAMES = new String[] {
        "DEFAULT",
        "MIC",
        "CAMCORDER",
        "VOICE_RECOGNITION",
        "VOICE_CALL",
        "VOICE_DOWNLINK",
        "VOICE_UPLINK"
    };

    private static int getAudioSource(String name) throws AudioSourceException {
        try {
            // getInt(null) reads the static field. Any reflection failure, such as a missing
            // field, is wrapped with the name and the cause's message.
            return MediaRecorder.AudioSource.class.getField(name).getInt(null);
        } catch (Exception e) {
            throw new AudioSourceException(
                "Couldn't find audiosource " + name + ": " + e.getMessage()
            );
        }
    }

    public static boolean isCamcorderSupported() {
        try {
            AudioSources.getAudioSource("CAMCORDER");
            return true;
        } catch (AudioSourceException e) {
            return false;
        }
    }

    /**
     * Checks only that AudioManager declares a public startBluetoothSco method.
     */
    public static boolean isBluetoothScoSupported() {
        try {
            AudioManager.class.getMethod("startBluetoothSco");
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static boolean isVoiceRecognitionSupported() {
        try {
            AudioSources.getAudioSource("VOICE_RECOGNITION");
            return true;
        } catch (AudioSourceException e) {
            return false;
        }
    }

    /**
     * Tries CAMCORDER when the desired source is 2, then VOICE_RECOGNITION when preferred and the
     * desired source isn't 3, then MIC, returning the first constant found. It returns 0 if none
     * resolve. Example: desired 3 with the preference on skips voice recognition and returns MIC's
     * value. Example: desired 2 without CAMCORDER and with the preference on returns
     * VOICE_RECOGNITION's value.
     */
    public static int selectAudioSource(int desiredSource, boolean preferVoiceRecognition) {
        // special case for camcorder
        if (desiredSource == 2) {
            try {
                return AudioSources.getAudioSource("CAMCORDER");
            } catch (AudioSourceException e) {
                // falls through to below on older systems
            }
        }
        // use voice recognition mode if preferred, except for source 3
        if (preferVoiceRecognition && desiredSource != 3) {
            try {
                return AudioSources.getAudioSource("VOICE_RECOGNITION");
            } catch (AudioSourceException e) {
                // falls through to below on older systems
            }
        }
        // use the microphone as a last resort
        try {
            return AudioSources.getAudioSource("MIC");
        } catch (AudioSourceException e) {
        }
        // give up and error sooner or later
        return 0;
    }

    /**
     * True whenever voice recognition is unsupported; when it is supported, true only if
     * Config.isTransformerTf101() is true.
     */
    public static boolean isVoiceRecognitionAllowed() {
        if (AudioSources.isVoiceRecognitionSupported()) {
            if(Config.isTransformerTf101()) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private static String[] getSupportedSources() {
        ArrayList<String> sources = new ArrayList<String>();
        for (int i = 0; i < AudioSources.SOURCE_NAMES.length; ++i) {
            try {
                AudioSources.getAudioSource(AudioSources.SOURCE_NAMES[i]);
                sources.add(AudioSources.SOURCE_NAMES[i]);
            } catch (AudioSourceException e) {
                // not supported
            }
        }
        // Copies into an array of exactly the list's size; if no names resolve, the result has
        // length zero.
        String[] array = new String[sources.size()];
        sources.toArray(array);
        return array;
    }

    public static void logSupportedSources() {
        String[] sources = AudioSources.getSupportedSources();
        // Builds "NAME(value)" entries joined by ", ". Each value is looked up again, and a failed
        // lookup prints ERR in place of the value.
        String message = "";
        for (int j = 0; j < sources.length; ++j) {
            if (j > 0) {
                message += ", ";
            }
            message += sources[j];
            try {
                message += "(" + AudioSources.getAudioSource(sources[j]) + ")";
            } catch (AudioSourceException e) {
                message += "(ERR)";
            }
        }
        Log.debug(AudioSources.class.getSimpleName(), "Supported: " + message);
    }
}
