/*
 * Forwards a long click to the owning SoundView's panel listener as a long press (true). It always
 * returns true, so the event counts as handled and no normal click follows.
 */
package com.dorlalin.free.tapemachine.view;

import android.view.View;

final class LongClickListener implements View.OnLongClickListener
{
    LongClickListener( SoundView view )
    {
        this.view = view;
    }

    @Override
    public final boolean onLongClick( View button )
    {
        if( view.listener != null )
        {
            view.listener.onPanelChanged( button, true );
        }
        return true;
    }


    final SoundView view;
}
