/*
 * Drives ErrorDialog's countdown. Each tick writes the remaining seconds into the message's %d
 * placeholder. The handler then dismisses the dialog at zero or schedules the next tick.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

final class CountdownHandler extends Handler {
	final ErrorDialog dialog;

	CountdownHandler(final ErrorDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * msg is never read, so restoreState can call this directly with null to show the first tick
	 * at once.
	 */
	public final void handleMessage(final Message msg) {
		if (dialog.message != null) {
			dialog.messageView.setText(dialog.message.replace("%d", "" + dialog.timeLeft));
		}
		// Example: with timeLeft 3 the text shows 3, 2, 1 and then 0, and the dialog closes on the
		// tick that shows 0.
		if (dialog.timeLeft <= 0) {
			dialog.resetCountdown();
			dialog.dismiss();
		} else {
			dialog.timeLeft--;
			// next tick on the following full second
			sendEmptyMessageAtTime(ErrorDialog.MSG_COUNTDOWN, (SystemClock.uptimeMillis() / 1000 + 1) * 1000);
		}
	}
}
