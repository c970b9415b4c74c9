/*
 * Stream exception for a failed output stream. Unlike InputStreamException, it carries the minimum
 * buffer size passed by the caller instead of -1.
 */
package com.dorlalin.free.tapemachine.engine;

/**
 *	Occurs when the output stream could not be created.
 * 
 */
public final class OutputStreamException extends AudioStreamException 
{
	/**
	 * Creates a new exception, with sample rate and minimum buffer size.
	 * 
	 * @param sampleRate the sample rate.
	 * @param minBufferSize the minimum buffer size.
	 */
	public OutputStreamException(int sampleRate, int minBufferSize)
	{
		super("Failed to create output stream", sampleRate, minBufferSize);
	}
}
