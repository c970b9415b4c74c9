/*
 * Alert-style confirmation dialog with a message, optional help text and a don't-show-again
 * checkbox that starts hidden. Callers configure it with setConfirm, and optionally with
 * setDontShowVisible, setButtonTexts, setConfirmCallback and setPayload. Button presses go through
 * a ConfirmClickListener and checkbox changes through a DontShowListener. Both read the
 * package-visible callback, payload and resultCode fields. Only the positive and neutral buttons
 * are created, so the callback gets onResult(true) for OK and onCancel for the neutral button.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorlalin.free.tapemachine.R;

public final class ConfirmDialog extends FullscreenDialog {
    ConfirmCallback confirmCallback;
	Object payload;
    /**
     * A field initializer runs before the constructor body, so the listener already exists when
     * setButton passes it in.
     */
    private DialogInterface.OnClickListener clickListener = new ConfirmClickListener(this);
    private TextView messageView;
	private TextView helpView;
	private CheckBox dontShowBox;
	/**
	 * Non-zero while an answer is pending. The click listener reports only when the value is
	 * positive and then clears it to 0.
	 */
	int resultCode;

	protected ConfirmDialog(final Context context, final int titleId) {
		super(context);

		if (titleId > 0) {
			setTitle(context.getString(titleId));
		}
		setIcon(android.R.drawable.ic_dialog_alert);
		setButton(BUTTON_POSITIVE, context.getText(R.string.ok), clickListener);
		setButton(BUTTON_NEUTRAL, context.getText(R.string.cancel), clickListener);

	    final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View layout = inflater.inflate(R.layout.simple_dialog, null);
	    setView(layout);
	    messageView = (TextView) layout.findViewById(R.id.error_msg);
	    helpView = (TextView) layout.findViewById(R.id.error_help);
	    dontShowBox = (CheckBox) layout.findViewById(R.id.error_skip);
	    dontShowBox.setOnCheckedChangeListener(new DontShowListener(this));
	}

	/**
	 * Re-arms the dialog for a new question. It stores the code, restores the default OK and
	 * Cancel labels that setButtonTexts may have changed, and unticks and hides the checkbox.
	 */
	public final void setConfirm(final int resultCode, final String message, final int helpId) {
		this.resultCode = resultCode;

		getButton(BUTTON_POSITIVE).setText(R.string.ok);
		getButton(BUTTON_NEUTRAL).setText(R.string.cancel);
		messageView.setText(message);

		if (helpId == 0) {
			helpView.setVisibility(View.GONE);
		} else {
			helpView.setVisibility(View.VISIBLE);
			helpView.setText(helpId);
		}
		// resultCode is already updated at this point. If the box was ticked, unticking it makes
		// DontShowListener report showAgain true for the new code.
		dontShowBox.setChecked(false);
		dontShowBox.setVisibility(View.GONE);
	}

	public final void setDontShowVisible(final boolean visible) {
		dontShowBox.setText(R.string.dont_show_again);
		dontShowBox.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * An id of zero or below leaves that button's current label unchanged.
	 */
	public final void setButtonTexts(final int yesText, final int noText) {
		if (yesText > 0) {
			getButton(BUTTON_POSITIVE).setText(yesText);
		}
		if (noText > 0) {
			getButton(BUTTON_NEUTRAL).setText(noText);
		}
	}

	public final void setConfirmCallback(final ConfirmCallback confirmCallback) {
		this.confirmCallback = confirmCallback;
	}

	public final void setPayload(Object payload) {
		this.payload = payload;
	}
}
