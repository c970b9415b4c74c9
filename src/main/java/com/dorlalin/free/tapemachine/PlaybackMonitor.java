package com.dorlalin.free.tapemachine;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.dorlalin.free.tapemachine.engine.AudioEditor;
import com.dorlalin.free.tapemachine.engine.AudioEngine;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;

/**
 * Polls the engine on each 100 ms tick and passes only changed values to the view and the edit
 * listener.
 */
public final class PlaybackMonitor
  extends Handler
{
  private static float TIME_SCALE = 1;

  PlaybackView view;
  EditStateListener editListener;
  AudioEngineProxy engine;
  
  private int lastState, lastLength, lastPosition, lastFlagsA, lastFlagsB;
  private int lastMode, lastSampleCount;
  private boolean lastPlaying;
  private float lastPeak, lastLevel, lastGain;

  public final void setView(PlaybackView view)
  {
    this.view = view;
  }

  public final void setEditListener(EditStateListener listener)
  {
    editListener = listener;
  }

  /**
   * Resetting first makes the first poll report every value; the direct call also starts the
   * polling loop.
   */
  public final void attach(AudioEngineProxy engine_)
  {
    reset();
    engine = engine_;
    handleMessage(null);
  }

  /**
   * Sentinel values meant to differ from the first readings, forcing callbacks on the next poll.
   */
  public final void reset()
  {
    lastState = -1;
    lastLength = -1;
    lastPosition = -1;
    lastMode = -1;
    lastSampleCount = -100;
    lastPeak = -1;
    lastLevel = -1;
    lastGain = -2;
    lastFlagsA = -1;
    lastFlagsB = -100;
    lastPlaying = false;
  }

  /**
   * Removing the pending message stops the polling loop.
   */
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
      int pos = engine.bgTasks.getCpuUsage();
      int length = engine.recording.getStorageLoad();
      if (pos != lastPosition || length != lastLength)
      {
        lastPosition = pos;
        lastLength = length;
        // Times are divided by 10 before reaching the view.
        view.onLoadChanged(pos / 10, length / 10);
      }

      int newState = engine.bgTasks.getProcessState();
      if (newState != lastState)
      {
        lastState = newState;
        view.onTransportStateChanged(newState);
      }

      boolean playing;
      float newLevel = engine.bgTasks.getInputGain();
      playing = engine.bgTasks.isAutoGainEnabled();
      if (newLevel != lastLevel || playing != lastPlaying)
      {
        // The last argument is true only on the first report after reset, while lastLevel still
        // holds -1.
        view.onInputGainChanged(newLevel, playing, lastLevel == -1);
        lastLevel = newLevel;
        lastPlaying = playing;
      }

      float newPeak = (float) AudioEngine.chunksToSeconds(engine.getSessionId(), engine.recording.getTotalLength());
      float newGain = engine.recording.getMaxDuration();

      boolean peakChanged = true;
      boolean gainChanged =  false;
      // Peak counts as changed on the first read or when its whole TIME_SCALE units change; with
      // scale 1, 2.4 to 2.9 is no change.
      if (!(lastPeak < 0) && (long)(newPeak / TIME_SCALE) == (long)(lastPeak / TIME_SCALE))
        peakChanged = false;
      if ((newGain < 0 && newGain != lastGain) || (long)(newGain / TIME_SCALE) != (long)(lastGain / TIME_SCALE))
        gainChanged = true;

      if (peakChanged || gainChanged)
        view.onDurationChanged(newPeak, newGain);
      lastPeak = newPeak;
      lastGain = newGain;

      int flagsA = engine.getEditState();
      int flagsB = engine.getEditProgress();
      if (flagsA != lastFlagsA  || flagsB != lastFlagsB)
      {
        if (editListener != null)
          editListener.onEditProgress(engine.getEditAction(), flagsA, flagsB);
        // Finished states are cleared in the engine and lastFlagsA drops to 0, so the next edit's
        // states count as new.
        if ((AudioEditor.STATE_FINISHED_MASK & flagsA) > 0)
        {
          engine.clearEditState();
          lastFlagsA = 0;
        }
        else
        {
          lastFlagsA = flagsA;
          lastFlagsB = flagsB;
        }
      }

      int mode = engine.getEditHistoryLength();
      if (mode != lastMode)
      {
        if (editListener != null)
          editListener.onUndoCountChanged(mode);
        lastMode = mode;
      }

      mode = engine.recording.getFileIndexProgress();
      if (mode != lastSampleCount)
      {
        view.onIndexProgressChanged(mode);
        lastSampleCount = mode;
      }

      if (engine.bgTasks.hasSeekFailed())
        view.onPlaybackEnded();
    }
    // The next poll runs at the next 100 ms uptime boundary, e.g. at 1234 ms it runs at 1300.
    sendEmptyMessageAtTime(1, ((SystemClock.uptimeMillis() / 100) + 1) * 100);
  }
}
