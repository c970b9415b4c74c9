package com.dorlalin.free.tapemachine;

import android.view.View;

/**
 * A long press on the transport panel acts as stop.
 */
final class LongPressHandler implements View.OnLongClickListener {

    final TransportPanel owner;

    LongPressHandler(TransportPanel panel) {
        owner = panel;
    }

    @Override
    public final boolean onLongClick(View view) {
        owner.controller.onStopClick();
        return true;
    }
}
