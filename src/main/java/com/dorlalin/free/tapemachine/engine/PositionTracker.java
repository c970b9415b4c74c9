package com.dorlalin.free.tapemachine.engine;

import android.os.Handler;

import com.dorlalin.free.tapemachine.common.NativeLibraryLoader;

/**
 * A native proxy for position tracking.
 */
public class PositionTracker {
    static {
        // The native methods below need the library loaded before any instance exists or any
        // native call runs.
        NativeLibraryLoader.loadNative();
    }

    
    private long nativePointer;
    private AudioEngineProxy engineProxy;
    private PositionListener listener;
    private Handler handler;
    int interval;
    /**
     * Negative until the first notification, so the first update with a listener always notifies.
     */
    private float lastPosition = -1.0f;
    private int sampleRate;
    
    /**
     * Seconds per notification step, used as the bucket width in update().
     */
    private static float updateThreshold = 0.1f; // notify in 0.1 sec increments
    /**
     * Milliseconds passed as the tracking interval by startUpdates().
     */
    private static int updateInterval = 100;
    
    
    
    public PositionTracker(AudioEngineProxy engineProxy) {
        this.engineProxy = engineProxy;
        this.nativePointer = nativeCreate(engineProxy.getNativeHandle());
        this.sampleRate = engineProxy.getSampleRate();
    }
    
 
    public final void setListener(PositionListener listener) {
        this.listener = listener;
    }
    
    
    public final void release() {
        // Pending handler messages are removed before the native object is destroyed.
        setInterval(0);
        nativeDestroy(nativePointer);
        engineProxy = null;
    }
    
 
    public final long getNativePointer() {
        // A zero pointer throws here instead of being handed to callers.
        if(this.nativePointer == 0) {
            throw new NullPointerException("Native pointer is null");
        }
        return this.nativePointer;
    }
    
 
    public final void update() {
        nativeUpdate(nativePointer);
        if(listener != null) {
            long position = nativeGetPosition(nativePointer);
            float seconds = (float)AudioEngine.chunksToSeconds(sampleRate, position);
            // Notifies only when the value enters a new 0.1 s bucket: 1.23 and 1.29 both truncate
            // to 12 and stay silent, 1.31 gives 13 and notifies.
            if(lastPosition < 0 || (long)(seconds / updateThreshold) != (long)(lastPosition / updateThreshold)) {
                listener.onPositionChanged(seconds);
                lastPosition = seconds;
            }
        }
    }
    
 
    public final long getPosition() {
        return nativeGetPosition(nativePointer);
    }
    
    
    /**
     * Schedules a tracking task that regularly checks the position and notify any listeners about it.
     */
    public final void startUpdates() {
        setInterval(updateInterval);
    }

    
    private void setInterval(int newInterval)
    {
        interval = newInterval;
        // Interval 0 drops pending what=1 messages and the handler; any other value creates one
        // handler and runs its first tick at once, and repeated calls do not create a second one.
        if(interval == 0) {            
            if(handler != null) {
                handler.removeMessages(1);
                handler = null;
            }
        } else {
            if(handler == null) {
                handler = new TrackerHandler(this);
                handler.handleMessage(null);
            }
        }
    }
    
    
    private native static long nativeCreate(long engineHandle);
    
    private native static void nativeDestroy(long pointer);
    
    private native static void nativeUpdate(long pointer);
    
    private native static int nativeGetOutputLevel(long pointer, boolean left);
    
    private native static int nativeGetInputLevel(long pointer, boolean left);
    
    private native static long nativeGetPosition(long pointer);

}
