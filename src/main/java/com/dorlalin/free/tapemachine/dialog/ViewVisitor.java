/*
 * Callback for each button view found by BaseDialog's recursive walk.
 */
package com.dorlalin.free.tapemachine.dialog;

import android.view.View;

interface ViewVisitor {
	void visit(final View view);
}
