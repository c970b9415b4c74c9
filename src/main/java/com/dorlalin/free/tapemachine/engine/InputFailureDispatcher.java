/*
 * Runnable that reports a non-fatal InputStreamException to the engine's listener, using the
 * sample rate read at run time.
 */
package com.dorlalin.free.tapemachine.engine;

final class InputFailureDispatcher implements Runnable 
{
	final AudioEngine engine;

	/* package */ InputFailureDispatcher(AudioEngine engine) 
	{
		this.engine = engine;
	}
	
	@Override
	public final void run() 
	{
		engine.listener.onEngineError(new InputStreamException(engine.sampleRate));
	}
}
