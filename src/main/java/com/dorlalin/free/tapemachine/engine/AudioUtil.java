/*
 * Declares static native conversions between decibels, linear gain and slider positions, with
 * range as the scale; the static block loads the native library before first use.
 */
package com.dorlalin.free.tapemachine.engine;

import com.dorlalin.free.tapemachine.common.NativeLibraryLoader;

public class AudioUtil {
    public static native float db2gain(float db);

    public static native float db2slide(float db, float range);

    public static native float slide2db(float pos, float range);

    public static native float gain2db(float gain);

    public static native float slide2gain(float s, float range);

    public static native float gain2slide(float gain, float range);

    static {
        NativeLibraryLoader.loadNative();
    }
}
