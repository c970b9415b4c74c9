/*
 * Scale with a quadratic curve: interpolate squares the ratio and normalize takes the square root,
 * so they invert each other; ratio 0.5 over 0 to 100 gives 25, and 25 normalizes to 0.5.
 */
package com.dorlalin.free.tapemachine.view;

final public class SquareScale extends LinearScale
{
    @Override
    final public float normalize( float value, float minConverted, float maxConverted )
    {
        return (float)Math.sqrt( super.normalize( value, minConverted, maxConverted ) );
    }

    @Override
    final public float interpolate( float ratio, float unconvertedMin, float unconvertedMax )
    {
        return ratio * ratio * ( unconvertedMax - unconvertedMin ) + unconvertedMin ;
    }
}
