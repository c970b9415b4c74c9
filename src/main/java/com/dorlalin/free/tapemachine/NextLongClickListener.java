/*
 * Binds a long press on next to the panel's controller; returning true keeps a normal click from
 * firing after the long press.
 */
package com.dorlalin.free.tapemachine;

import android.view.View;

/**
 * A long press on next calls openNextFile and consumes the event.
 */
final class NextLongClickListener implements View.OnLongClickListener {

    final TransportPanel owner;

    NextLongClickListener(TransportPanel panel) {
        owner = panel;
    }

    @Override
    public final boolean onLongClick(View view) {
        owner.controller.openNextFile();
        return true;
    }
}
