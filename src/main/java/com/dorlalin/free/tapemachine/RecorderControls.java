/*
 * Transport actions that a recorder screen offers: play or pause, moving between cues and files,
 * and starting or stopping recording.
 */
package com.dorlalin.free.tapemachine;

public interface RecorderControls {

    public void playPause(boolean useSelection);
    public void seekToNextCue();
    public void seekToPreviousCue();
    public void openNextFile();
    public void toggleRecording(boolean inNewFile);
    public void openPreviousFile();
}
