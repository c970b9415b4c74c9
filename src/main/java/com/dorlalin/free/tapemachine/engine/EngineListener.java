package com.dorlalin.free.tapemachine.engine;

/**
 * Interface definition used for callbacks on an AudioEngine state.
 * 
 *
 */

public interface EngineListener 
{	
	/**
	 * Notifies an engine status: 2 while the input opens, 0 afterwards.
	 * 
	 * @param state the status.
	 */
	public void onEngineStateChanged(int state);
	/**
	 * Notifies that the audio thread runs.
	 * 
	 * @param engine the current audio engine.
	 * @param sampleRate its sample rate.
	 */
	public void onEngineStarted(AudioEngine engine, int sampleRate);
	/**
	 * Notifies an error that ends the given engine.
	 * @param engine the current audio engine.
	 * @param error the error that occurred.
	 */
	public void onEngineFailed(AudioEngine engine, AudioEngineException error);
	/**
	 * Notifies an error that the engine survives.
	 * 
	 * @param exception the exception that occurred.
	 */
	public void onEngineError(AudioEngineException exception);
}
