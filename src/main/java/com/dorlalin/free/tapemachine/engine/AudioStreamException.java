/*
 * Abstract base for stream-creation exceptions. It appends the sample rate and minimum buffer size
 * to the message and keeps both values as public fields.
 */
package com.dorlalin.free.tapemachine.engine;

/**
 *	Exception class specialized for stream exceptions.
 *
 */
public abstract class AudioStreamException extends AudioEngineException
{
	/**
	 * Creates a new exception, with sample rate and minimum buffer size.
	 * 
	 * @param reason reason of the error.
	 * @param sampleRate the sample rate.
	 * @param minBufferSize the minimum buffer size.
	 */
	public AudioStreamException(String reason, int sampleRate, int minBufferSize)
	{
		// For example, a reason with 44100 and 512 produces reason + " (samplerate=44100,
		// minbuffersize=512)".
		super(reason + " (samplerate=" + sampleRate + ", minbuffersize=" + minBufferSize + ")");

		this.sampleRate = sampleRate;
		this.minBufferSize = minBufferSize;
	}

	/**
	 * The minimum buffer size.
	 */
	public int minBufferSize;
	/**
	 * The sample rate.
	 */
	public int sampleRate;
}
