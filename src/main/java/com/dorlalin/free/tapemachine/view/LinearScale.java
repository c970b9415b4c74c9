/*
 * Maps a value to its 0-to-1 position within a range and back: normalize(25, 0, 100) gives 0.25,
 * and interpolate(0.25, 0, 100) gives 25.
 */
package com.dorlalin.free.tapemachine.view;

public class LinearScale
{
    public float normalize( float unconvertedValue, float minConverted, float maxConverted )
    {
        return ( unconvertedValue - minConverted ) / ( maxConverted - minConverted );
    }

    public float interpolate( float ratio, float unconvertedMin, float unconvertedMax )
    {
        return ratio * ( unconvertedMax - unconvertedMin ) + unconvertedMin;
    }
}
