/*
 * Visitor run by the ParameterDialog constructor. It makes the dialog each parameter's change
 * listener and applies the layout for the given orientation mode.
 */
package com.dorlalin.free.tapemachine.dialog;

import com.dorlalin.free.tapemachine.view.Parameter;

final class ListenerBinder implements ParameterVisitor {
	final ParameterDialog dialog;
	final int mode;

	ListenerBinder(final ParameterDialog dialog, final int mode) {
		this.dialog = dialog;
		this.mode = mode;
	}

	public final void visit(final Parameter param) {
		param.setOnValueChangeListener(dialog);
		ParameterDialog.bindParameters(param, mode);
	}
}
