/*
 * Handler that updates a PositionTracker on every message, then reschedules itself on the next
 * interval boundary of uptime.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

final class TrackerHandler extends Handler
{
	TrackerHandler(PositionTracker tracker) 
	{
		this.tracker = tracker;
	}
	
	@Override
	public final void handleMessage(Message msg) 
	{
		tracker.update();

		// For example, interval 100 at uptime 1234 gives (12+1)*100 = 1300.
		long tmark = (SystemClock.uptimeMillis() / tracker.interval + 1) * tracker.interval;

		sendEmptyMessageAtTime(1, tmark);
	}

	final PositionTracker tracker;
}
