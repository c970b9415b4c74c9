/*
 * Parameter listener that stores every change, truncated to int, in the FileSaveDialog's quality
 * field, whether or not the change is done.
 */
package com.dorlalin.free.tapemachine.dialog;

import com.dorlalin.free.tapemachine.view.Parameter;
import com.dorlalin.free.tapemachine.view.ParameterListener;

final class IntValueListener implements ParameterListener {
	private final FileSaveDialog dialog;

	IntValueListener(final FileSaveDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void onParameterChanged(final Parameter param, final float value, final boolean done) {
		dialog.quality = (int)value;
	}
}
