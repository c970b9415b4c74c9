/*
 * Detects two-finger pinches and reports zoom ratios to a ZoomListener. Multi-touch MotionEvent
 * methods and constants are looked up by reflection in the constructor; if any lookup fails,
 * detection stays off and onMotionEvent never consumes events. With two pointers it measures their
 * distance and reports the ratio to a reference span, which is reset on a new pinch or a jump and
 * is advanced when the listener asks. isActive also reports true for holdMillis after a pinch
 * ends.
 */
package com.dorlalin.free.tapemachine.view;

import android.os.SystemClock;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.dorlalin.free.tapemachine.common.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PinchDetector
{
    /**
     * Parameter list for the getX, getY and getPressure lookups, which take a pointer index.
     */
    private static final Class[] intArgTypes = { int.class };
    /**
     * Reused for every reflective call, so one detector must not be driven from two threads at
     * once.
     */
    private Object[] invokeArgs = new Object[ 1 ];
    private Method getXMethod;
    private Method getYMethod;
    private Method getPressureMethod;
    private Method getPointerCountMethod;
    private int actionPointerDown;
    private int actionPointerUp;
    private int actionMask;
    private int actionPointerIdMask;
    private int actionPointerIdShift;
    private boolean supported;
    private boolean zooming;    // Two-pointer gesture in progress
    ZoomListener listener;
    /**
     * Reference distance between the two pointers; -1 means no reference yet.
     */
    private float lastSpan;
    /**
     * Uptime in milliseconds when the last pinch ended; isActive compares against it.
     */
    private long lastUpTime;
    private int holdMillis = 300;


    public PinchDetector( ZoomListener listener )
    {
        this.listener = listener;

        try
        {
            getXMethod = MotionEvent.class.getMethod( "getX", intArgTypes );
            getYMethod = MotionEvent.class.getMethod( "getY", intArgTypes );
            getPressureMethod = MotionEvent.class.getMethod( "getPressure", intArgTypes );
            getPointerCountMethod = MotionEvent.class.getMethod( "getPointerCount" );
            actionMask = MotionEvent.class.getField( "ACTION_MASK" ).getInt( null );
            actionPointerDown = MotionEvent.class.getField( "ACTION_POINTER_DOWN" ).getInt( null );
            actionPointerUp = MotionEvent.class.getField( "ACTION_POINTER_UP" ).getInt( null );
            actionPointerIdMask = MotionEvent.class.getField( "ACTION_POINTER_ID_MASK" ).getInt( null );
            actionPointerIdShift = MotionEvent.class.getField( "ACTION_POINTER_ID_SHIFT" ).getInt( null );
            // Reached only if every lookup succeeded; any exception leaves supported false, so no
            // reflected member is used, even one found before the failure.
            supported = true;
            Log.debug( PinchDetector.class.getSimpleName(), "compatible, enabled" );
        }
        catch( Exception ex )
        {
            Log.debug( PinchDetector.class.getSimpleName(), "incompatible, disabled" );
        }

        lastSpan = -1f;
    }


    final public boolean onMotionEvent( MotionEvent event )
    {
        boolean consumed = false;
        
        if( supported )
        {
            // getPointerCount returns 1 if its call fails, so a failure never starts a pinch.
            if( getPointerCount( event ) == 2 )
            {
                // Bi-touch detected, applies zoom
                float x = getX( event, 0 ) - getX( event, 1 );
                float y = getY( event, 0 ) - getY( event, 1 );
                float span = FloatMath.sqrt( y * y + x * x );
                // A reference of -1 makes the ratio negative, and a reference of 0 makes it
                // infinite or NaN; the checks below send all of these to a reset.
                float ratio = span / lastSpan;

                // Out-of-range ratio or new pinch: take the span as reference
                if( !( ratio <= 2f ) || !( ratio >= .5f ) || !zooming || !( lastSpan >= 0f ) )
                {
                    // For example, reference 100 and span 250 give 2.5: nothing is reported and
                    // 250 becomes the reference; the negated tests also catch NaN.
                    lastSpan = span;
                }
                // Filter trembling
                else if( ratio >= 1.01f || ratio <= .990099f )
                {
                    // User-driven zoom
                    if( listener.onZoom( ratio ) )
                    {
                        // Dead band of 1% either way (.990099 is 1/1.01): 100 to 100.5 reports
                        // nothing, while 100 to 102 reports 1.02 and rebases only if the listener
                        // returns true.
                        lastSpan = span;
                    }
                }

                // Every two-pointer event is consumed, even when it only resets the reference.
                zooming = true;
                consumed = true;  // Zoom detected
            }
            else
            {
                // Not two pointers: reset the span, end the pinch on release
                lastSpan = -1f;
                // The low bit is set for ACTION_UP (1) and ACTION_CANCEL (3), among others; the
                // pointer-index bits above bit 7 do not affect the test.
                if( ( event.getAction() & 1 ) > 0 && zooming )
                {
                    lastUpTime = SystemClock.uptimeMillis();
                    zooming = false;
                    consumed = false;  // Upon end, one last event is not consumed
                }
                else
                {
                    // While a pinch is marked, other events, such as those from the one finger
                    // left down, are swallowed.
                    consumed = zooming;
                }
            }
        }

        return consumed;
    }


    /**
     * Invokes a MotionEvent method taking a pointer index.
     */
    private float invokeFloat( MotionEvent e, Method m, int param )
    {
        float value = 0f;

        if( m != null )
        {
            invokeArgs[ 0 ] = param;

            try
            {
                // Failures are logged and leave the result at 0.
                value = (Float)m.invoke( e, invokeArgs );
            }
            catch( IllegalArgumentException ex )
            {
                Log.debug( PinchDetector.class.getSimpleName(), ex.getMessage() );
            }
            catch( IllegalAccessException ex )
            {
                Log.debug( PinchDetector.class.getSimpleName(), ex.getMessage() );
            }
            catch( InvocationTargetException ex )
            {
                Log.debug( PinchDetector.class.getSimpleName(), ex.getMessage() );
            }
        }

        return value;
    }


    private float getX( MotionEvent event, int pointerIndex )
    {
        return invokeFloat( event, getXMethod, pointerIndex );
    }


    private float getY( MotionEvent event, int pointerIndex )
    {
        return invokeFloat( event, getYMethod, pointerIndex );
    }


    /**
     * Invoke getPointerCount method.
     * 
     * @return The number of active pointers.
     */
    private int getPointerCount( MotionEvent event )
    {
        // Stays 1 when the method is missing or the call fails, so no pinch is detected.
        int value = 1;

        if( getPointerCountMethod != null )
        {
            try
            {
                value = (Integer)getPointerCountMethod.invoke( event );
            }
            catch( IllegalArgumentException ex )
            {
                Log.debug( PinchDetector.class.getSimpleName(), ex.getMessage() );
            }
            catch( IllegalAccessException ex )
            {
                Log.debug( PinchDetector.class.getSimpleName(), ex.getMessage() );
            }
            catch( InvocationTargetException ex )
            {
                Log.debug( PinchDetector.class.getSimpleName(), ex.getMessage() );
            }
        }

        return value;
    }


    final public boolean isActive()
    {
        // lastUpTime starts at 0, so before any pinch only zooming counts, unless the clock is
        // within 300 ms of boot.
        return zooming || SystemClock.uptimeMillis() - lastUpTime < holdMillis;
    }
}
