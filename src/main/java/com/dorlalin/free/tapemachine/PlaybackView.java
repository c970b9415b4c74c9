package com.dorlalin.free.tapemachine;

/**
 * Receives playback and recording state polled by PlaybackMonitor.
 */
public interface PlaybackView
{
  void onPositionChanged(int position, int length);
  void onStateChanged2(int newState);
  void onPlayStateChanged(float level, boolean playing, boolean firstTime);
  void onModeChanged(int newMode);
  void onPeaksChanged(float peak, float gain);
  void onPlaybackEnded();
}
