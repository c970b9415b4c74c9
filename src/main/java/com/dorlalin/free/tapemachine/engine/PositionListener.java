/*
 * Receives a playback position in seconds, as a float.
 */
package com.dorlalin.free.tapemachine.engine;

public interface PositionListener 
{
	void onPositionChanged(float seconds);
}
