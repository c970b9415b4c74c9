/*
 * A click resets speed to 1.0, setting the engine's process first and then the activity's speed
 * parameter through setValueNoNotify.
 */
package com.dorlalin.free.tapemachine;

import android.view.View;

final class RecorderResetSpeedClickListener implements View.OnClickListener {

    final RecorderActivity activity;

    RecorderResetSpeedClickListener(RecorderActivity _activity) {
        activity = _activity;
    }
    
	@Override
	public final void onClick(View v) {
	    // The click is ignored while engineProxy is null; otherwise both values return to 1.0.
	    if (activity.engineProxy != null) {
	        activity.engineProxy.process.setSpeed(1.0f);
	        activity.speedParam.setValueNoNotify(1.0f);
	    }
	}

}
