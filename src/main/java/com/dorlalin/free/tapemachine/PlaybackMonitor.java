/*
 * Polls the audio engine on its Handler's thread about ten times a second and forwards only
 * changed values to a PlaybackView and an EditStateListener. Each poll compares loads, transport
 * state, input gain and auto gain, length, edit state, undo count and index progress with the last
 * values seen. reset fills those with sentinels such as -1 and -100, so the first poll after
 * attach reports each reading that differs from them. attach runs one poll at once, and every poll
 * schedules the next one, even when no engine or view is set; detach removes the pending message
 * and drops the engine.
 */
package com.dorlalin.free.tapemachine;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.dorlalin.free.tapemachine.engine.AudioEditor;
import com.dorlalin.free.tapemachine.engine.AudioEngine;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;

public final class PlaybackMonitor
  extends Handler
{
  /**
   * Step in seconds at which length and maximum duration changes are reported.
   */
  private static float TIME_SCALE = 1;

  PlaybackView view;
  EditStateListener editListener;
  AudioEngineProxy engine;
  
  private int lastState, lastStorageLoad, lastCpuUsage, lastEditState, lastEditProgress;
  private int lastUndoCount, lastIndexProgress;
  private boolean lastAutoGain;
  private float lastLength, lastInputGain, lastMaxDuration;

  public final void setView(PlaybackView view)
  {
    this.view = view;
  }

  public final void setEditListener(EditStateListener listener)
  {
    editListener = listener;
  }

  public final void attach(AudioEngineProxy engine_)
  {
    reset();
    engine = engine_;
    // A null message makes a direct first poll, which also starts the periodic chain.
    handleMessage(null);
  }

  public final void reset()
  {
    lastState = -1;
    lastStorageLoad = -1;
    lastCpuUsage = -1;
    lastUndoCount = -1;
    lastIndexProgress = -100;
    lastLength = -1;
    lastInputGain = -1;
    lastMaxDuration = -2;
    lastEditState = -1;
    lastEditProgress = -100;
    lastAutoGain = false;
  }

  public final void detach()
  {
    removeMessages(1);
    engine = null;
  }

  @Override
  public final void handleMessage(Message msg)
  {
    if (engine != null && view != null)
    {
      int cpuUsage = engine.process.getCpuUsage();
      int storageLoad = engine.storage.getStorageLoad();
      if (cpuUsage != lastCpuUsage || storageLoad != lastStorageLoad)
      {
        lastCpuUsage = cpuUsage;
        lastStorageLoad = storageLoad;
        // Loads are divided by 10 before reaching the view.
        view.onLoadChanged(cpuUsage / 10, storageLoad / 10);
      }

      int newState = engine.process.getProcessState();
      if (newState != lastState)
      {
        lastState = newState;
        view.onTransportStateChanged(newState);
      }

      boolean autoGain;
      float newInputGain = engine.process.getInputGain();
      autoGain = engine.process.isAutoGainEnabled();
      if (newInputGain != lastInputGain || autoGain != lastAutoGain)
      {
        // The last argument is true only on the first report after reset, while lastInputGain still
        // holds -1.
        view.onInputGainChanged(newInputGain, autoGain, lastInputGain == -1);
        lastInputGain = newInputGain;
        lastAutoGain = autoGain;
      }

      float newLength = (float) AudioEngine.chunksToSeconds(engine.getSampleRate(), engine.storage.getTotalLength());
      float newMaxDuration = engine.storage.getMaxDuration();

      boolean lengthChanged = true;
      boolean maxDurationChanged =  false;
      // Length counts as changed on the first read or when its whole TIME_SCALE units change; with
      // scale 1, 2.4 to 2.9 is no change.
      if (!(lastLength < 0) && (long)(newLength / TIME_SCALE) == (long)(lastLength / TIME_SCALE))
        lengthChanged = false;
      // Max duration is reported when its whole units change, or when it is negative and differs
      // from the last value; reset's -2 lets a first negative reading count.
      if ((newMaxDuration < 0 && newMaxDuration != lastMaxDuration) || (long)(newMaxDuration / TIME_SCALE) != (long)(lastMaxDuration / TIME_SCALE))
        maxDurationChanged = true;

      if (lengthChanged || maxDurationChanged)
        view.onDurationChanged(newLength, newMaxDuration);
      lastLength = newLength;
      lastMaxDuration = newMaxDuration;

      int editState = engine.getEditState();
      int editProgress = engine.getEditProgress();
      if (editState != lastEditState  || editProgress != lastEditProgress)
      {
        if (editListener != null)
          editListener.onEditProgress(engine.getEditAction(), editState, editProgress);
        // Finished states are cleared in the engine and lastEditState drops to 0, so the next edit's
        // states count as new.
        if ((AudioEditor.STATE_FINISHED_MASK & editState) > 0)
        {
          engine.clearEditState();
          lastEditState = 0;
        }
        else
        {
          lastEditState = editState;
          lastEditProgress = editProgress;
        }
      }

      int value = engine.getEditHistoryLength();
      if (value != lastUndoCount)
      {
        if (editListener != null)
          editListener.onUndoCountChanged(value);
        lastUndoCount = value;
      }

      value = engine.storage.getFileIndexProgress();
      if (value != lastIndexProgress)
      {
        view.onIndexProgressChanged(value);
        lastIndexProgress = value;
      }

      // Not compared with a last value, so the view hears about it on every poll where the engine
      // reports a failed seek.
      if (engine.process.hasSeekFailed())
        view.onPlaybackEnded();
    }
    // Aligns to the next 100 ms boundary of uptime, e.g. 12345 schedules at 12400.
    sendEmptyMessageAtTime(1, ((SystemClock.uptimeMillis() / 100) + 1) * 100);
  }
}
