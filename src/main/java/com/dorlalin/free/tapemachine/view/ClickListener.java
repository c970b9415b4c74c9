/*
 * Forwards a click on any button to the owning SoundView's panel listener as a short press
 * (false), and does nothing when no listener is set.
 */
package com.dorlalin.free.tapemachine.view;

import android.view.View;

final class ClickListener implements View.OnClickListener
{
    ClickListener( SoundView view )
    {
        this.view = view;
    }

    @Override
    public final void onClick( View button )
    {
        if( view.listener != null )
        {
            view.listener.onPanelChanged( button, false );
        }
    }


    final SoundView view;
}
