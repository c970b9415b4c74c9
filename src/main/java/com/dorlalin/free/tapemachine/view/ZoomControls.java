package com.dorlalin.free.tapemachine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dorlalin.free.tapemachine.R;

/**
 * Zoom in and zoom out button pair that consumes touches on its own area.
 */
public class ZoomControls extends LinearLayout {
	private ZoomButton zoomInButton = null;
	private ZoomButton zoomOutButton = null;

	/**
	 * The Constructor.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public ZoomControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The container takes no focus itself. The buttons take it, and hasFocus reports theirs.
		setFocusable(false);
	}

	/**
	 * The Constructor.
	 * 
	 * @param context
	 *            the context
	 */
	public ZoomControls(Context context) {
		this(context, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The layout must hold ZoomButton children with ids zoom_in and zoom_out. The setters
		// below assume inflation has finished and these are set.
		zoomInButton = (ZoomButton) findViewById(R.id.zoom_in);
		zoomOutButton = (ZoomButton) findViewById(R.id.zoom_out);
	}

	/**
	 * Set the zoom in listener.
	 * 
	 * @param l
	 *            the listener
	 */
	public final void setZoomInListener(View.OnClickListener l) {
		zoomInButton.setOnClickListener(l);
	}

	/**
	 * Set the zoom out listener.
	 * 
	 * @param l
	 *            the listener
	 */
	public final void setZoomOutListener(View.OnClickListener l) {
		zoomOutButton.setOnClickListener(l);
	}

	/**
	 * Use a short repeat delay on both buttons while they are held.
	 */
	public final void setFastRepeat() {
		zoomInButton.setFastRepeat();
		zoomOutButton.setFastRepeat();
	}

	/**
	 * Consuming every touch stops taps between the buttons from reaching the view underneath.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// do nothing
		return true;
	}

	/**
	 * Set whether or not the zoom in button should be enabled.
	 * 
	 * @param enabled
	 *            the zoom in enabled state
	 */
	public final void setZoomInEnabled(boolean enabled) {
		zoomInButton.setEnabled(enabled);
	}

	/**
	 * Set whether or not the zoom out button should be enabled.
	 * 
	 * @param enabled
	 *            the zoom out enabled state
	 */
	public final void setZoomOutEnabled(boolean enabled) {
		zoomOutButton.setEnabled(enabled);
	}

	@Override
	public boolean hasFocus() {
		// This reports focus from either button, since the container itself is never focusable.
		return zoomInButton.hasFocus() || zoomOutButton.hasFocus();
	}
}
