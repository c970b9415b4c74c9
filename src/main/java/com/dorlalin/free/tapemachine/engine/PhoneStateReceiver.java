/*
 * On each phone state broadcast, if the service handles calls, reads the current call state.
 * Ringing pauses a running engine and saves the state it was in. Idle restores that saved state
 * and resets the saved value to -1; other call states are ignored.
 */
package com.dorlalin.free.tapemachine.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.dorlalin.free.tapemachine.common.Log;

final class PhoneStateReceiver extends BroadcastReceiver {
    final AudioService service;

    PhoneStateReceiver(AudioService service) {
        super();
        this.service = service;
    }

    @Override
	public final void onReceive(Context context, Intent intent) {
        if (this.service.handleCalls) {
            // react when a phone call is received
            TelephonyManager telephone = (TelephonyManager) this.service.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephone != null) {
                int state = telephone.getCallState();
                if (state == TelephonyManager.CALL_STATE_RINGING && this.service.engine != null) {
                    if (this.service.engine.isRunning()) {
                        // pause the player while talking
                        int currentState = this.service.engine.process.getState();
                        // Skipping an engine that is already paused keeps the saved state intact,
                        // so a repeated ringing broadcast can't replace it with pause.
                        if (currentState != AudioProcess.STATE_PAUSE) {
                            this.service.stateBeforeCall = currentState;
                            Log.debug(AudioService.TAG, "Incoming call. Pausing");
                            this.service.engine.process.setState(AudioProcess.STATE_PAUSE);
                        }
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE && this.service.stateBeforeCall >= 0) {
                    // return to the previous state when hanging up
                    Log.debug(AudioService.TAG, "Incoming call ended. Restoring to state: " + this.service.stateBeforeCall);
                    // If the engine is gone or stopped by the time the call ends, the saved state
                    // is cleared without being applied.
                    if (this.service.engine != null && this.service.engine.isRunning()) {
                        this.service.engine.process.setState(this.service.stateBeforeCall);
                    }
                    this.service.stateBeforeCall = -1;
                }
            }
        }
    }
}
