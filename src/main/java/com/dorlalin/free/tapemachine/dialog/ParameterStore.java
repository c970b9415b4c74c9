/*
 * Saves and loads a Parameter's value under a dialog title. ParameterDialog calls it once per
 * titled parameter.
 */
package com.dorlalin.free.tapemachine.dialog;

import com.dorlalin.free.tapemachine.view.Parameter;

public interface ParameterStore {
	public void saveParameter(final String title, final Parameter param);
	public void loadParameter(final String title, final Parameter param);
}
