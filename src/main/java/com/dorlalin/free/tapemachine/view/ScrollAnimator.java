/*
 * Plays a fling out as a seek spread over time. startScroll drops any pending steps and queues 32
 * messages 40 ms apart. Each message reports to the listener only the part of totalOffset newly
 * covered by a decelerating curve.
 */
package com.dorlalin.free.tapemachine.view;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

final class ScrollAnimator extends Handler {
	final SoundView soundView;

	ScrollAnimator(SoundView soundView) {
		this.soundView = soundView;
	}

	private long totalOffset, appliedOffset;
	float progress, speed;
	private Interpolator interpolator = new DecelerateInterpolator();

	public final void startScroll(long offset) {
		removeMessages(1);

		totalOffset = offset;
		appliedOffset = 0;
		long time = SystemClock.uptimeMillis();
		progress = 0;
		speed = 1 / 32f;
		final int steps = 32;
		for (int i = 0; i < steps; i++) {
			sendEmptyMessageAtTime(1, time);

			time += 40;
		}
	}

	public final void cancelScroll() {
		removeMessages(1);
	}

	@Override
	public final void handleMessage(Message msg) {
		if (soundView.listener != null) {
			float progress = interpolator.getInterpolation(this.progress);
			this.progress += speed;

			// Subtracting what was already sent keeps the sum of increments equal to the curve's
			// current total; e.g. a total of 5000 at progress 1/32 gives (long)(0.0615 × 5000) =
			// 307.
			long incrementalOffset = (long) (progress * totalOffset) - appliedOffset;
			appliedOffset += incrementalOffset;

			soundView.listener.onSeek(incrementalOffset);
		}
	}
}
