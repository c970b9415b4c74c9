/*
 * Callback interface that receives the new on or off state.
 */
package com.dorlalin.free.tapemachine.view;

public interface OnToggleListener
{
	public void onToggle( boolean status );
}
