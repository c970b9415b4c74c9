/*
 * Runnable that reports a fatal engine error to the engine's listener through onEngineFailed, on
 * whatever thread executes it.
 */
package com.dorlalin.free.tapemachine.engine;

final class ErrorDispatcher implements Runnable 
{
	final AudioEngine engine;
	final AudioEngineException error;

	/* package */ ErrorDispatcher(AudioEngine engine,	AudioEngineException error) 
	{
		this.engine = engine;
		this.error = error;
	}
	
	@Override
	public final void run() 
	{
		engine.listener.onEngineFailed(engine, error);
	}
}
