/*
 * Turns gestures detected on a SoundView into playback actions. A confirmed single tap calls
 * onTogglePlay(false), and a double tap calls onTogglePlay(true) only when no pinch is active. A
 * fast enough fling along the view's orientation axis starts a ScrollAnimator seek scaled by the
 * view's width and zoom level.
 */
package com.dorlalin.free.tapemachine.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.scene.WaveScene;

final class FlingListener extends GestureDetector.SimpleOnGestureListener {
	final SoundView soundView;

	FlingListener(SoundView soundView) {
		this.soundView = soundView;
	}

    private Interpolator interpolator = new AccelerateInterpolator();
    
	@Override
	public final boolean onSingleTapConfirmed(MotionEvent e) {
		boolean handled = false;
		if (soundView.listener != null) {
			handled = true;
            soundView.listener.onTogglePlay(false);
		}
		return handled;
	}
	
	@Override
	public final boolean onDoubleTap(MotionEvent e) {
		boolean handled = false;
		if (soundView.listener != null && !soundView.touchHandler.isActive()) {
			handled = true;
            soundView.listener.onTogglePlay(true);
		}
		return handled;
	}

	@Override
	public final boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
			float velocityY) {
        float velocity;
        if (soundView.orientation == WaveScene.ORIENTATION_HORIZONTAL)
            velocity = velocityX;
        else
            velocity = velocityY;
		
		float speed = velocity >= 0 ? velocity : -velocity;
		Log.debug(SoundView.TAG, "Fling velocity: " + speed);
		// Flings slower than 400 pixels per second along the active axis are left unhandled.
		final boolean handled = speed >= 400;
		if (handled) {
			// AccelerateInterpolator squares its input here; e.g. speed 1800, width 1000 and zoom
			// 4 give 5 × 0.25 × 1000 × 4 = 5000, sent as -5000 because the velocity is positive.
			long flingAmount = (long) (5f * interpolator.getInterpolation(speed / 3600f) * (velocity >= 0 ? -1 : 1) * soundView.getWidth() * soundView.zoomLevel);
			soundView.scroller.startScroll(flingAmount);
		}
		return handled;
	}
}
