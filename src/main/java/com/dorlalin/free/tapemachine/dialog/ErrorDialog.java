/*
 * Alert dialog that shows an error or warning message with an optional sub-message, help text and
 * a countdown that closes it. setError fills the views and stops any countdown. The OK button
 * reaches an ErrorDialogListener through ErrorOkListener, and cancelling reaches it through
 * ErrorCancelListener. CountdownHandler reads the package-visible message, messageView and
 * timeLeft fields to update the text and dismiss. saveState and restoreState copy the content into
 * a Bundle and back, and restart a countdown that still had time left.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorlalin.free.tapemachine.R;
import com.dorlalin.free.tapemachine.common.TextUtil;

public final class ErrorDialog extends FullscreenDialog {
	ErrorDialogListener listener;
	int request;
	private int level;
	String message;
	TextView messageView;
	private String subMessage;
	private int helpId;
	private TextView helpView;
	/**
	 * Seconds left on the countdown. 0 means none is running, because resetCountdown both removes
	 * pending ticks and zeroes this value.
	 */
	int timeLeft;
	private int buttonTextId;
	static final int MSG_COUNTDOWN = 0x01;
	private boolean autoTitle = true;
	
	private Handler countdownHandler = new CountdownHandler(this);

	private ErrorDialog(Context context) {
		super(context);

		setTitle("tmp");

		setIcon(android.R.drawable.ic_dialog_alert);
		setButton(BUTTON_POSITIVE, context.getText(R.string.ok), new ErrorOkListener(this));
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.simple_dialog, null);
	    setView(layout);
	    messageView = (TextView) layout.findViewById(R.id.error_msg);
	    helpView = (TextView) layout.findViewById(R.id.error_help);
	    // This dialog does not use the checkbox from the shared layout.
	    layout.findViewById(R.id.error_skip).setVisibility(View.GONE);
	    
	    setOnCancelListener(new ErrorCancelListener(this));
	}

	public ErrorDialog(final Context context, final byte unused) {
		this(context);
	}

	public final void setError(int level, int request, String message, String subMessage, int helpId) {
		this.level = level;
		this.request = request;
		this.buttonTextId = 0;
		this.subMessage = subMessage;
		this.message = message;
		this.helpId = helpId;
		// Levels other than 1 to 3 leave whatever title was set before.
		if (autoTitle) {
			// levels 1 and 2 are errors, level 3 is a warning
			switch (level) {
			case 1:
			case 2:
				setTitle(R.string.error);
				break;
			case 3:
				setTitle(R.string.warning);
				break;
			}
		}
		
		// Without a sub-message the text is shown as given. Otherwise TextUtil.formatLabel
		// combines the two strings.
		if (subMessage == null) {
			messageView.setText(this.message);
		} else {
			messageView.setText(
				TextUtil.formatLabel(this.message, subMessage));
		}
		if (helpId == 0) {
			helpView.setVisibility(View.GONE);
		} else {
			helpView.setVisibility(View.VISIBLE);
			helpView.setText(helpId);
		}
		
		// Stops any running countdown, so a new error never inherits the previous error's timer.
		resetCountdown();
	}

	final void resetCountdown() {
		countdownHandler.removeMessages(MSG_COUNTDOWN);
		timeLeft = 0;	
	}

	public final void setListener(ErrorDialogListener listener) {
		this.listener = listener;
	}
	
	/**
	 * timeLeft is stored as it stands, so a countdown in progress resumes from that count in
	 * restoreState.
	 */
	public final Bundle saveState() {
		final Bundle state = new Bundle();
		
		state.putInt("request", request);
		state.putInt("level", level);
		state.putString("msg", message);
		state.putString("sub-msg", subMessage);
		state.putInt("help-id", helpId);
		state.putInt("button-text-id", buttonTextId);
		state.putInt("timeleft", timeLeft);
		
		return state;
	}
	
	/**
	 * A null bundle leaves the dialog unchanged. setError runs first and clears buttonTextId and
	 * the countdown, so both are restored afterwards from the saved values.
	 */
	public final void restoreState(Bundle state) {
		if (state != null) {
			setError(
				state.getInt("level"), 
				state.getInt("request"), 
				state.getString("msg"), 
				state.getString("sub-msg"), 
				helpId = state.getInt("help-id"));
			
			final int buttonTextId = state.getInt("button-text-id");
			final int timeLeft = state.getInt("timeleft");
			
			if (buttonTextId > 0) {
				this.buttonTextId = buttonTextId;
				final Button okButton = getButton(BUTTON_POSITIVE);
				// getButton can return null before the dialog has been created. In that case only
				// the id is kept.
				if (okButton != null) {
					okButton.setText(buttonTextId);
				}
			}
			if (timeLeft > 0) {
				resetCountdown();
				this.timeLeft = timeLeft;
				// Calling the handler with no message shows the count at once. For example, 5 is
				// shown, timeLeft drops to 4 and the next tick is scheduled on the following full
				// second.
				countdownHandler.handleMessage(null);
			}
		}
	}
	
	/**
	 * Overridden so that every dismissal stops further ticks before the dialog closes.
	 */
	public final void dismiss() {
		resetCountdown();
		super.dismiss();
	}
}
