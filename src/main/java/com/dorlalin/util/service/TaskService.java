/*
 * Base for a started and bound service that runs one task at a time on a worker thread and reports
 * its progress and Intents to Binder listeners. Client calls arrive through TaskServiceBinder and
 * are posted to handler, so worker replacement, listener changes and idle checks run one after
 * another. Subclasses implement onHandleIntent, which reports through sendProgress and
 * queueIntent. The service stops itself once no listener remains and no worker is alive.
 */
package com.dorlalin.util.service;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;

import com.dorlalin.free.tapemachine.common.Log;

public abstract class TaskService extends BaseService {

    static final String TAG = TaskService.class.getSimpleName();

    private final TaskServiceStub binder;
    /**
     * Volatile because the worker reads it through sendProgress while stopWorker sets it on
     * another thread.
     */
    private volatile boolean stopping;

    int progressCode;
    int progress;
    /**
     * Cleared when a new task starts and when a held progress value is handed to a newly arrived
     * listener.
     */
    boolean pendingNotify;
    /**
     * Listener presence seen at the last check, so the runnables react only when it flips.
     */
    boolean hadListeners;
    Handler handler;
    Thread worker;
    final RemoteCallbackList<ITaskServiceListener> listeners;

    public TaskService() {
        super();
        binder = new TaskServiceBinder(this);
        handler = new BroadcastHandler(this);
        listeners = new CallbackList(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.debug(TAG, "Creating " + TAG);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopWorker();
    }

    final boolean isWorkerAlive() {
        return worker != null && worker.isAlive();
    }

    protected final boolean hasListeners() {
        // beginBroadcast must always be paired with finishBroadcast, even when only counting. The
        // worker thread counts too, so a count never overlaps the handler's broadcast.
        synchronized (listeners) {
            boolean hasListeners = listeners.beginBroadcast() > 0;
            listeners.finishBroadcast();
            return hasListeners;
        }
    }

    protected abstract void onHandleIntent(Intent intent);

    protected void onIdle() {

    }

    protected final boolean sendProgress(int code, int progress) {
        // Returns false once stopWorker has asked the task to stop. stopWorker joins without
        // interrupting, so onHandleIntent must check this value and return, or the caller stays
        // blocked.
        handler.sendMessage(handler.obtainMessage(1, code, progress));
        return !stopping;
    }

    protected final void queueIntent(Intent intent) {
        handler.sendMessage(handler.obtainMessage(2, intent));
    }

    final void stopWorker() {
        // Ask the running worker to stop and wait until it has finished.
        if (worker != null) {
            stopping = true;
            try {
                worker.join();
            } catch (InterruptedException e) {
                Log.debug(TAG, "join() interrupted");
            }
            worker = null;
        }
        // Reset even when no worker existed, so the next task starts with stopping false.
        stopping = false;
    }
}
