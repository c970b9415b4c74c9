/*
 * AudioEngineException subtype that adds no fields, so callers tell it apart by type alone.
 */
package com.dorlalin.free.tapemachine.engine;

public final class AudioEngineStateException extends AudioEngineException 
{
	public AudioEngineStateException(String reason) 
	{
		super(reason);
	}
}
