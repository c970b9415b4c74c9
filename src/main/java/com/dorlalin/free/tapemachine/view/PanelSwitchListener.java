/*
 * Links panel switch buttons to a PanelHost: checking a switch selects the panel at that switch's
 * index by its title, and unchecking one hides the host unless the host is marked as updating.
 */
package com.dorlalin.free.tapemachine.view;

import android.widget.CompoundButton;

final class PanelSwitchListener implements CompoundButton.OnCheckedChangeListener
{
    PanelSwitchListener( PanelHost panelHost )
    {
        this.host = panelHost;
    }

    
    @Override
    public final void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
    {
        if( isChecked )
        {
            // The cast requires that this listener is attached only to PanelHost.PanelSwitch
            // buttons.
            int index = ((PanelHost.PanelSwitch)buttonView).getPanelIndex();
            host.selectPanel( host.panels[ index ].getTitle() );
        }
        else if( !host.updating )
        {
            host.hide();
        }
    }


    final PanelHost host;
}
