/*
 * Builds a printf-style pattern from a precision and an optional unit, then formats a value into a
 * caller's char array through TextUtil.formatFloat; subclasses change the value first by
 * overriding convert.
 */
package com.dorlalin.free.tapemachine.view;

import com.dorlalin.free.tapemachine.common.TextUtil;

public class FloatFormatter
{
    public FloatFormatter()
    {
        setFormat( 0, null );
    }

    public void setFormat( int precision, CharSequence unit )
    {
        pattern = "%." + precision + "f";

        if( unit != null )
        {
            // Percent signs in the unit are doubled so the pattern prints them as literals:
            // precision 1 with unit "%" gives "%.1f%%".
            pattern += unit.toString().replace( "%", "%%" ); ;
        }
    }

    public float convert( float value )
    {
        return value;
    }

    public int formatTo( char chars[], float value )
    {
        return TextUtil.formatFloat( chars, pattern, convert( value ) );
    }

    private String pattern;
}
