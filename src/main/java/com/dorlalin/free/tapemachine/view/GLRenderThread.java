/*
 * Drives a Renderer on its own thread. Before EGL starts it takes a lock shared by all render
 * threads. Each pass runs the queued events, then waits until the thread is resumed with a nonzero
 * size. It recreates the surface after a size change or a release, and then draws and swaps a
 * frame. Other threads steer it through synchronized setters that change flags and notify the
 * waiting loop, and all this shared state is guarded by the thread object's own monitor. If EGL
 * fails to link, the thread runs the pending events, marks EGL missing and exits, and from then on
 * queueEvent runs events on the caller's thread.
 */
package com.dorlalin.free.tapemachine.view;

import android.opengl.GLSurfaceView;
import android.os.Process;

import com.dorlalin.free.tapemachine.common.Log;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

final class GLRenderThread extends Thread
{
    GLRenderThread( GLSurfaceViewCompat view, Renderer renderer )
    {
        this.view = view;
        this.renderer = renderer;
        // Starts dirty so the first pass creates the surface and calls onSurfaceChanged.
        sizeDirty = true;
        setName( "GLThread" );
    }


    @Override
    public final void run()
    {
        // changed makes onSurfaceCreated run on the first pass and again after each release;
        // locked tells finally whether the lock was actually taken.
        boolean changed = true;
        boolean locked = false;
        GL10 gl = null;

        // On Android's nice scale, 0 is the default and higher numbers mean lower priority, so 1
        // is slightly below normal.
        Process.setThreadPriority( 1 );

        try
        {
            try
            {
                // Waits while another render thread holds the lock; an interrupt here returns
                // before locked is set, so finally releases nothing.
                GLSurfaceViewCompat.rendererLock.acquire();
                locked = true;
            }
            catch( InterruptedException e )
            {
                return;
            }

            try
            {
                eglHelper = new EglHelper( view );
                eglHelper.start();

                // Each pass copies what it needs under the monitor, then creates surfaces and
                // draws outside it, so setters from other threads are not blocked by rendering.
                while( !exitRequested )
                {
                    int w = 0;
                    int h = 0;
                    Runnable event = null;
                    boolean sizeChanged = false;
                    boolean paused = false;

                    synchronized( this )
                    {
                        // Queued events run first on each pass, on this thread and in the order
                        // they were queued.
                        while( ( event = dequeueEvent() ) != null )
                            event.run();

                        // The release flag stays set, so the wait below holds until
                        // cancelReleaseSurface clears it; paused then restarts EGL and redoes
                        // creation and sizing.
                        if( releaseRequested )
                        {
                            eglHelper.finish();
                            paused = true;
                        }

                        // 1: render continuously
                        boolean readyToRun =
                            exitRequested ||
                            ( !releaseRequested && running &&
                                ( width > 0 && height > 0 &&
                                    ( needsDraw || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY ) ) );

                        // readyToRun is true when the thread may go on: exit requested, or
                        // running with a nonzero size and either a pending draw or mode 1.
                        while( !readyToRun )
                        {
                            // wait gives up the monitor; the condition is recomputed after every
                            // wakeup, so wakeups with nothing changed simply wait again.
                            wait();

                            readyToRun =
                            exitRequested ||
                            ( !releaseRequested && running &&
                                ( width > 0 && height > 0 &&
                                    ( needsDraw || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY ) ) );
                        }

                        // Events queued before exit still ran above; the break skips drawing and
                        // goes on to finish EGL.
                        if( exitRequested )
                            break;

                        // Copied and cleared under the monitor, so a setSize arriving during
                        // drawing sets sizeDirty again and is handled next pass rather than lost.
                        sizeChanged = sizeDirty;
                        w = width;
                        h = height;
                        sizeDirty = false;
                        needsDraw = false;
                    }

                    // After a release the thread restarts EGL and goes through surface creation,
                    // onSurfaceCreated and onSurfaceChanged again, as on the first pass.
                    if( paused )
                    {
                        changed = true;
                        sizeChanged = true;
                        eglHelper.start();
                    }

                    if( sizeChanged )
                    {
                        // gl is replaced only when the surface is recreated; passes without a size
                        // change reuse it.
                        gl = (GL10) eglHelper.createSurface( view.getHolder() );
                    }

                    if( changed )
                    {
                        renderer.onSurfaceCreated( gl );
                        changed = false;
                    }

                    if( sizeChanged )
                    {
                        renderer.onSurfaceChanged( gl, w, h );
                        sizeChanged = false;
                    }

                    if( w > 0 && h > 0 )
                    {
                        renderer.onDrawFrame( gl );
                        eglHelper.swap();
                    }
                }

                // Reached only through the exit break; EGL is finished before finally releases the
                // lock.
                eglHelper.finish();
            }
            catch( InterruptedException e )
            {
                // Interrupted while waiting: leave the thread
            }
            catch( LinkageError e )
            {
                // No usable EGL (as on a plain JVM): nothing is drawn, but the events queued so far
                // run here and later ones at once in queueEvent, so the scene gets every update
                Log.debugWithThrowable( "GLThread", "Rendering stopped", e );
                synchronized( this )
                {
                    // Set in the same synchronized block as the drain, so no event can be queued
                    // between the drain and the switch to running events directly.
                    eglMissing = true;
                    for( Runnable event; ( event = dequeueEvent() ) != null; )
                        event.run();
                }
            }
        }
        finally
        {
            if( locked )
                GLSurfaceViewCompat.rendererLock.release();
        }

        return;
    }

    final GLSurfaceViewCompat view;
    private boolean exitRequested = false;
    /**
     * Set by onResume and cleared by onPause; the loop waits while it is false.
     */
    private boolean running;
    private int width = 0;
    private int height = 0;
    /**
     * Cleared on every pass; in RENDERMODE_WHEN_DIRTY the loop proceeds only while it is true.
     */
    private boolean needsDraw = true;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private Renderer renderer = null;
    /**
     * Runnables in FIFO order, touched only under this object's monitor.
     */
    private ArrayList eventQueue = new ArrayList();
    private boolean sizeDirty;
    /**
     * Set without notify, so a waiting loop acts on it only at its next wakeup.
     */
    private boolean releaseRequested;
    /**
     * Created in run and used only on the render thread.
     */
    private EglHelper eglHelper;
    private boolean eglMissing;


    public final void setRenderMode( int mode )
    {
        // Accepts only the two GLSurfaceView modes, RENDERMODE_WHEN_DIRTY (0) and
        // RENDERMODE_CONTINUOUSLY (1).
        if( ( mode < GLSurfaceView.RENDERMODE_WHEN_DIRTY ) || ( mode > GLSurfaceView.RENDERMODE_CONTINUOUSLY ) )
        {
            throw new IllegalArgumentException( "renderMode" );
        }

        synchronized (this)
        {
            renderMode = mode;

            // Only the switch to continuous needs a wakeup; the switch to when-dirty takes effect
            // at the next check.
            if( mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY )
            {
                notify();
            }
        }
    }

    public final void onResume()
    {
        synchronized( this )
        {
            running = true;
            notify();
        }
    }

    public final void onPause()
    {
        synchronized( this )
        {
            running = false;
            notify();
        }
    }

    public final void requestReleaseSurface()
    {
        synchronized( this )
        {
            // No notify: a looping thread finishes EGL on its next pass, in continuous mode after
            // the current frame.
            releaseRequested = true;
        }
    }

    public final void cancelReleaseSurface()
    {
        synchronized( this )
        {
            releaseRequested = false;
            notify();
        }
    }

    public final void setSize( int w, int h )
    {
        synchronized( this )
        {
            // A zero width or height keeps the loop waiting.
            width = w;
            height = h;
            sizeDirty = true;
            notify();
        }
    }

    public final void requestExitAndWait()
    {
        synchronized( this )
        {
            exitRequested = true;
            notify();
        }

        // Wait for thread to exit
        try
        {
            // Blocks until run returns and the renderer lock is released.
            join();
        }
        catch( InterruptedException ex )
        {
            // Restores the caller's interrupt status; the render thread may still be running when
            // this returns.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * This does not notify. A waiting thread runs the event only once something else wakes it.
     * Without EGL the event runs at once, on the caller's thread.
     */
    public final void queueEvent( Runnable r )
    {
        synchronized( this )
        {
            if( eglMissing )
                r.run();
            else
                eventQueue.add( r );
        }
    }


    private Runnable dequeueEvent()
    {
        // Re-entrant: run already holds this monitor when it calls here.
        synchronized( this )
        {
            if( eventQueue.size() > 0)
            {
                // Removing index 0 gives first-in, first-out order.
                return (Runnable)eventQueue.remove( 0 );
            }
        }
        return null;
    }
}
