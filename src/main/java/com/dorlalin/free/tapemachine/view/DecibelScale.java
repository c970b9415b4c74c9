/*
 * Maps between gain values and slider ratios linearly in decibels: both methods turn gains into dB
 * and apply LinearScale's arithmetic, and interpolate turns the result back into a gain.
 */
package com.dorlalin.free.tapemachine.view;

import com.dorlalin.free.tapemachine.engine.AudioUtil;

final public class DecibelScale extends LinearScale
{
    @Override
    final public float interpolate( float ratio, float min, float max )
    {
        return AudioUtil.db2gain( super.interpolate(
            ratio, AudioUtil.gain2db( min ), AudioUtil.gain2db( max ) ) );
    }


    @Override
    final public float normalize( float value, float min, float max )
    {
        return super.normalize(
            AudioUtil.gain2db( value ), AudioUtil.gain2db( min ), AudioUtil.gain2db( max) );
    }
}
