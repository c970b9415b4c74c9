/*
 * Callback for each Parameter found by ParameterDialog's recursive view walk.
 */
package com.dorlalin.free.tapemachine.dialog;

import com.dorlalin.free.tapemachine.view.Parameter;

interface ParameterVisitor {
	public void visit(final Parameter param);
}
