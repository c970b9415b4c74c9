/*
 * AlertDialog base that applies a process-wide fullscreen flag to its window and takes its title
 * from a DialogLayout passed to setView. It also tracks an orientation mode. applyFullscreen runs
 * in constructors, so setFullscreen affects only dialogs built after the call. setMode calls
 * onModeChanged only when the value changes, which lets subclasses lay themselves out again. The
 * class also stores the id and dismissable flag declared by DialogStateHolder.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dorlalin.free.tapemachine.view.DialogLayout;

public class FullscreenDialog extends AlertDialog implements DialogStateHolder {
	/**
	 * Shared by every dialog, including BaseDialog and FullscreenDialogBuilder, through
	 * applyFullscreen.
	 */
	private static boolean fullscreen = false;
	private int dialogId;
	private boolean dismissable;
	/**
	 * Starts as landscape, so setMode with ORIENTATION_LANDSCAPE does nothing until the mode has
	 * changed once.
	 */
	private int mode = Configuration.ORIENTATION_LANDSCAPE;

	/**
	 * Constructs an alert dialog.
	 * 
	 * @param context
	 *            the context
	 */
	protected FullscreenDialog(final Context context) {
		super(context);

		applyFullscreen(getWindow());
	}
	
	/**
	 * A DialogLayout that returns a null title keeps the current title.
	 */
	private void applyLayoutTitle(final View v) {
		if (v instanceof DialogLayout) {
			final CharSequence title = ((DialogLayout) v).getTitle();
			if (title != null) {
				setTitle(title);
			}
		}
	}

	public void setView(final View v) {
		super.setView(v);
		applyLayoutTitle(v);
	}
	public void setView(final View v, final int l, final int t, final int r, final int b) {
		super.setView(v, l, t, r, b);		
		applyLayoutTitle(v);
	}

	/**
	 * When the flag is off the window is left as it is. This method never clears the flag.
	 */
	protected static void applyFullscreen(final Window window) {
		if (fullscreen) {
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public static void setFullscreen(final boolean bOn) {
		fullscreen = bOn;	
	}
	
	protected void onModeChanged(final int mode) {
	}

	public final void setMode(final int mode) {
		if (mode != this.mode) {
			this.mode = mode;
			onModeChanged(mode);
		} 
	}
	
	protected final int getMode() {
		return mode;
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
}
