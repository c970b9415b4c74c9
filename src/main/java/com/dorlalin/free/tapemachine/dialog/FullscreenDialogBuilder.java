/*
 * AlertDialog builder whose create applies the shared fullscreen setting and requests no title bar
 * before returning the dialog.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Window;

public final class FullscreenDialogBuilder extends AlertDialog.Builder {
	public FullscreenDialogBuilder(final Context context) {
		super(context);
	}

	public final AlertDialog create() {
		final AlertDialog dlg = super.create();
		FullscreenDialog.applyFullscreen(dlg.getWindow());
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dlg;
	}
}
