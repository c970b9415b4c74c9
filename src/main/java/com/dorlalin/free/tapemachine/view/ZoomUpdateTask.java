/*
 * Applies SoundView's zoomLevel to the renderer's current WaveScene as its chunks per line,
 * wrapped as a Runnable so it can be queued to run later.
 */
package com.dorlalin.free.tapemachine.view;

import com.dorlalin.free.tapemachine.scene.WaveScene;

final class ZoomUpdateTask implements Runnable
{
    ZoomUpdateTask( SoundView view )
    {
        this.view = view;
    }


    @Override
    public final void run()
    {
        // zoomLevel is read when run executes, not when the task is built, so a queued task
        // applies the latest zoom.
        WaveScene scene = view.waveRenderer.getScene();
        if( scene != null )
        {
            // Nothing happens while no scene exists.
            scene.setChunksPerLine( view.zoomLevel );
        }
    }


    final SoundView view;
}
