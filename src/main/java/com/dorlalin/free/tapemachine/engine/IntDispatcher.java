package com.dorlalin.free.tapemachine.engine;

final class IntDispatcher implements Runnable 
{
	final AudioEngine engine;
	final int position;
	
	/* package */ IntDispatcher(AudioEngine engine, int position) 
	{
		this.engine = engine;
		this.position = position;
	}
	
	@Override
	public final void run() 
	{
		engine.listener.onEngineStateChanged(position);
	}
}
