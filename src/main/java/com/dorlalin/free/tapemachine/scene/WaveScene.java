/*
 * Java handle to a native waveform scene drawn with OpenGL. The constructor creates the native
 * object, and every method forwards its pointer, so after release each call throws
 * NullPointerException. setup receives a GLTools for loading textures, and allocate sets the
 * drawing area. bind attaches the native handles of an audio engine, scanner and position tracker,
 * and setCueList attaches a CueList's pointer.
 */
package com.dorlalin.free.tapemachine.scene;

import com.dorlalin.free.tapemachine.common.NativeLibraryLoader;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;
import com.dorlalin.free.tapemachine.engine.AudioScanner;
import com.dorlalin.free.tapemachine.engine.PositionTracker;

public class WaveScene {

    /**
     * Java code never assigns these, so they stay 0 unless native code sets them. By name, the
     * POSITION_, ORIENTATION_ and THEME_ groups match the arguments of setLevelMeterPosition,
     * setOrientation and setColorTheme.
     */
    public static int POSITION_BOTTOM;
    public static int POSITION_TOP;
    public static int POSITION_TOP_LEFT;

    public static int ORIENTATION_HORIZONTAL;
    public static int ORIENTATION_VERTICAL;

    public static int  THEME_CYAN;
    public static int  THEME_GREY;
    public static int  THEME_GOLD;
    public static int  THEME_PINK;
    
    static {
        // The library must be loaded before nativeInit, which runs once when the class
        // initializes, ahead of any instance.
        NativeLibraryLoader.loadNative();
        nativeInit();
    }

    private long               pointer;
    /**
     * Holding these references while bound keeps the Java objects reachable for as long as the
     * native scene uses their handles.
     */
    private AudioEngineProxy   audioEngine;
    private AudioScanner       scanner;
    private PositionTracker    positionTracker;

    public WaveScene() {
        pointer = nativeCreate();
    }

    /**
     * A second release throws, because pointer is already 0.
     */
    public final void release() {
        nativeRelease(getPointer());
        pointer = 0;
    }

    

    public final void setup(GLTools tools, float chunkWidth) {
        nativeSetup(getPointer(), tools, chunkWidth);
    }

    /**
     * The drawing area always starts at origin 0,0; width and height are shorts, so callers must
     * narrow their sizes.
     */
    public final void allocate(short width, short height) {
        nativeAllocate(getPointer(), (short) 0, (short) 0, width, height);
    }

    public final void draw() {
        nativeDraw(getPointer());
    }


    public final void setBackgroundColor(int clearColor) {
        nativeSetBackgroundColor(getPointer(), clearColor);
    }

    public final void showFocus(boolean enabled) {
        nativeShowFocus(getPointer(), enabled);
    }

    public final void setOrientation(int orientation) {
        nativeSetOrientation(getPointer(), orientation);
    }

    public final void setLevelMeterPosition(int position) {
        nativeSetLevelMeterPosition(getPointer(), position);
    }

    /**
     * Stores the Java objects first, then hands their handles to the native scene. A null engine,
     * scanner or tracker throws NullPointerException after the fields are already set.
     */
    public final void bind(int channel, AudioEngineProxy engine, AudioScanner scanner_, PositionTracker pTracker) {
        audioEngine = engine;
        scanner = scanner_;
        positionTracker = pTracker;
        nativeBind(getPointer(), channel, engine.getNativeHandle(), scanner.getNativeHandle(), pTracker.getNativePointer());
    }

    /**
     * Detaches on the native side before dropping the Java references, so the objects stay
     * reachable until the native side lets go of them.
     */
    public final void unbind() {
        nativeUnbind(getPointer());

        audioEngine = null;
        scanner = null;
        positionTracker = null;
    }

    public final void setSelection(long start, long end) {
        nativeSetSelection(getPointer(), start, end);
    }


    public final long getChunksPerLine() {
        return nativeGetChunksPerLine(getPointer());
    }

    public final void setChunksPerLine(long chunksPerLine) {
        nativeSetChunksPerLine(getPointer(), chunksPerLine);
    }

    public final void setColorTheme(int theme) {
        nativeSetColorTheme(getPointer(), theme);
    }

    /**
     * Throws NullPointerException if the cue list has been released. Only the pointer is passed,
     * so this scene does not itself keep the CueList reachable.
     */
    public final void setCueList(CueList cueList) {
        nativeSetCueList(getPointer(), cueList.getPointer());
    }

    /**
     * A pointer of 0 marks a released scene.
     */
    private long getPointer() {
        if (pointer == 0) throw new NullPointerException("Native pointer is null");
        return pointer;
    }

    private static native void nativeInit();
    private static native long nativeCreate();
    private static native void nativeRelease(long ptr);


    private static native void nativeSetCueList(long ptr, long cueListPtr);

    private static native void nativeSetup(long ptr, GLTools glTools, float chunkWidth);

    private static native void nativeAllocate(long ptr, short x, short y, short width, short height);

    private static native void nativeDraw(long ptr);


    private static native void nativeSetBackgroundColor(long ptr, int clearColor);

    private static native void nativeShowFocus(long ptr, boolean enabled);

    private static native void nativeSetOrientation(long ptr, int orientation);

    private static native void nativeSetLevelMeterPosition(long ptr, int position);

    private static native void nativeBind(long ptr, int channel, long audioEngineHandle, long scanner, long positionTracker);

    private static native void nativeUnbind(long ptr);

    private static native void nativeSetSelection(long ptr, long selectionStartPos, long selectionEndPos);

    private static native long nativeGetChunksPerLine(long ptr);

    private static native void nativeSetChunksPerLine(long ptr, long chunksPerLine);

    private static native void nativeSetColorTheme(long ptr, int colorScheme);
}
