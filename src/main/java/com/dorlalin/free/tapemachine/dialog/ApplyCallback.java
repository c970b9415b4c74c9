/*
 * Called with the ParameterDialog and its title when Apply is pressed.
 */
package com.dorlalin.free.tapemachine.dialog;

public interface ApplyCallback {
	public void onApply(final ParameterDialog dialog, final String title);
}
