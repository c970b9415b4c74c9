/*
 * Checked exception carrying only a reason, extending Exception rather than AudioEngineException.
 */
package com.dorlalin.free.tapemachine.engine;

public final class AudioEngineFailureException extends Exception
{
	public AudioEngineFailureException(String reason) 
	{
		super(reason);
	}
}
