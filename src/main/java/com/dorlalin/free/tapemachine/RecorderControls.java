package com.dorlalin.free.tapemachine;

/**
 * Record, play and stop actions plus state setters for the transport controls.
 */
public interface RecorderControls {

    public void setRecording(boolean enabled);
    public void onRecordClick();
    public void onPlayClick();
    public void onStopClick();
    public void setPlaying(boolean enabled);
    public void onPause2();
}
