/*
 * Callbacks the render thread calls in order: onSurfaceCreated once EGL is up, onSurfaceChanged
 * with each new size, then onDrawFrame for each frame.
 */
package com.dorlalin.free.tapemachine.view;

import javax.microedition.khronos.opengles.GL10;

public interface Renderer
{
    public abstract void onDrawFrame( GL10 gl );

    public abstract void onSurfaceChanged( GL10 gl, int width, int height );

    public abstract void onSurfaceCreated( GL10 gl );
}
