/*
 * Forwards each change of the recorder's auto gain switch to the engine's process; readiness is
 * checked per event, and the switch keeps its new state either way.
 */
package com.dorlalin.free.tapemachine;

import android.widget.CompoundButton;

final class RecorderAutoGainToggleListener implements CompoundButton.OnCheckedChangeListener {

    final RecorderActivity activity;

    RecorderAutoGainToggleListener(RecorderActivity _activity) {
        activity = _activity;
    }
    
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The toggle is sent only when checkEngineReady(false) reports the engine ready; otherwise
        // it is dropped.
        if (activity.checkEngineReady(false)) {
            activity.engineProxy.process.setAutoGain(isChecked);
        }
    }

}
