/*
 * Manages a started and bound connection to the audio service and sends engine settings to it.
 * resume starts and binds the service once, with an explicit intent that carries the logging
 * preference. pause saves the gain settings from the engine proxy, detaches the proxy, removes the
 * engine listener and unbinds. pushEngineConfig packs the stored preferences into a flag word and
 * asks the service to start the engine. It clears connected, which resetState sets again, so
 * isReady reports false while a configuration is in progress.
 */
package com.dorlalin.free.tapemachine;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.RemoteException;

import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.engine.AudioEngineProxy;
import com.dorlalin.free.tapemachine.engine.AudioServiceListener;
import com.dorlalin.free.tapemachine.engine.AudioSources;
import com.dorlalin.free.tapemachine.engine.IAudioService;

public class AudioServiceController {

    static final String TAG = AudioServiceController.class.getSimpleName();
    Context context;
    AppPreferences prefs;
    AudioEventListener listener;
    IAudioService service;
    /**
     * A Handler built with no arguments uses the constructing thread's Looper, so actions passed
     * to post run on that thread.
     */
    private Handler handler = new Handler();
    AudioEngineProxy engineProxy;
    private ServiceConnection connection = new AudioServiceConnection(this);
    /**
     * Cleared by resume and pushEngineConfig and set by resetState; isReady returns it, while
     * isConnected checks service instead.
     */
    boolean connected;
    AudioServiceListener engineListener = new AudioEngineCallbacks(this);
    /**
     * Holds bindService's return value so that unbindService is called only after a bind that
     * succeeded.
     */
    private boolean bound;
    /**
     * Guards resume and pause so that repeated calls of either one do nothing until the other has
     * run.
     */
    private boolean resumed;
    /**
     * Set by resume and cleared by markInactive; volatile makes each write visible to threads that
     * read the field.
     */
    volatile boolean active;

    public AudioServiceController(Context context, AppPreferences prefs,
        AudioEventListener listener
    ) {
        this.context = context;
        this.prefs = prefs;
        this.listener = listener;
    }

    // Establishes a listening connection with the audio service.
    public final void resume() {
        if (!resumed) {
            Log.debug(TAG, "Resuming");
            // The package makes the intent explicit: Robolectric refuses implicit service intents at any target.
            Intent intent = new Intent(IAudioService.class.getName()).setPackage(context.getPackageName());
            intent.putExtra("logging", prefs.isLoggingEnabled());
            // Because the service is also started, it keeps running after pause unbinds; binding
            // then gives this controller its connection.
            context.startService(intent);
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            resumed = true;
            // A fresh connection is not ready, so isReady stays false until connected is set
            // again.
            connected = false;
            active = true;
        }
    }

    // Cuts the connection between the interface and the audio service.
    public final void pause() {
        if (resumed) {
            Log.debug(TAG, "Pausing");
            if (service != null) {
                if (engineProxy != null) {
                    // The gain settings are copied into prefs before the detach, because
                    // engineProxy is dropped right after.
                    prefs.setGain(engineProxy.process.getInputGain());
                    prefs.setAutoGain(engineProxy.process.isAutoGainEnabled());
                    engineProxy.detach();
                    engineProxy = null;
                }
                // A RemoteException here is ignored, and unbinding still goes ahead.
                try { service.removeListener(engineListener); }
                catch (RemoteException e) { }
            }
            if (bound) {
                context.unbindService(connection);
                bound = false;
            }
            resumed = false;
        }
    }

    // An engine failure ends the configuring phase that pushEngineConfig started.
    static void resetState(AudioServiceController controller) {
        controller.connected = true;
    }

    public final void markInactive() {
        active = false;
    }

    public final IAudioService getService() {
        return service;
    }

    public final boolean isConnected() {
        return service != null;
    }

    public final AudioEngineProxy getEngine() {
        return engineProxy;
    }

    public final boolean isReady() {
        return connected;
    }

    public final void setPauseOnInCall(boolean pause) {
        try { service.setPauseOnInCall(pause); }
        catch (RemoteException e) { Log.debugWithThrowable(TAG, "Got IPC remote exception", e); }
    }

    public final void applyFlags(boolean restart) {
        pushEngineConfig(restart, prefs.getEngineSampleRate());
    }

    public final void pushEngineConfig(boolean restart, int engineSampleRate) {
        if (service != null) {
            // Marks the start of the configuring phase; resetState ends it when the engine fails.
            connected = false;
            try {
                // Bits: 1 user libs, 2 restart, 4 auto gain off, 8 licensed, 0x10 purchase
                // acknowledged, 0x20 Bluetooth. For example, restart and licensed gives 0x0A.
                int flags = 0;
                if (prefs.isUserLibs())
                    flags |= 1;
                if (restart)
                    flags |= 2;
                if (!prefs.isAutoGain())
                    flags |= 4;
                if (prefs.isLicensed())
                    flags |= 8;
                if (prefs.isPurchaseAcknowledged())
                    flags |= 0x10;
                int inputSource = prefs.getInputSource();
                // Input source 3 is the Bluetooth headset.
                if (inputSource == 3)
                    flags |= 0x20;
                // The second argument is true when AGC is disabled in prefs.
                final int audioSource = AudioSources.selectAudioSource(inputSource,
                    !prefs.isAgcEnabled());
                // The stored latency and cycle size are passed unchanged; 0 is the value the
                // settings screen stores for "automatic".
                service.startEngine(flags, audioSource, engineSampleRate,
                    prefs.getLatency(), prefs.getCycleSize());
            }
            catch (RemoteException e) {
                Log.debugWithThrowable(TAG, "Got IPC remote exception", e);
            }
        }
    }

    /**
     * With no listener the action is dropped; otherwise it runs later on the handler's thread.
     */
    protected final void post(Runnable action) {
        if (listener != null)
            handler.post(action);
    }
}
