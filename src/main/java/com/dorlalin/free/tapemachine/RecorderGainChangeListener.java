package com.dorlalin.free.tapemachine;

import com.dorlalin.free.tapemachine.view.Parameter;
import com.dorlalin.free.tapemachine.view.ParameterListener;

/**
 * Forwards gain changes from the recorder's parameter control to the engine's input gain.
 */
final class RecorderGainChangeListener implements ParameterListener {

    final RecorderActivity activity;

    RecorderGainChangeListener(RecorderActivity _activity) {
        activity = _activity;
    }
    
	@Override
	public final void onParameterChanged(Parameter parameter, float value, boolean fromUser) {
	    // Only changes made by the user are forwarded, and nothing happens while no engine proxy
	    // is set.
	    if (fromUser && activity.engineProxy != null) {
	        activity.engineProxy.process.setInputGain(value);
	    }
	}

}
