/*
 * Formats a gain value in decibels by passing it through AudioUtil.gain2db before formatting.
 */
package com.dorlalin.free.tapemachine.view;

import com.dorlalin.free.tapemachine.engine.AudioUtil;

final public class DecibelFormat extends FloatFormatter
{
    @Override
    final public float convert( float value )
    {
        return AudioUtil.gain2db( value );
    }
}
