/*
 * Drives one native record and playback process built on an AudioStorage's native handle. Callers
 * move audio through iterate, which passes the record and playback buffers to native code. They
 * control the process by requesting states, seeking, and setting gain, speed, soft limit and
 * latencies. Each call forwards nativeHandle to a static native method. The static constants have
 * no Java initializer; the static block runs nativeInit right after loading the native library,
 * before any of them can be read.
 */
package com.dorlalin.free.tapemachine.engine;

import com.dorlalin.free.tapemachine.common.NativeLibraryLoader;

public class AudioProcess extends AudioProcessStub {

  public interface OnProcessStateChangedListener {

    void onProcessStateChanged(int callback_id);

  }

  public static int STATE_PLAYBACK;
  public static int STATE_MONITOR;
  public static int STATE_RECORD;
  public static int STATE_PAUSE;

  public static int WHENCE_SET;
  public static int WHENCE_CUR;
  public static int WHENCE_END;

  public static int WARNING_SOFT_LIMIT;

  public static float MIN_SPEED;
  public static float MAX_SPEED;
  public static float MAX_INPUT_GAINDB;

  static {
    NativeLibraryLoader.loadNative();
    nativeInit();
  }

  private long nativeHandle;
  /**
   * Kept from construction until release clears it, alongside the native process built from its
   * handle.
   */
  private AudioStorage storage;

  AudioProcess(AudioStorage storage, long flags) {
    this.storage = storage;
    // The storage's native handle and the flags are passed to native creation unchanged.
    this.nativeHandle = nativeCreate(storage.getHandle(), flags);
  }

  final long getNativeHandle() {
    return nativeHandle;
  }

  /**
   * Frees the native process and drops the storage reference. nativeHandle keeps its value, so no
   * other method should be called afterwards.
   */
  final void release() {
    nativeRelease(this.nativeHandle);
    storage = null;
  }

  /**
   * Passes a record buffer and a playback buffer, each with its count, to native code in a single
   * call and returns the native int result.
   */
  final int iterate(short[] rec_buf, int nRec, short[] play_buf, int nPlay) {
    return nativeIterate(this.nativeHandle, rec_buf, nRec, play_buf, nPlay);
  }

  final long getPosition() {
    return nativePosition(this.nativeHandle);
  }

  @Override
  public final void setState(int state) {
    // Goes through nativeRequest, while getState reads nativeState, so a request and the reported
    // state come from separate native calls.
    nativeRequest(this.nativeHandle, state);
  }

  final int getState() {
    return nativeState(this.nativeHandle);
  }

  final boolean readSeek(int whence) {
    // Passes 0 as the offset, so the read position moves exactly to the point that whence names.
    return nativeReadSeek(this.nativeHandle, 0L, whence);
  }

  @Override
  public final void setInputGain(float value) {
    nativeSetInputGain(this.nativeHandle, value);
  }

  @Override
  public final void setAutoGain(boolean enable) {
    nativeEnableAutoGain(this.nativeHandle, enable);
  }

  @Override
  public final void setSpeed(float speed) {
    nativeSetSpeed(this.nativeHandle, speed);
  }

  final int getWarning() {
    return nativeGetWarning(this.nativeHandle);
  }

  @Override
  public final void setSoftLimit(int seconds) {
    nativeSetSoftLimit(nativeHandle, seconds);
  }

  final void setInputLatency(int bufferSize, int cycleSize) {
    nativeSetInputLatency(nativeHandle, bufferSize, cycleSize);
  }

  final void setOutputLatency(int bufferSize, int cycleSize) {
    nativeSetOutputLatency(nativeHandle, bufferSize, cycleSize);
  }

  @Override
  public final long prepareRecord(boolean requestRecordBuffersPreload) {
    return nativePrepareRecord(nativeHandle, requestRecordBuffersPreload);
  }

  final void setStateChangedListener(OnProcessStateChangedListener listener) {
    // The listener object is handed to native code, which holds it for onProcessStateChanged
    // callbacks.
    nativeSetStateChangedListener(nativeHandle, listener);
  }

  @Override
  public final void setDumpFile(AudioFile file, int formatFlag, int formatQuality) {
    nativeSetDumpFile(nativeHandle, file.getAbsolutePath(), formatFlag, formatQuality);
  }

  private static native void nativeInit();
  private static native long nativeCreate(long p0, long p2);
  private static native void nativeRelease(long p0);
  private static native int nativeGetCpuUsage(long p0);
  private static native void nativeRequest(long p0, int state);
  private static native void nativeSetInputLatency(long p0, int p2, int p3);
  private static native void nativeSetOutputLatency(long p0, int p2, int p3);
  private static native int nativeIterate(long process_handle, short[] rec_buf, int p2, short[] play_buf, int p3);
  private static native long nativePosition(long p0);
  private static native int nativeState(long p0);
  private static native boolean nativeReadSeek(long p0, long p1, int p2);
  private static native void nativeSetStateChangedListener(long p0, OnProcessStateChangedListener p2);
  private static native void nativeEnableAutoGain(long p0, boolean p2);
  private static native boolean nativeAutoGainEnabled(long p0);
  private static native void nativeSetInputGain(long p0, float p2);
  private static native float nativeGetInputGain(long p0);
  private static native void nativeSetSpeed(long p0, float p2);
  private static native float nativeGetSpeed(long p0);
  private static native int nativeGetWarning(long p0);
  private static native void nativeSetSoftLimit(long p0, int p2);
  private static native long nativePrepareRecord(long p0, boolean p2);
  private static native void nativeSetDumpFile(long p0, String p2, int p3, int p4);
}
