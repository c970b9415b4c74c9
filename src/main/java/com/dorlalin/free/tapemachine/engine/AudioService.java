/*
 * Runs the recording engine inside an Android service and passes its events on in two ways: to
 * bound clients through a remote callback list, and to other apps through broadcast intents.
 * Clients call startEngine. It waits for the license check while the mode is 0; otherwise it
 * builds, configures and starts an AudioEngine. Storage and process listeners are attached in
 * onEngineStarted, and only for a running engine. File events that arrive on another thread are
 * posted to the handler, and process-state changes are always sent through it. The engine
 * reference is swapped under the service lock. Two static flags make sure receivers and the
 * license checker are set up once and torn down once in onDestroy.
 */
package com.dorlalin.free.tapemachine.engine;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.dorlalin.free.tapemachine.R;
import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.FileUtil.OnFileEventListener;
import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.free.tapemachine.engine.AudioProcess.OnProcessStateChangedListener;
import com.dorlalin.free.tapemachine.meta.FileOperator;
import com.dorlalin.free.tapemachine.meta.FileStore;
import com.dorlalin.free.tapemachine.meta.FileStoreError;
import com.dorlalin.free.tapemachine.meta.FolderScanner;
import com.dorlalin.free.tapemachine.meta.MediaStoreUpdater;
import com.dorlalin.free.tapemachine.meta.ScanListener;
import com.dorlalin.util.service.BaseService;

import java.io.File;

/**
 * Implements the engine, storage file-event, process-state, license and folder-scan callbacks
 * itself, so one instance is passed to each of those sources as their listener.
 */
public class AudioService extends BaseService implements OnFileEventListener,
        OnProcessStateChangedListener, LicenseListener, EngineListener,
        ScanListener {
    /**
     * Log tag shared by the service and its helper classes in this package.
     */
    static final String TAG = AudioService.class.getSimpleName();

    /**
     * Static, so they are shared by every instance in the process; initServices and onStart set
     * them, and onDestroy clears them, so setup and teardown each run once per service lifetime.
     */
    private static boolean servicesReady = false;
    private static boolean licenseStarted = false;

    /**
     * Single binder instance returned to every client that binds.
     */
    private final AudioServiceStub binder = new AudioServiceBinder(this);
    private BroadcastReceiver phoneStateReceiver;
    private BroadcastReceiver currentFileReceiver;

    /**
     * Registered client callbacks. Every broadcast loop here pairs beginBroadcast with
     * finishBroadcast, and a RemoteException from one client is logged without stopping the loop.
     */
    final RemoteCallbackList listeners;
    Handler handler;
    /**
     * Deferred startEngine call, set only while the license mode is 0; cleared at the start of
     * every startEngine call and in onDestroy.
     */
    Runnable pendingStart;
    /**
     * Posted 8 seconds after creation, or after scheduleAutoStop finds no active client.
     */
    Runnable stopper;
    FolderScanner folderScanner;
    FileStore fileStore;
    PowerManager.WakeLock wakeLock;
    MediaStoreUpdater mediaStoreUpdater;

    LicenseChecker licenseChecker;
    private Thread mainThread;
    AudioEngine engine;
    /**
     * Flags below are runtime settings; ignoreStorageEvents is raised by stopEngine before it
     * closes a file and lowered by initServices and clearIgnoreStorageEvents.
     */
    boolean autoStop = true;
    boolean ignoreStorageEvents;
    int state;
    /**
     * License mode read by startEngine: 0 defers the start, 1 allows it, -1 and -2 report engine
     * errors 7 and 8.
     */
    int currentMode = 0;
    /**
     * A value of 0 or more makes hasActiveClients report activity while an engine is running,
     * which blocks the auto stop.
     */
    int fileIndex = -1;
    boolean handleCalls;
    boolean keepFileOpen;
    int stateBeforeCall = -1;

    public AudioService() {
        this.listeners = new ListenerCallbackList(this);
        this.handler = new ServiceHandler(this);
        this.stopper = new ServiceStopper(this);
        this.phoneStateReceiver = new PhoneStateReceiver(this);
        this.currentFileReceiver = new CurrentFileReceiver(this);
    }

    /**
     * Flag bits: 1 and 2 go to loadLibraries, 2 also restarts an existing engine, 4 starts the
     * process without auto gain, 0x10 forces the license check and starts as licensed, 0x20 takes
     * the input through a Bluetooth SCO headset.
     */
    static void startEngine(AudioService service, int flags, int inputSource,
            int sampleRate, int bufferSize, int cycleSize) {
        // Cleared first, so an earlier deferred start is dropped and only replaced if the mode is
        // still pending.
        service.pendingStart = null;
        int mode = service.currentMode;

        // Flag 0x10 overrides the mode for this call only; currentMode itself is never written
        // here.
        if ((flags & 0x10) > 0) {
            service.licenseChecker.setDebugMode(true);
            mode = 1;
        } else {
            service.licenseChecker.setDebugMode(false);
        }

        switch (mode) {
            case -2:
                service.notifyError(new AudioEngineError(8));
                break;

            case -1:
                service.notifyError(new AudioEngineError(7));
                break;

            case 0:
                // License check still pending: start once it has completed
                service.pendingStart = new ServiceOperationRunnable(service, flags,
                        inputSource, sampleRate, bufferSize, cycleSize);
                break;

            case 1:
                // An existing engine is kept unless bit 2 is set. A running engine whose storage
                // reports an error gets bit 2 added, so flags 1 becomes 3 and the engine is
                // stopped and rebuilt.
                if (service.engine != null) {
                    if (service.engine.isRunning()) {
                        int error = service.engine.storage.getError();

                        if (error != AudioStorage.ERROR_NONE) {
                            Log.debug(TAG, "Storage is in failed state at startup (err: "
                                    + error + "). Forcing engine restart.");
                            flags |= 2;
                        }
                    }

                    if ((flags & 2) > 0) {
                        Log.debug(TAG, "Restarting engine");
                        // The scan is cancelled before stopEngine, which closes any open file,
                        // broadcasts DOWN and shuts the engine down.
                        service.folderScanner.cancelScan();
                        service.stopEngine();
                        service.engine = null;
                    }
                }

                if (service.engine == null) {
                    try {
                        // A failure while loading, constructing or starting goes to onEngineFailed
                        // with a null engine, which clears the reference and sends listeners a
                        // non-saveable error.
                        AudioEngine.loadLibraries(service, (flags & 1) > 0, (flags & 2) > 0);
                        AudioManager audioManager = (AudioManager) service
                                .getSystemService(AUDIO_SERVICE);

                        // Assigned under the service lock, the same lock that stopEngine and
                        // onEngineFailed use when they clear the reference.
                        synchronized (service) {
                            service.engine = new AudioEngine(audioManager,
                                    Config.getCacheDir(service));
                        }

                        service.engine.setInputSource(inputSource);
                        service.engine.setSampleRate(sampleRate);
                        service.engine.setBufferSize(bufferSize);
                        service.engine.setCycleSize(cycleSize);
                        service.engine.setListener(service.handler, service);
                        service.engine.setAutoGain((flags & 4) == 0);
                        service.engine.setBluetoothSco((flags & 0x20) > 0);
                        service.engine.start();

                    } catch (AudioEngineException e) {
                        service.onEngineFailed(null, e);
                    }

                    // A freshly created engine leaves here, so the notifyEngineReady call below is
                    // reached only for an engine that was kept.
                    break;
                }

                // A kept, running engine is re-announced to listeners with its sample rate and
                // justStarted false.
                if (service.engine.isRunning()) {
                    service.notifyEngineReady(service.engine.getSampleRate(), false);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Sends the given file with the action for the process state, or DOWN without a running
     * engine. Unlike broadcastAction, it never falls back to the file store when the file is null.
     */
    static void broadcastFileState(AudioService service, File file) {
        if (service.engine != null && service.engine.isRunning()) {
            service.broadcastFileAction(file,
                    actionForState(service.engine.process.getState()));

        } else {
            service.broadcastFileAction(file, "tapemachine.intent.action.DOWN");
        }
    }

    /** Selects the file for the listeners and the widget; null clears the selection. */
    final void selectFile(File file) {
        broadcastFileState(this, file);
        notifyFileChanged(this, file);
    }

    /**
     * Sends each listener the file's absolute path, or null to clear the selection.
     */
    static void notifyFileChanged(AudioService service, File file) {
        RemoteCallbackList<AudioServiceListener> l = service.listeners;

        for (int i = 0, n = l.beginBroadcast(); i < n; i++) {
            try {
                l.getBroadcastItem(i).onFileChanged(
                        file != null ? file.getAbsolutePath() : null);
            } catch (RemoteException e) {
                Log.debugWithThrowable(TAG, "Got IPC remote exception", e);
            }
        }

        l.finishBroadcast();
    }

    /**
     * Mode 1 shows a playing notification and mode 2 a recording one, each with the open file's
     * name or empty text, and makes the service foreground. Mode 0 leaves the foreground state.
     * Any other non-zero mode still goes foreground, with icon 0 and a null title.
     */
    static void updateNotification(AudioService service, int mode) {
        if (mode != 0) {
            String title = null;
            int icon;

            switch (mode) {
                case 1:
                    icon = R.drawable.status_play;
                    title = service.getString(R.string.status_playing);
                    break;

                case 2:
                    icon = R.drawable.status_rec;
                    title = service.getString(R.string.status_recording);
                    break;

                default:
                    icon = 0;
                    break;
            }

            // Tapping the notification opens the launcher intent built by Config.
            PendingIntent contentIntent = PendingIntent.getActivity(service, 0,
                    Config.buildLauncherIntent(service), 0);
            Notification notification = new Notification.Builder(service).setSmallIcon(icon)
                    .setTicker(title).setContentTitle(title).setContentText(
                    service.engine != null && service.engine.storage.hasFile()
                            ? service.engine.storage.getFile().getName() : "")
                    .setContentIntent(contentIntent).build();
            // ongoing event, not clearable
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            service.startForegroundCompat(notification);

        } else {
            service.stopForegroundCompat();
        }
    }

    /**
     * Lowers the flag raised by stopEngine and always returns false.
     */
    static boolean clearIgnoreStorageEvents(AudioService service) {
        service.ignoreStorageEvents = false;
        return false;
    }

    /**
     * Reports at most one problem per call, and a storage error takes precedence over a process
     * warning. Listeners are offered the problem in order; the first that returns true stops the
     * loop. An unhandled problem becomes notification id 2, which is cancelled when neither
     * problem is present. Nothing happens without a running engine.
     */
    static void checkEngineErrors(AudioService service) {
        if (service.engine != null && service.engine.isRunning()) {
            int error = service.engine.storage.getError();
            int warning = service.engine.process.getWarning();

            if (error != AudioStorage.ERROR_NONE) {
                RemoteCallbackList<AudioServiceListener> l = service.listeners;
                boolean handled = false;

                // If a listener throws, the handled value from the previous one is kept; the loop
                // still moves on to the next listener.
                for (int i = 0, n = l.beginBroadcast(); i < n; i++) {
                    try {
                        handled = l.getBroadcastItem(i).onStorageError(error);

                        if (handled) {
                            break;
                        }
                    } catch (RemoteException e) {
                        Log.debugWithThrowable(TAG, "Got IPC remote exception", e);
                    }
                }

                l.finishBroadcast();

                // READ and INDEX share the read message, and any unrecognised error code gets the
                // generic one.
                if (!handled) {
                    if (error == AudioStorage.ERROR_WRITE) {
                        service.showNotification(R.string.status_error,
                                service.getString(R.string.err_write));

                    } else if (error == AudioStorage.ERROR_READ
                            || error == AudioStorage.ERROR_INDEX) {
                        service.showNotification(R.string.status_error,
                                service.getString(R.string.err_read));

                    } else if (error == AudioStorage.ERROR_INTEGRITY) {
                        service.showNotification(R.string.status_error,
                                service.getString(R.string.err_integrity));

                    } else {
                        service.showNotification(R.string.status_error,
                                service.getString(R.string.err_unknown));
                    }
                }

                return;
            }

            // Only a positive warning counts; zero or negative values fall through to clearing the
            // notification.
            if (warning > 0) {
                RemoteCallbackList<AudioServiceListener> l = service.listeners;
                boolean handled = false;

                for (int i = 0, n = l.beginBroadcast(); i < n; i++) {
                    try {
                        handled = l.getBroadcastItem(i).onWarning(warning);

                        if (handled) {
                            break;
                        }
                    } catch (RemoteException e) {
                        Log.debugWithThrowable(TAG, "Got IPC remote exception", e);
                    }
                }

                l.finishBroadcast();

                // Only the soft-limit warning has a fallback notification; other unhandled
                // warnings show nothing.
                if (!handled && warning == AudioProcess.WARNING_SOFT_LIMIT) {
                    service.showNotification(R.string.status_limit_reached,
                            service.getString(R.string.status_limit_reached_help));
                }

                return;
            }

            // Id 2 is the one showNotification uses, so a cleared condition removes the earlier
            // error or limit notification.
            service.getNotificationManager().cancel(2);
        }
    }

    /**
     * Records the creating thread for onFileEvent, logs app version and device details, and arms
     * the 8-second stopper so an unused service ends itself.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mainThread = Thread.currentThread();
        StringBuilder sb = new StringBuilder();
        ApplicationInfo ai = getApplicationInfo();

        sb.append(getString(R.string.app_name)).append(' ');
        PackageManager pm = getPackageManager();

        try {
            PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);
            sb.append(pi.versionCode).append("::").append(pi.versionName)
                    .append(' ');

        } catch (PackageManager.NameNotFoundException e) {
            // Missing package info still produces a log line, with question-mark placeholders.
            sb.append("?::?").append(' ');
        }

        sb.append("on [").append(Build.MODEL).append("] sdk=")
                .append(Build.VERSION.SDK_INT).append(", release=")
                .append(Build.VERSION.RELEASE).append(", build=")
                .append(Build.DISPLAY).append(';');

        Log.debug(TAG, sb.toString());
        Log.debug(TAG, "Service created");
        Log.debug(TAG, "Will stop in 8 seconds if no listener registers");
        handler.postDelayed(stopper, 8000);
    }

    /**
     * Guarded by the static flag, so it runs once until onDestroy resets it. It is called from
     * both onBind and onStart, whichever comes first.
     */
    private void initServices() {
        if (!servicesReady) {
            Log.debug(TAG, "Initializing service");
            this.folderScanner = new FolderScanner(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            registerReceiver(phoneStateReceiver, filter);
            registerReceiver(currentFileReceiver, FileOperator.createFilter());
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The partial wake lock is only created here; onDestroy releases it if it is held.
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            this.mediaStoreUpdater = new MediaStoreUpdater(this);
            this.mediaStoreUpdater.ensureConnected();
            // Passes the application's package archive path to the native storage layer.
            AudioStorage.setArchivePath(getApplicationInfo().sourceDir);
            servicesReady = true;
            ignoreStorageEvents = false;
        }
    }

    /**
     * Posted so the license result is handled on the handler's thread, not on the caller's.
     */
    @Override
    public final void onError(int type) {
        // Posted so the licence result is applied on the handler's thread, not the caller's.
        handler.post(new AudioServiceRunnable(this, type));
    }

    /**
     * Broadcasts state 1000 only when the checker does not already report a license.
     */
    @Override
    public final void onAllowed() {
        if (!licenseChecker.isLicensed()) {
            broadcastState(1000);
        }
    }

    /**
     * Every start broadcasts the current state. Actions other than QUERY_STATE, and a null intent,
     * also initialise services and start the license check once. A logging extra switches logging
     * before any of this.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        String action = null;

        if (intent != null) {
            action = intent.getAction();

            if (intent.hasExtra("logging")) {
                Log.setEnabled(intent.getBooleanExtra("logging", false));
            }
        }

        broadcastCurrentState();

        if (action == null || !action.equals("tapemachine.intent.action.QUERY_STATE")) {
            initServices();

            if (!licenseStarted) {
                this.licenseChecker = new LicenseChecker(this);
                this.licenseChecker.checkLicense(this, this);
                licenseStarted = true;
            }
        }
    }

    /**
     * Closes an open file first, with ignoreStorageEvents raised. It then broadcasts DOWN while
     * the engine is still referenced, shuts the engine down, and clears the field under the
     * service lock.
     */
    final void stopEngine() {
        if (engine != null) {
            AudioEngine e = engine;

            if (e.isRunning()) {
                if (e.storage.hasFile()) {
                    ignoreStorageEvents = true;
                    e.storage.close();
                }
            }

            broadcastAction("tapemachine.intent.action.DOWN");
            e.shutdown();

            synchronized (AudioService.this) {
                engine = null;
            }
        }
    }

    /**
     * Undoes only what initServices and onStart created, going by the static flags. The callback
     * list is killed before the engine stops, so stopEngine's work reaches no client.
     */
    @Override
    public void onDestroy() {
        Log.debug(TAG, "Destroying service");
        super.onDestroy();

        if (servicesReady) {
            unregisterReceiver(phoneStateReceiver);
            unregisterReceiver(currentFileReceiver);
            this.folderScanner.cancelScan();
            this.folderScanner = null;
            this.listeners.kill();
            stopEngine();

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            this.mediaStoreUpdater.disconnect();
            this.mediaStoreUpdater = null;
            this.pendingStart = null;
            servicesReady = false;
        }

        if (licenseStarted) {
            licenseChecker.destroy();
            licenseChecker = null;
            licenseStarted = false;
        }

        // The file store is created lazily by ensureFileStore, so it is closed independently of
        // the other flags.
        if (fileStore != null) {
            fileStore.close();
            fileStore = null;
        }

        Log.debug(TAG, "Service destroyed");
    }

    /**
     * Makes sure services exist before any client call, then hands out the shared binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.debug(TAG, "Binding");
        initServices();
        return binder;
    }

    /**
     * Returning false means onRebind will not be called on later binds; losing a client starts the
     * auto-stop check.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        scheduleAutoStop();
        Log.debug(TAG, "Service unbound");
        return false;
    }

    @Override
    public void onLowMemory() {
        Log.debug(TAG, "WARNING: Got low memory notification");
    }

    /**
     * Calls beginBroadcast only to count the registered listeners and must balance it with
     * finishBroadcast. With no listeners, a running engine still counts as active while playing or
     * recording, or while fileIndex is 0 or more.
     */
    final boolean hasActiveClients() {
        int n = listeners.beginBroadcast();
        listeners.finishBroadcast();
        boolean ret = n > 0;

        if (!ret) {
            AudioEngine e = engine;

            if (e != null && e.isRunning()) {

                int s = e.process.getState();
                ret = fileIndex >= 0
                        || s == AudioProcess.STATE_PLAYBACK
                        || s == AudioProcess.STATE_RECORD;
            }
        }

        return ret;
    }

    /**
     * Removing the stopper before posting keeps only one pending, so the 8 seconds restart from
     * this call.
     */
    final void scheduleAutoStop() {
        if (!hasActiveClients()) {
            Log.debug(TAG,
                    "Currently inactive, will stop in 8 seconds if no client registers");
            handler.removeCallbacks(stopper);
            handler.postDelayed(stopper, 8000);
        }
    }

    /**
     * Creates the file store lazily. It returns false when creation fails and leaves the field
     * null, so a later call tries again.
     */
    final boolean ensureFileStore() {
        if (fileStore == null) {
            try {
                fileStore = new FileStore(Config.metadataDir);

            } catch (FileStoreError e) {
                Log.debugWithThrowable(TAG, "Failed to instantiate file store", e);
                return false;
            }
        }

        return true;
    }

    private void notifyError(AudioEngineError error) {
        dispatchError(error, false);
    }

    /**
     * saveable selects onSaveableError instead of onError for every listener; only onEngineError
     * passes true.
     */
    private void dispatchError(AudioEngineError error, boolean saveable) {
        RemoteCallbackList<AudioServiceListener> l = listeners;

        for (int i = 0, n = l.beginBroadcast(); i < n; i++) {
            try {
                if (saveable) {
                    l.getBroadcastItem(i).onSaveableError(error);

                } else {
                    l.getBroadcastItem(i).onError(error);
                }

            } catch (RemoteException e) {
                Log.debugWithThrowable(TAG, "Got IPC remote exception", e);
            }
        }

        l.finishBroadcast();
    }

    /**
     * A non-null engine is shut down first. The stored reference is cleared under the lock in
     * every case, then listeners get a non-saveable error.
     */
    @Override
    public final void onEngineFailed(AudioEngine engine, AudioEngineException e) {
        if (engine != null) {
            engine.shutdown();
        }

        synchronized (AudioService.this) {
            this.engine = null;
        }

        dispatchError(new AudioEngineError(e), false);
    }

    @Override
    public final void onEngineError(AudioEngineException e) {
        dispatchError(new AudioEngineError(e), true);
    }

    /**
     * Stores the state before notifying, so the latest value is kept even when no listener is
     * registered.
     */
    final void broadcastState(int state) {
        this.state = state;
        RemoteCallbackList<AudioServiceListener> l = listeners;
        AudioServiceListener listener;

        for (int i = 0, n = l.beginBroadcast(); i < n; i++) {
            try {
                listener = l.getBroadcastItem(i);
                listener.onStateChanged(state);
            } catch (RemoteException e) {
                Log.debugWithThrowable(TAG, "Got IPC remote exception", e);
            }
        }

        l.finishBroadcast();
    }

    @Override
    public final void onEngineStateChanged(int state) {
        broadcastState(state);
    }

    private void notifyEngineReady(int sampleRate, boolean justStarted) {
        RemoteCallbackList<AudioServiceListener> l = listeners;

        for (int i = 0, n = l.beginBroadcast(); i < n; i++) {
            try {
                l.getBroadcastItem(i).onEngineReady(sampleRate, justStarted);
            } catch (RemoteException e) {
                Log.debugWithThrowable(TAG, "Got IPC remote exception", e);
            }
        }

        l.finishBroadcast();
    }

    /**
     * Only a running engine gets its storage file-event and process-state listeners wired to this
     * service. Its current process state is pushed at once, and it is announced as just started.
     */
    @Override
    public final void onEngineStarted(AudioEngine engine, int sampleRate) {
        if (engine.isRunning()) {
            engine.storage.setFileEventListener(this);
            engine.process.setStateChangedListener(this);
            onProcessStateChanged(engine.process.getState());
            notifyEngineReady(sampleRate, true);
        }
    }

    /**
     * Sent as message 3 with the state in arg1, so the handler applies it on its own thread
     * whatever thread reported it.
     */
    @Override
    public void onProcessStateChanged(int state) {
        handler.sendMessage(handler.obtainMessage(3,
                state, 0));
    }

    /**
     * Uses notification id 2, the same id checkEngineErrors cancels once no problem remains.
     */
    private void showNotification(int title, CharSequence description) {
        CharSequence tickerText = getString(title);
        // The PendingIntent to launch our activity if the user selects this
        // notification
        Intent intent = Config.buildLauncherIntent(this);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, 0);
        // Set the info for the views that show in the notification panel.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_notify_error).setTicker(tickerText)
                .setContentTitle(tickerText).setContentText(description)
                .setContentIntent(contentIntent).build();
        // Send the notification
        getNotificationManager().notify(2, notification);
    }

    /**
     * Any state other than playback or record maps to PAUSE.
     */
    static String actionForState(int state) {
        return (state == AudioProcess.STATE_PLAYBACK) ? "tapemachine.intent.action.PLAY"
                : (state == AudioProcess.STATE_RECORD) ? "tapemachine.intent.action.RECORD"
                : "tapemachine.intent.action.PAUSE";
    }

    /**
     * Sends DOWN without a running engine; otherwise sends the action for the current process
     * state.
     */
    final void broadcastCurrentState() {
        if (engine == null || !engine.isRunning()) {
            broadcastAction("tapemachine.intent.action.DOWN");

        } else {
            broadcastStateAction(engine.process.getState());
        }
    }

    final void broadcastStateAction(int state) {
        broadcastAction(actionForState(state));
    }

    /**
     * Without a running engine or its file, falls back to the file store's current file, when it
     * has one. The data may still end up null.
     */
    private void broadcastAction(String action) {
        File f = (engine != null && engine.isRunning()) ? engine.storage
                .getFile() : null;

        if (f == null && ensureFileStore()) {
            try {
                int n = fileStore.getCurrentFileId();
                if (n > 0) {
                    f = fileStore.getFile(n);
                }

            } catch (FileStoreError e) {
                Log.debugWithThrowable(TAG, "Failed to retrieve current file",
                        e);
            }
        }

        broadcastFileAction(f, action);
    }

    /**
     * Every broadcast carries the lite flavour category extra; a null file produces an intent with
     * no data URI.
     */
    private void broadcastFileAction(File f, String action) {
        Uri data = (f != null) ? Uri.fromFile(f) : null;
        Log.debug(TAG, "Broadcast state: " + action + " data=" + data);
        Intent intent = new Intent(action, data);
        intent.putExtra("tapemachine.intent.extra.FLAVOUR_CATEGORY",
                "tapemachine.intent.category.FLAVOUR_LITE");
        sendBroadcast(intent);
    }

    /**
     * Forwards scan progress to every listener and always returns true.
     */
    @Override
    public final boolean onProgress(int progress) {
        RemoteCallbackList<AudioServiceListener> l = listeners;

        for (int i = 0, n = l.beginBroadcast(); i < n; i++) {
            try {
                l.getBroadcastItem(i).onScanProgress(progress);
            } catch (RemoteException e) {
                Log.debugWithThrowable(TAG, "Got IPC remote exception", e);
            }
        }

        l.finishBroadcast();

        return true;
    }

    /**
     * Forwards each scanned file's absolute path and error code to every listener.
     */
    @Override
    public final void onFileResult(File file, int error) {
        RemoteCallbackList<AudioServiceListener> l = listeners;

        for (int i = 0, n = l.beginBroadcast(); i < n; i++) {
            try {
                l.getBroadcastItem(i).onFileScanned(file.getAbsolutePath(), error);
            } catch (RemoteException e) {
                Log.debugWithThrowable(TAG, "Got IPC remote exception", e);
            }
        }

        l.finishBroadcast();
    }

    /**
     * Captures the playback position and sample rate when the event arrives, or -1 and 0 without a
     * running engine, so the dispatcher works with values from that moment. Events from a thread
     * other than the one that ran onCreate are posted to the handler; the others run at once.
     */
    @Override
    public void onFileEvent(int event, int errorCode, String file1, String file2) {
        long position = -1;
        int sampleRate = 0;
        AudioEngine e = engine;

        if (e != null && e.isRunning()) {
            position = e.process.getPosition();
            sampleRate = e.getSampleRate();
        }

        Runnable r = new FileEventDispatcher(this, file1, file2, event, position,
                sampleRate);

        if (Thread.currentThread() != mainThread) {
            Log.debug(TAG, "Asynchronous file event " + event + " file1="
                    + file1 + " file2=" + file2);
            handler.post(r);

        } else {
            Log.debug(TAG, "Synchronous file event " + event + " file1="
                    + file1 + " file2=" + file2);
            r.run();
        }
    }
}
