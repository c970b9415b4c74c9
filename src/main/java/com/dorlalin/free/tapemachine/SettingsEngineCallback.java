package com.dorlalin.free.tapemachine;

import com.dorlalin.free.tapemachine.engine.AudioEngineError;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;
import com.dorlalin.free.tapemachine.engine.IAudioService;

final class SettingsEngineCallback extends AudioEventAdapter {

    final SettingsActivity activity;

    SettingsEngineCallback(SettingsActivity _activity) {
        activity = _activity;
    }

    @Override
    public final void onServiceConnected(IAudioService serviceProxy) {
        activity.serviceController.applyFlags(false);
    }
    
    /**
     * A nonzero requestedSampleRate means a sample rate was requested. It is saved only if the engine
     * reports that exact rate; otherwise an error shows and the service is marked busy. The
     * request is cleared in both cases.
     */
    @Override
    public final void onEngineReady(AudioEngineProxy engine, int sampleRate, boolean justStarted) {
        activity.sampleRate = sampleRate;
        activity.populateFormatsPreference();
        activity.updateLatencyPrefs(engine);
        activity.updateCycleSizePrefs(engine);
        activity.updateReadBufferPrefs(engine);
        if (activity.requestedSampleRate > 0) {
            if (activity.requestedSampleRate == sampleRate) {
                activity.prefs.setEngineSampleRate(sampleRate);    
                activity.updateSampleRateSummary();
            } else {
                activity.dialogManager.showInfoAlert(R.string.err_samplerate_unsupported, null, 0);
                activity.serviceController.applyFlags(true);
            }
            activity.requestedSampleRate = 0;
        } else {
            activity.updateSampleRateSummary();
        }
    }
    
    /**
     * Clears the rate and any pending request; the engine-dependent preferences are refreshed with
     * null.
     */
    @Override
    public final void onError(AudioEngineError error) {
        // Reset ui
        activity.sampleRate = 0;
        activity.requestedSampleRate = 0;
        activity.updateSampleRateSummary();
        activity.updateLatencyPrefs(null);
        activity.updateCycleSizePrefs(null);
        activity.updateReadBufferPrefs(null);
    }
};
