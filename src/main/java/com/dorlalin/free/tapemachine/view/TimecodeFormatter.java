/*
 * Formats a time in seconds as a timecode into a char array the caller supplies, in place of
 * FloatFormatter's number output; setFormat ignores unit and keeps only precision.
 */
package com.dorlalin.free.tapemachine.view;

import com.dorlalin.free.tapemachine.common.TextUtil;

final public class TimecodeFormatter extends FloatFormatter
{
    @Override
    final public void setFormat( int precision, CharSequence unit )
    {
        this.precision = precision;
    }

    /**
     * The pattern is ignored. precision only decides the flag passed to appendTimecode, and chars
     * must fit the whole timecode.
     */
    @Override
    final public int formatTo( char[] chars, float seconds )
    {
        // Every instance shares this static buffer, so formatTo must never run on two instances at
        // once.
        buffer.delete( 0, buffer.length() );
        // precision 0 or below passes false and any value above 0 passes true; no other difference
        // is made.
        TextUtil.appendTimecode( buffer, seconds, precision > 0 );
        buffer.getChars( 0, buffer.length(), chars, 0 );
        // The count of chars written, so the caller knows how much of chars holds the timecode.
        return buffer.length();
    }

    private static StringBuilder buffer = new StringBuilder();
    /**
     * Set by setFormat and read only as precision > 0.
     */
    int precision;
}
