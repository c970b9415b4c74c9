/*
 * Receives license outcomes: onAllowed, or onError with an int code.
 */
package com.dorlalin.free.tapemachine.engine;

public interface LicenseListener 
{
	public abstract void onError(int code);
	public abstract void onAllowed();
}
