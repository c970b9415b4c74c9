/*
 * Connects the controller to the audio service by writing straight into the owner's fields. On
 * connect it wraps the binder, registers the owner's engine listener, sends the config flags and
 * then tells the owner's listener. On disconnect it detaches and drops the engine proxy, sets
 * service to null and posts a DisconnectedNotifier.
 */
package com.dorlalin.free.tapemachine;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.engine.AudioServiceStub;

final class AudioServiceConnection implements ServiceConnection {

	final AudioServiceController owner;
	
	AudioServiceConnection(AudioServiceController owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		owner.service = AudioServiceStub.asInterface(service);
		// A RemoteException from any call here skips the rest, so the owner's listener is not
		// told; the exception is only logged.
		try {
			owner.service.addListener(owner.engineListener);
			// The screen keeps a closed file selected; a null file then means it was deleted.
			owner.service.setConfig((owner.prefs.isPauseOnInCall() ? 1 : 0) | 2);
			if (owner.listener != null)
				owner.listener.onServiceConnected(owner.service);
		} catch (RemoteException e) {
			Log.debugWithThrowable(AudioServiceController.TAG, "Got IPC remote exception", e);
		}
		Log.debug(AudioServiceController.TAG, "Connected to AudioService");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		if (owner.engineProxy != null) {
			owner.engineProxy.detach();
			owner.engineProxy = null;
		}
		owner.service = null;
		// The notifier goes through owner.post rather than a direct call, and runs after service
		// is already null.
		owner.post(new DisconnectedNotifier(this));
		Log.debug(AudioServiceController.TAG, "Disconnected from DataService");
	}
}
