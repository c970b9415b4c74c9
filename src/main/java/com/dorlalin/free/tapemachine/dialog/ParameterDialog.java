/*
 * Settings dialog that inflates a layout, finds every Parameter view in it and offers Apply and
 * Cancel. Values are loaded from an optional ParameterStore on the first show and written back to
 * it on Apply, both keyed by the dialog title, and the ApplyCallback is then told. One recursive
 * view walk drives loading, saving, listener binding and the portrait or landscape relayout that
 * follows a mode change.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlalin.free.tapemachine.R;
import com.dorlalin.free.tapemachine.view.Parameter;
import com.dorlalin.free.tapemachine.view.ParameterListener;

public final class ParameterDialog extends FullscreenDialog implements DialogInterface.OnClickListener, ParameterListener {
	private ApplyCallback changeListener;
	/**
	 * Set on the first show so stored values are loaded only once. Later shows keep whatever the
	 * views hold.
	 */
	private boolean applied;
	ParameterStore parameterStore;
	ViewGroup container;
	String title;

	public ParameterDialog(final Context context, final String title, final int resId) {
		super(context);

		this.title = title;
		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.apply), this);
		setButton(DialogInterface.BUTTON_NEUTRAL, context.getText(R.string.cancel), this);

		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		container = (ViewGroup)inflater.inflate(resId, null);
		setView(container);
		// Binds with the starting landscape mode, because setMode cannot have been called yet.
		visitParameters(container, new ListenerBinder(this, getMode()));
	}

	public final void setApplyCallback(final ApplyCallback changeListener) {
		this.changeListener = changeListener;
	}

	public final void setParameterStore(final ParameterStore parameterStore) {
		this.parameterStore = parameterStore;
	}

	/**
	 * Depth-first walk. A Parameter is visited without searching inside it, and any other
	 * ViewGroup is searched child by child.
	 */
	private static void visitParameters(final View view, final ParameterVisitor visitor) {
		if (view instanceof Parameter) {
			visitor.visit((Parameter) view);
		} else if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			final int count = group.getChildCount();
			for (int i = 0; i < count; i++) {
				visitParameters(group.getChildAt(i), visitor);
			}
		}
	}

	public final void onParameterChanged(final Parameter parameter, final float value, final boolean done) {
		// values are only applied through the positive button
	}

	public final void onClick(final DialogInterface dialog, final int whichButton) {
		if (whichButton == DialogInterface.BUTTON_POSITIVE) {
			// Without an ApplyCallback nothing is saved either, even when a store is set. The
			// neutral button does nothing here beyond the default dismissal.
			if (changeListener != null) {
				if (parameterStore != null) {
					visitParameters(container, new SaveVisitor(this));
				}
				changeListener.onApply(this, title);
			}
		}
	}

	public final Parameter findParameter(final int id) {
		// The cast fails if the id belongs to a view that is not a Parameter.
		return (Parameter) findViewById(id);
	}

	/**
	 * Static, so any view tree can be laid out again. ResetVisitor picks portrait or landscape
	 * settings for each Parameter.
	 */
	public static void bindParameters(View view, final int mode) {
		visitParameters(view, new ResetVisitor(mode));
	}

	protected final void onModeChanged(final int mode) {
		bindParameters(container, mode);
	}

	public final void show() {
		// If the store is set only after the first show, nothing is ever loaded from it.
		if (!applied) {
			if (parameterStore != null) {
				visitParameters(container, new LoadVisitor(this));
			}
			applied = true;
		}
		super.show();
	}
}
