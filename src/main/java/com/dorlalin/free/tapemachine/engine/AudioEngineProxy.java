/*
 * Wraps one native engine object together with a bound audio service, so callers reach both
 * through a single object. The constructor creates the native object first, then fetches the
 * remote process interface, the storage interface and the sample rate from the service. If any of
 * those calls fails, it destroys the native object before throwing. Edit commands go straight to
 * native code with nativeHandle, while latency, activity and clipboard queries go over IPC and
 * fall back to zero or false on a RemoteException. detach releases the position tracker and then
 * destroys the native object that the edit methods use.
 */
package com.dorlalin.free.tapemachine.engine;

import android.content.Context;
import android.os.RemoteException;

import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.common.NativeLibraryLoader;

import java.io.File;

public class AudioEngineProxy {

  private static final String TAG = AudioEngineProxy.class.getSimpleName();
  /**
   * Shared by every instance and advanced once per constructor call, starting at 1. In the shown
   * code, id only labels the attach and detach log lines.
   */
  private static int instanceCount = 1;

  static {
    // Loads the native library before any native method of this class can run.
    NativeLibraryLoader.loadNative();
  }

  private IAudioService audioService;
  private int id;

  /**
   * Pointer to the native engine object. A value of 0 makes the constructor throw, so a
   * constructed proxy never holds 0 here.
   */
  long nativeHandle;

  /**
   * Created lazily by ensurePositionTracker; detach releases it and sets it back to null.
   */
  public PositionTracker positionTracker;

  public AudioProcessFacade process;
  public AudioStorageFacade storage;
  AudioFileSession remoteStorage;
  AudioProcessInterface remoteProcess;

  /**
   * Read once in the constructor; getSampleRate never asks the service again.
   */
  int sampleRate;

  public AudioEngineProxy(Context context, IAudioService audioService) throws AudioEngineFailureException {
    // The native object is created before the id is taken, so the counter still advances when
    // creation fails and returns 0. For example, a failed second attempt leaves the next proxy
    // with id 3.
    nativeHandle = nativeCreate(Config.getCacheDir(context).getAbsolutePath());
    id = instanceCount++;
    Log.debug(TAG, "attach " + id);
    if (nativeHandle != 0) {
      this.audioService = audioService;
      try {
        // Each remote interface is stored in its field before the facade built from this proxy is
        // constructed, so the field is already set when that constructor runs.
        remoteProcess = audioService.getProcess();
        process = new AudioProcessFacade(this);
        remoteStorage = audioService.getStorage();
        storage = new AudioStorageFacade(this);
        sampleRate = audioService.getSampleRate();
      } catch (RemoteException e) {
        logRemoteException(e);
        // Frees the native object made above, because the caller gets an exception instead of a
        // proxy and could never call detach on it.
        nativeDestroy(nativeHandle);
        throw new AudioEngineFailureException("Got remote exception when binding audio service");
      }
    } else {
      Log.debug(TAG, "ERROR: Failed to attach native proxy");
      throw new AudioEngineFailureException("Failed to attach native proxy");
    }
  }

  /**
   * Releases the position tracker first, then destroys the native object. nativeHandle keeps its
   * old value afterwards, so no native method should be called through this proxy after detach.
   */
  public final void detach() {
    Log.debug(TAG, "detach " + id);
    if (positionTracker != null) {
      positionTracker.release();
      positionTracker = null;
    }
    nativeDestroy(nativeHandle);
  }

  public final long getNativeHandle() {
    return nativeHandle;
  }

  /**
   * Creates the tracker only on the first call; later calls reuse it until detach releases it.
   */
  public final void ensurePositionTracker() {
    if (positionTracker == null) {
      positionTracker = new PositionTracker(this);
    }
  }

  static void logRemoteException(RemoteException e) {
    Log.debugWithThrowable("EngineProxy", "Got remote exception", e);
  }

  public final int getSampleRate() {
    return sampleRate;
  }

  /**
   * Reports false both when the service says it is inactive and when the IPC call fails, so
   * callers cannot tell the two apart.
   */
  public final boolean isActive() {
    boolean result;
    try {
      result = audioService.isActive();
    } catch (RemoteException e) {
      logRemoteException(e);
      result = false;
    }
    return result;
  }

  public final void stopService() {
    try {
      audioService.stop();
    } catch (RemoteException e) {
      Log.debugWithThrowable(TAG, "Got IPC remote exception", e);
    }
  }

  public final int getEditAction() {
    return nativeGetEditAction(nativeHandle);
  }

  public final int getEditState() {
    return nativeGetEditState(nativeHandle);
  }

  public final int getEditProgress() {
    return nativeGetEditProgress(nativeHandle);
  }

  public final void clearEditState() {
    nativeClearEditState(nativeHandle);
  }

  public final int getEditHistoryLength() {
    return nativeGetEditHistoryLen(nativeHandle);
  }

  public final void clearEditHistory() {
    nativeClearEditHistory(nativeHandle);
  }

  public final void setEditTmpDir(File dir) {
    nativeSetEditTmpDir(nativeHandle, dir.getAbsolutePath());
  }

  /**
   * Offset and length are stored on the native object and read back through getEditRegionOffset
   * and getEditRegionLength.
   */
  public final void setEditRegion(long offset, long length) {
    nativeSetEditRegion(nativeHandle, offset, length);
  }

  public final long getEditRegionOffset() {
    return nativeGetEditRegionOffset(nativeHandle);
  }

  public final long getEditRegionLength() {
    return nativeGetEditRegionLength(nativeHandle);
  }

  public final void setEditGain(float gainDbLeft, float gainDbRight) {
    nativeSetEditGain(nativeHandle, gainDbLeft, gainDbRight);
  }

  public final void setEditOutfile(String path, int options_flag, int quality) {
    nativeSetEditOutfile(nativeHandle, path, options_flag, quality);
  }

  public final void performEdit(int action, int options) {
    nativePerformEdit(nativeHandle, action, options);
  }

  public final void cancelEdit() {
    nativeCancelEdit(nativeHandle);
  }

  /**
   * Resume and pause share one native setter; resume passes true and pause passes false.
   */
  public final void resumeBgTasks() {
    nativeSetBgTasksResumed(nativeHandle, true);
  }

  public final void pauseBgTasks() {
    nativeSetBgTasksResumed(nativeHandle, false);
  }

  public final void setPauseAtEnd(boolean state) {
    nativeSetPauseAtEnd(nativeHandle, state);
  }

  /**
   * Returns 0 when the IPC call throws, so 0 means either a real zero or a failed call.
   * getLatency, getCycleSize and getClipboardLength follow the same rule.
   */
  public final int getMinLatency() {
    int result;
    try {
      result = audioService.getMinLatency();
    } catch (RemoteException e) {
      logRemoteException(e);
      result = 0;
    }
    return result;
  }

  public final int getLatency() {
    int result;
    try {
      result = audioService.getLatency();
    } catch (RemoteException e) {
      logRemoteException(e);
      result = 0;
    }
    return result;
  }

  public final int getCycleSize() {
    int result;
    try {
      result = audioService.getCycleSize();
    } catch (RemoteException e) {
      logRemoteException(e);
      result = 0;
    }
    return result;
  }

  /**
   * IPC failures are only logged, so the logging setting may silently not apply.
   */
  public final void setLogEnabled(boolean value) {
    try {
      audioService.setLogEnabled(value);
    } catch (RemoteException e) {
      logRemoteException(e);
    }
  }

  public final long getClipboardLength() {
    long result;
    try {
      result = audioService.getClipboardLength();
    } catch (RemoteException e) {
      logRemoteException(e);
      result = 0;
    }
    return result;
  }

  /* native methods */

  private static native long nativeCreate(String cacheDir);
  private static native void nativeDestroy(long nativeHandle);

  private static native void nativeSetBgTasksResumed(long nativeHandle, boolean state);

  static native void nativeReadSeek(long nativeHandle, long where, int whence);
  static native void nativeSetReadWindow(long nativeHandle, long startPosition, long maxDuration);

  // AUDIO
  static native long nativeGetHeadPosition(long nativeHandle);
  static native long nativeGetTotalLength(long nativeHandle);

  // WRITING
  private static native void nativeStorageOpen(long nativeHandle, String path, int format_flag, int quality, int samplerate);
  private static native void nativeStorageCommit(long nativeHandle);
  private static native void nativeStorageClose(long nativeHandle);
  static native boolean nativeIsStorageWritable(long nativeHandle);

  // PROCESS CHECKS
  static native float nativeGetSpeed(long nativeHandle);
  static native float nativeGetInputGain(long nativeHandle);
  static native float nativeGetMaxDuration(long nativeHandle);
  static native boolean nativeIsLoopEnabled(long nativeHandle);
  static native boolean nativeIsAutoGainEnabled(long nativeHandle);
  static native void nativeSetLoopEnabled(long nativeHandle, boolean state);
  static native boolean nativeSeekFailed(long nativeHandle);
  static native int nativeGetProcessState(long nativeHandle);
  private static native int nativeGetProcessWarning(long nativeObject);
  static native int nativeGetStorageError(long nativeHandle);
  static native int nativeGetFileIndexProgress(long nativeObject);
  static native int nativeGetStorageLoad(long nativeObject);
  static native int nativeGetProcessCpuUsage(long nativeHandle);

  // EDITOR - QUERY
  private static native int nativeGetEditAction(long nativeHandle);
  private static native int nativeGetEditState(long nativeHandle);
  private static native int nativeGetEditProgress(long nativeHandle);
  private static native int nativeGetEditHistoryLen(long nativeHandle);
  private static native long nativeGetEditRegionOffset(long nativeHandle);
  private static native long nativeGetEditRegionLength(long nativeHandle);

  // EDITOR - CONTROL
  private static native void nativeClearEditHistory(long nativeHandle);
  private static native void nativeClearEditState(long nativeHandle);
  private static native void nativeSetEditTmpDir(long nativeHandle, String path);
  private static native void nativeSetEditRegion(long nativeHandle, long offset, long length);
  private static native void nativeSetEditGain(long nativeHandle, float gain_left, float gain_right);
  private static native void nativeSetEditOutfile(long nativeHandle, String path, int flags, int quality);
  private static native void nativePerformEdit(long nativeHandle, int edit_type, int flags);
  private static native void nativeCancelEdit(long nativeHandle);
  private static native void nativeSetPauseAtEnd(long nativeHandle, boolean state);
}
