/*
 * Builds a full-window dialog from an inflated layout resource and can send the clicks of every
 * Button and ImageButton inside it to one listener. The constructor applies the shared fullscreen
 * flag to the window before inflating. setButtonsListener then walks the stored content view
 * recursively and hands each button to a ClickBinder. The class also keeps the id and dismissable
 * flag that DialogStateHolder declares.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.dorlalin.free.tapemachine.R;

public class BaseDialog extends Dialog implements DialogStateHolder {
	private int dialogId;
	private boolean dismissable;
    private View contentView;

    public BaseDialog(final Context context, final int resId) {
		super(context, R.style.BaseDialog);

		FullscreenDialog.applyFullscreen(getWindow());
		
		// The inflated root is kept so that setButtonsListener can walk the same tree later.
		contentView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null);
		setContentView(contentView);
	}
	
	/**
	 * Depth-first walk. A button is visited and not searched further. Other ViewGroups are
	 * searched child by child, and any other view is skipped.
	 */
	private static void visitButtons(final View view, final ViewVisitor visitor) {
		if (view instanceof Button || view instanceof ImageButton) {
			visitor.visit(view);
		} else if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			final int count = group.getChildCount();
			for (int i = 0; i < count; i++) {
				visitButtons(group.getChildAt(i), visitor);
			}
		}
	}

	public final void setButtonsListener(final View.OnClickListener listener) {
		visitButtons(contentView, new ClickBinder(this, listener));
	}

	public final void setDialogId(int dialogId) {
		this.dialogId = dialogId;
	}
	
	public final int getDialogId() {
		return dialogId;
	}
	
	public final void setDismissable(boolean dismissable) {
		this.dismissable = dismissable;
	}
	
	public final boolean isDismissable() {
		return dismissable;
	}
	
	public final void setMode(int orientation) {
		
	}
}
