/*
 * Ends the remote activity on any broadcast it receives: it calls abort first and then finishes
 * the activity.
 */
package com.dorlalin.free.tapemachine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorlalin.free.tapemachine.common.Log;

final class RemoteStateReceiver extends BroadcastReceiver {
    final RemoteActivity activity;

    RemoteStateReceiver(RemoteActivity _activity) {
        activity = _activity;
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The intent is not inspected, so every delivered broadcast triggers the exit.
        Log.debug(RemoteActivity.TAG, "Received state broadcast, exiting");
        activity.abort();
        activity.finish();
    }

}
