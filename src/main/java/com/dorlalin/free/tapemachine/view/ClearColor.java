/*
 * Stores a background color as four GL fixed-point channels and sets it as the GL clear color when
 * apply is called.
 */
package com.dorlalin.free.tapemachine.view;

import javax.microedition.khronos.opengles.GL10;

public final class ClearColor
{
    private int alpha, red, green, blue;


    public ClearColor()
    {
        setColor( 0 );
    }


    /**
     * Each 8-bit channel lands in bits 8 to 15: 0xFF336699 gives alpha 0xFF00, red 0x3300, green
     * 0x6600, blue 0x9900, about 0.996, 0.2, 0.4 and 0.6 in 16.16 fixed point.
     */
    final public void setColor( int color )
    {
        // ARGB8 to RGBA16
        alpha = ( color >> 16 ) & 0xFF00;
        red   = ( color >>  8 ) & 0xFF00;
        green = ( color       ) & 0xFF00;
        blue  = ( color <<  8 ) & 0xFF00;
    }


    final public void apply( GL10 gl )
    {
        gl.glClearColorx( red, green, blue, alpha );
    }
}
