/*
 * Stream exception whose buffer size is unknown, so minBufferSize is always -1.
 */
package com.dorlalin.free.tapemachine.engine;

public final class InputStreamException extends AudioStreamException 
{
	public InputStreamException(int sampleRate) 
	{
		super("Failed to create input stream", sampleRate, -1);
	}
}
