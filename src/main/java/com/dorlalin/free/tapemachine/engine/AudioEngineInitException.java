/*
 * AudioEngineException subtype that carries only a reason message.
 */
package com.dorlalin.free.tapemachine.engine;

public final class AudioEngineInitException extends AudioEngineException
{
	public AudioEngineInitException(String reason) 
	{
		super(reason);
	}
}
