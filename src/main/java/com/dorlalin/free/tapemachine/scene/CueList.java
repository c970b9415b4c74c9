/*
 * Java wrapper around a native cue list addressed by a long pointer. The constructor creates it,
 * each method forwards the pointer along with its arguments, and release frees it. Positions are
 * long offsets, and next and previous return whatever the native side finds relative to the given
 * offset.
 */
package com.dorlalin.free.tapemachine.scene;

import com.dorlalin.free.tapemachine.common.NativeLibraryLoader;

import java.io.File;

public class CueList {

    private long    pointer;

    static {
        // Loads the native library before any native method of this class can run.
        NativeLibraryLoader.loadNative();
    }

    public CueList() {
        pointer = nativeCreate();
    }

    /**
     * After release the pointer is 0, so any further call, including a second release, throws
     * NullPointerException from getPointer.
     */
    public final void release() {
        nativeRelease(getPointer());
        pointer = 0;
    }


    public final void add(long offset) {
        nativeAdd(getPointer(), offset);
    }

    public final void remove(long offset) {
        nativeRemove(getPointer(), offset);
    }

    public final void clear() {
        nativeClear(getPointer());
    }

    public final void shift(long offset, long byOffset) {
        nativeShift(getPointer(), offset, byOffset);
    }

    public final long next(long offset) {
        return nativeNext(getPointer(), offset);
    }

    public final long previous(long offset) {
        return nativePrevious(getPointer(), offset);
    }

    public final void load(String path, int type) {
        nativeLoad(getPointer(), path, type);
    }

    /**
     * File overloads pass the absolute path; the type argument goes to native code unchanged.
     */
    public final void load(File file, int type) {
        load(file.getAbsolutePath(), type);
    }

    public final void save(String path, int type) {
        nativeSave(getPointer(), path, type);
    }

    public final void save(File file, int type) {
        save(file.getAbsolutePath(), type);
    }

    /**
     * Public so that WaveScene.setCueList can hand this list's pointer to the native scene.
     */
    public final long getPointer() {
        if (pointer == 0) throw new NullPointerException("Native pointer is null");
        return pointer;
    }


    private static native long   nativeCreate();
    private static native void   nativeRelease(long ptr);
    private static native void   nativeAdd(long ptr, long offset);
    private static native void   nativeRemove(long ptr, long offset);
    private static native long   nativeNext(long ptr, long offset);
    private static native long   nativePrevious(long ptr, long offset);
    private static native long[] nativeList(long ptr);
    private static native void   nativeClear(long ptr);
    private static native void   nativeShift(long ptr, long offset, long byOffset);
    private static native void   nativeLoad(long ptr, String cueFilePath, int type);
    private static native void   nativeSave(long ptr, String cueFilePath, int type);
}
