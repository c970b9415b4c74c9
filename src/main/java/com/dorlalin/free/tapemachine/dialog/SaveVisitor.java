/*
 * On Apply, writes each titled parameter to the dialog's store under the dialog title. Parameters
 * without a title are skipped.
 */
package com.dorlalin.free.tapemachine.dialog;

import com.dorlalin.free.tapemachine.view.Parameter;

final class SaveVisitor implements ParameterVisitor {
	final ParameterDialog dialog;

	SaveVisitor(final ParameterDialog dialog) {
		this.dialog = dialog;
	}

	public final void visit(final Parameter param) {
		if (param.getTitle() != null) { 
			dialog.parameterStore.saveParameter(dialog.title, param);
		}
	}
}
