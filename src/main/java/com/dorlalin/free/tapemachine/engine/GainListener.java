package com.dorlalin.free.tapemachine.engine;

public interface GainListener 
{
	void onGainChanged(float percent);
}
