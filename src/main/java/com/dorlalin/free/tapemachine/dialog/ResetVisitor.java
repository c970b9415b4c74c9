/*
 * Sets each parameter's layout mode and label position, one set for portrait and another for every
 * other orientation. It then rebuilds the parameter so the change shows.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.content.res.Configuration;

import com.dorlalin.free.tapemachine.view.Parameter;

final class ResetVisitor implements ParameterVisitor {
	final int mode;

	ResetVisitor(final int mode) {
		this.mode = mode;
	}

	public final void visit(final Parameter param) {
		if (mode == Configuration.ORIENTATION_PORTRAIT) {
			param.setLayoutMode(2);
			param.setLabelPosition(3);
		} else {
			param.setLayoutMode(0);
			param.setLabelPosition(0);
		}
		param.rebuild();
	}
}
