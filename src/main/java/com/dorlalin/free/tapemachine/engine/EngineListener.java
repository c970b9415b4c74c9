package com.dorlalin.free.tapemachine.engine;

/**
 * Interface definition used for callbacks on an AudioEngine state.
 * 
 *
 */

public interface EngineListener 
{	
	/**
	 * Notifies a position reached during processing.
	 * 
	 * @param bytes the position.
	 */
	public void onProgress(int bytes);
	/**
	 * Notifies a seek.
	 * 
	 * @param engine the current audio engine.
	 * @param bytes the seek position.
	 */
	public void onSeek(AudioEngine engine, int bytes);
	/**
	 * Notifies an error of the given engine.
	 * @param engine the current audio engine.
	 * @param error the error that occurred.
	 */
	public void onEngineError(AudioEngine engine, AudioEngineException error);
	/**
	 * Notifies an error.
	 * 
	 * @param exception the exception that occurred.
	 */
	public void onError(AudioEngineException exception);
}
