/*
 * Loads each titled parameter's value from the dialog's store under the dialog title. Parameters
 * without a title are skipped.
 */
package com.dorlalin.free.tapemachine.dialog;

import com.dorlalin.free.tapemachine.view.Parameter;

final class LoadVisitor implements ParameterVisitor {
	final ParameterDialog dialog;

	LoadVisitor(final ParameterDialog dialog) {
		this.dialog = dialog;
	}

	public final void visit(final Parameter param) {
		if (param.getTitle() != null) {
			dialog.parameterStore.loadParameter(dialog.title, param);
		}
	}
}
