/*
 * A Runnable that, when run, hands the state captured at construction to
 * engine.listener.onEngineStateChanged.
 */
package com.dorlalin.free.tapemachine.engine;

final class EngineStateDispatcher implements Runnable 
{
	final AudioEngine engine;
	final int state;
	
	/* package */ EngineStateDispatcher(AudioEngine engine, int state) 
	{
		this.engine = engine;
		this.state = state;
	}
	
	@Override
	public final void run() 
	{
		engine.listener.onEngineStateChanged(state);
	}
}
