/*
 * Handles service messages on the handler's thread. What 3 reacts to an engine state change by
 * broadcasting it, switching the notification mode and wake lock, and checking engine errors. What
 * 2 cancels a folder scan, and what 1 starts one on the File in obj; both are skipped without a
 * scanner.
 */
package com.dorlalin.free.tapemachine.engine;

import android.os.Handler;
import android.os.Message;

import com.dorlalin.free.tapemachine.common.Log;

import java.io.File;

final class ServiceHandler extends Handler {
    final AudioService service;

    ServiceHandler(AudioService service) {
        super();
        this.service = service;
    }

    @Override
	public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 3 : {
                // the audio engine has changed state
                int newState = msg.arg1;
                Log.debug(AudioService.TAG, "Audio process state changed to "+newState);
                this.service.broadcastStateAction(newState);
                // Releasing first means the lock is held again only for playback or recording,
                // never carried over into another state.
                if (this.service.wakeLock.isHeld()) {
                    this.service.wakeLock.release();
                }
                if (newState == AudioProcess.STATE_PLAYBACK) {
                    // Notification modes are 1 for playback, 2 for recording and 0 for any other
                    // state.
                    AudioService.updateNotification(this.service, 1);
                    this.service.wakeLock.acquire();
                } else if (newState == AudioProcess.STATE_RECORD) {
                    AudioService.updateNotification(this.service, 2);
                    this.service.wakeLock.acquire();
                } else {
                    AudioService.updateNotification(this.service, 0);
                    if (newState == AudioProcess.STATE_PAUSE) {
                        // Only a pause schedules auto-stop; other non-playing states just update
                        // the notification.
                        this.service.scheduleAutoStop();
                    }
                }
                AudioService.checkEngineErrors(this.service);
            }
                break;
            case 2 : {
                if (this.service.folderScanner != null) {
                    this.service.folderScanner.cancelScan();
                }
            }
                break;
            case 1 : {
                if (this.service.folderScanner != null) {
                    this.service.folderScanner.startScan((File)msg.obj);
                }
            }
                break;
        }
    }
}
