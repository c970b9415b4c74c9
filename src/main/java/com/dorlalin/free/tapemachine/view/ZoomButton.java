/*
 * Lets a button repeat its click while held. A long click sets longPressed and posts
 * RepeatClickTask, which calls the saved click listener every repeatDelay milliseconds. The repeat
 * stops on touch up, cancel, key up or disabling. setOnClickListener keeps a reference to the
 * listener because the task calls it directly.
 */
package com.dorlalin.free.tapemachine.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Custom zoom buttons for zoom controls.
 */
public class ZoomButton extends IconButton implements View.OnLongClickListener {
	private final Runnable repeatRunnable = new RepeatClickTask(this);

	public ZoomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnLongClickListener(this);
	}

	public ZoomButton(Context context) {
		this(context, null);
	}

	public ZoomButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	View.OnClickListener savedClickListener;
	boolean longPressed;
	/**
	 * Milliseconds between repeats; setFastRepeat lowers it to 80.
	 */
	long repeatDelay = 1000;
	final Handler handler = new Handler();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
			longPressed = false;

		return super.onTouchEvent(event);
	}

	public final void setFastRepeat() {
		repeatDelay = 80;
	}
	
	@Override
	public boolean onLongClick(View view) {
		longPressed = true;
		handler.post(repeatRunnable);
		// Returning true marks the long click as handled, so releasing the button does not fire an
		// extra normal click.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		longPressed = false;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Disabling also clears the pressed look; a running repeat ends at its next step because
		// the task checks isEnabled.
		if (!enabled)
			setPressed(false);
		super.setEnabled(enabled);
	}

	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		clearFocus();
		return super.dispatchUnhandledMove(focused, direction);
	}

	// intercept click listener to keep a reference
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);

		savedClickListener = l;
	}
}
