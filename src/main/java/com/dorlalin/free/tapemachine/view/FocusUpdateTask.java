/*
 * Passes SoundView's focused flag to the renderer's current WaveScene as a Runnable, so the update
 * can be queued and run later on whatever thread runs it.
 */
package com.dorlalin.free.tapemachine.view;

import com.dorlalin.free.tapemachine.scene.WaveScene;

final class FocusUpdateTask implements Runnable
{
    FocusUpdateTask( SoundView view )
    {
        this.view = view;
    }


    @Override
    public final void run()
    {
        boolean focused;
        WaveScene scene;

        // focused is copied under the view's monitor, and the scene call is made outside it.
        synchronized( view )
        {
            focused = view.focused;
        }

        scene = view.waveRenderer.getScene();
        scene.showFocus( focused );
    }


    /**
     * The view read on every run; run reads both its focused flag and its waveRenderer.
     */
    final SoundView view;
}
