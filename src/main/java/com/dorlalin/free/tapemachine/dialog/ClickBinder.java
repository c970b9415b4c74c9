/*
 * Visitor that BaseDialog's button walk uses to give each visited view the same click listener.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.view.View;

final class ClickBinder implements ViewVisitor {
	final BaseDialog dialog;
	final View.OnClickListener listener;

	ClickBinder(final BaseDialog dialog, final View.OnClickListener listener) {
		this.dialog = dialog;
		this.listener = listener;
	}

	public final void visit(final View view) {
		view.setOnClickListener(listener);
	}
}
