/*
 * Passes user-made values of the recorder's speed parameter to the engine's process as they
 * arrive; there is no scaling or range check here, so the value reaches setSpeed exactly as the
 * parameter emits it.
 */
package com.dorlalin.free.tapemachine;

import com.dorlalin.free.tapemachine.view.Parameter;
import com.dorlalin.free.tapemachine.view.ParameterListener;

final class RecorderSpeedChangeListener implements ParameterListener {

    final RecorderActivity activity;

    RecorderSpeedChangeListener(RecorderActivity _activity) {
        activity = _activity;
    }
    
	@Override
	public final void onParameterChanged(Parameter parameter, float value, boolean fromUser) {
	    // Only user moves reach the engine, so updates made in code do not loop back; nothing is
	    // sent while engineProxy is null.
	    if (fromUser && activity.engineProxy != null) {
	        activity.engineProxy.process.setSpeed(value);
	    }
	}

}
