/*
 * Hides a SoundView's controls with a fade on the Looper thread this Handler was created on, so a
 * hide can be sent or delayed as a message.
 */
package com.dorlalin.free.tapemachine.view;

import android.os.Handler;
import android.os.Message;

final class ControlsHideHandler extends Handler {
	final SoundView soundView;

	ControlsHideHandler(SoundView soundView) {
		this.soundView = soundView;
	}

	@Override
	public final void handleMessage(Message msg) {
	    // Every message hides the controls with a fade, whatever its content.
	    soundView.hideControlsWithAnimation();
	}
}
