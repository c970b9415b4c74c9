/*
 * Receives changed playback readings from PlaybackMonitor; loads arrive already divided by 10.
 */
package com.dorlalin.free.tapemachine;

public interface PlaybackView
{
  void onLoadChanged(int cpuUsage, int storageLoad);
  void onTransportStateChanged(int newState);
  void onInputGainChanged(float gain, boolean autoGain, boolean firstTime);
  void onIndexProgressChanged(int progress);
  void onDurationChanged(float length, float maxDuration);
  void onPlaybackEnded();
}
