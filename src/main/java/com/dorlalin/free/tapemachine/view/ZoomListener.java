package com.dorlalin.free.tapemachine.view;

/**
 * Zoom listener.
 */
public interface ZoomListener
{
    /**
     * Zoom-changed event handler.
     * 
     * @param ratio Zoom ratio to be applied.
     * 
     * @return True to make the current span the reference for later ratios.
     */
    boolean onZoom( float ratio );
}
