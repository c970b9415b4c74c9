/*
 * Checked base type that lets callers catch every engine exception in one clause.
 */
package com.dorlalin.free.tapemachine.engine;

/**
 *	Base class for the exceptions of the audio engine.
 */

public abstract class AudioEngineException extends Exception 
{
	public AudioEngineException(String reason) 
	{
		super(reason);
	}
}
