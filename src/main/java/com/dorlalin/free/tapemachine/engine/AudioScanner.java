/*
 * Wraps a native scanner created for one file from flags, an spp value and a channel count. Only
 * creation, clearing and destruction are exposed here, and the raw handle is public through
 * getNativeHandle.
 */
package com.dorlalin.free.tapemachine.engine;

import com.dorlalin.free.tapemachine.common.NativeLibraryLoader;

import java.io.File;

public class AudioScanner {

  private long nativeHandle;
  private int flags;

  static {
    NativeLibraryLoader.loadNative();
    nativeInit();
  }

  public AudioScanner(File file, int flags, long spp, int channels) {
    // spp is passed to native creation as its length parameter.
    this.nativeHandle = nativeCreate(file.getAbsolutePath(), flags, spp, channels);
    this.flags = flags;
  }

  /**
   * Frees the native scanner. nativeHandle is not reset, so the object should not be used
   * afterwards.
   */
  public final void destroy() {
    nativeDestroy(nativeHandle);
  }

  public final long getNativeHandle() {
    return nativeHandle;
  }

  public final void clear() {
    nativeClear(nativeHandle);
  }

  private static native void nativeInit();

  private static native long nativeCreate(String path, int flags, long length, int channels);
  private static native void nativeDestroy(long native_object);

  private static native void nativeClear(long native_object);
  private static native int nativeNeedsSetup(long native_object);
  private static native void nativeGetPeaksRange(long native_object, long[] range);
  private static native void nativeAnalyze(long native_object, String path);

  /**
   * Has no Java initializer; nativeInit runs in the static block before this field can be read.
   */
  public static int READONLY;
}
