/*
 * Renders a WaveScene on the render thread and connects it to an audio engine. onResume creates
 * the scene, and onPause releases it along with the engine and scanner; the background color and
 * cues are kept so that a new scene receives them. setEngine opens a read-only scanner when
 * allowed and hands the engine over through pendingEngine under this object's monitor. onDrawFrame
 * picks it up and binds the scene before it clears, updates the play position and draws. The
 * surface callbacks set up GL state and a top-left 2D projection, then size the scene.
 */
package com.dorlalin.free.tapemachine.view;

import android.content.Context;
import android.opengl.GLU;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dorlalin.free.tapemachine.AppPreferences;
import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.engine.AudioEngine;
import com.dorlalin.free.tapemachine.engine.AudioEngineInitException;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;
import com.dorlalin.free.tapemachine.engine.AudioScanner;
import com.dorlalin.free.tapemachine.scene.CueList;
import com.dorlalin.free.tapemachine.scene.GLTools;
import com.dorlalin.free.tapemachine.scene.WaveScene;

import javax.microedition.khronos.opengles.GL10;

public class WaveRenderer implements Renderer
{
    public WaveRenderer( Context context )
    {
        this.context = context;
        clearColor = new ClearColor();

        // density is static, so the display lookup runs only while it is still 0, normally once
        // for all instances; without a window manager it falls back to 1.
        if( density == 0f )
        {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager)context.getSystemService( Context.WINDOW_SERVICE );

            if( windowManager != null )
            {
                windowManager.getDefaultDisplay().getMetrics( metrics );
                density = metrics.density;
            }
            else
            {
                density = 1f;
            }
        }
    }


    final public void onResume()
    {
        // A second call keeps the existing scene; the stored color and cues go only to a newly
        // created scene.
        if( scene == null )
        {
            Log.debug( TAG, "Resuming" );
            scene = new WaveScene();
            scene.setBackgroundColor( backgroundColor );
            if( cues != null )
                scene.setCueList( cues );
        }
        else
        {
            Log.debug( TAG, "Warning: already resumed" );
        }
    }


    final public void onPause()
    {
        if( scene != null )
        {
            Log.debug( TAG, "Pausing" );
            scene.unbind();
            scene.release();

            scene = null;
            // A handed-over engine not yet bound is dropped too, so setEngine must be called again
            // after the next onResume.
            pendingEngine = null;
            engine = null;
    
            if( scanner != null )
            {
                scanner.destroy();
                scanner = null;
            }
        }
        else
        {
            Log.debug( TAG, "Warning: already paused" );
        }
    }


    final public WaveScene getScene()
    {
        return scene;
    }


    final public void setBackgroundColor( int backgroundColor )
    {
        // clearColor holds the GL form; the raw value is kept so that a scene created later in
        // onResume receives it.
        clearColor.setColor( backgroundColor );
        this.backgroundColor = backgroundColor;

        if( scene != null )
            scene.setBackgroundColor( backgroundColor );
    }

    
    @Override
    public void onDrawFrame( GL10 gl )
    {
        // If an engine has just been allocated, bind the scene...
        AudioEngineProxy newEngine;
        // setEngine writes pendingEngine under this monitor, and the render thread picks it up
        // here, once per setEngine, so a later engine and its scanner are bound too.
        synchronized( this )
        {
            newEngine = pendingEngine;     // Set by setEngine()
            pendingEngine = null;
        }

        if( newEngine != null )
        {
            engine = newEngine;
            // The scene gets the engine's sample rate, the engine, the scanner opened by
            // setEngine, which may be null, and the engine's positionTracker.
            scene.bind( engine.getSampleRate(), engine, scanner, engine.positionTracker );
        }

        gl.glClear( GL10.GL_COLOR_BUFFER_BIT );

        // Update the playback position
        if( engine != null && engine.positionTracker != null )
        {
            engine.positionTracker.update();
        }

        // scene must not be null here, so onResume has to run before frames are drawn.
        scene.draw();
    }


    @Override
    public void onSurfaceChanged( GL10 gl, int width, int height )
    {
        Log.debug( TAG, "Surface size: " + width + "x" + height );
        Log.debug( TAG, "Short size: " + Short.SIZE );

        gl.glViewport( 0, 0, width, height );
        gl.glMatrixMode( GL10.GL_PROJECTION );
        gl.glLoadIdentity();

        // Default OpenGL origin is bottom left. We want the top left.
        GLU.gluOrtho2D( gl, 0, width, height, 0 );

        gl.glMatrixMode( GL10.GL_MODELVIEW );
        gl.glLoadIdentity();

        // Sizes are narrowed to short, so a value above 32767 would wrap.
        scene.allocate( (short)width, (short)height );
    }


    @Override
    public void onSurfaceCreated( GL10 gl )
    {
        // Uses the color stored at this moment; a later setBackgroundColor reaches GL only at the
        // next surface creation.
        clearColor.apply( gl );

        // Various global stuff
        gl.glClearDepthf( 1f );
        gl.glShadeModel( GL10.GL_SMOOTH );

        GLTools tools = new GLTools( context );
        // The scene gets fresh GLTools and the density shared by all instances.
        scene.setup( tools, density );
    }


    final public void setEngine( AudioEngineProxy engine )
    {
        // Any previous scanner is destroyed first, even when the engine is then rejected.
        if( scanner != null )
        {
            scanner.destroy();
            scanner = null;
        }

        // The read-only scanner opens only for an active engine and only while the waveform
        // setting is on. Otherwise, or if opening fails, it stays null and the scene is bound with
        // null.
        if( scene != null )
        {
            // The read-only scanner opens only for an active engine and while the waveform setting
            // is on. Otherwise, or on failure, it stays null and the scene is bound with null.
            if( engine.isActive() && new AppPreferences( context ).isWaveformEnabled() )
            {
                // Re-open scanner
                try
                {
                    // The scanner uses the cache directory and the engine's sample rate.
                    scanner = AudioEngine.openScanner(
                        Config.getCacheDir( context ), engine.getSampleRate(), AudioScanner.READONLY );
                    Log.debug( TAG, "Created scanner" );
                }
                catch( AudioEngineInitException ex )
                {
                    Log.debugWithThrowable( TAG, "Got storage error", ex );
                }
            }
    
            synchronized( this )
            {
                // Overwrites any engine not yet picked up, so only the latest one is bound.
                pendingEngine = engine;
            }
        }
        else
        {
            // The engine is not kept, and no scanner stays open.
            Log.debug( TAG, "Error: resume() must be called before setEngine()" );
        }
    }


    final public void setCues( CueList cues )
    {
        this.cues = cues;

        if( scene != null )
            scene.setCueList( cues );
    }


    private static final String TAG = WaveRenderer.class.getSimpleName();
    private Context context;
    /**
     * Written by setEngine, then read and cleared by onDrawFrame, both under this object's
     * monitor.
     */
    private AudioEngineProxy pendingEngine;
    private AudioEngineProxy engine;
    private AudioScanner scanner;
    /**
     * Shared by all instances; 0 means not yet read from the display.
     */
    private static float density = 0;
    private ClearColor clearColor;
    int backgroundColor;
    private WaveScene scene;
    private CueList cues;
}
