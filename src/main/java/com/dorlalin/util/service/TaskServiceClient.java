/*
 * Client side of TaskService. start starts and binds the service named by an action, stop
 * unregisters and unbinds, and sendIntent and stopRemoteTask forward to the bound ITaskService.
 * Events come back through listenerStub to ClientHandler, which calls listener on the thread that
 * built this client. service stays null until TaskConnection's onServiceConnected runs, so calls
 * made straight after start are dropped, and sendIntent logs them.
 */
package com.dorlalin.util.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.RemoteException;

import com.dorlalin.free.tapemachine.common.Log;

public class TaskServiceClient implements TaskClient {

    static final String TAG = TaskServiceClient.class.getSimpleName();

    /**
     * Guards against repeated start and stop; start sets it even when binding fails, so start does
     * not retry until stop is called.
     */
    private boolean started;
    private boolean bound;
    private String action;
    private Context context;

    TaskClientListener listener;
    ITaskService service;
    private ServiceConnection connection;
    ITaskServiceListener listenerStub;
    Handler handler;

    public TaskServiceClient(Context context, String action, TaskClientListener listener) {
        super();

        this.connection = new TaskConnection(this);
        this.listenerStub = new TaskServiceListenerImpl(this);
        this.handler = new ClientHandler(this);

        this.context = context;
        this.listener = listener;
        this.action = action;
    }

    @Override
    public final void start() {
        if (!started) {
            // The package makes the intent explicit: Robolectric refuses implicit service intents at any target.
            Intent intent = new Intent(action).setPackage(context.getPackageName());

            // Starting as well as binding keeps the service alive after unbind until it stops
            // itself.
            context.startService(intent);

            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

            if (!bound) {
                Log.debug(TAG, "bindService() failed");
            }

            started = true;
        }
    }

    @Override
    public final void stop() {
        if (started) {
            if (service != null) {
                try {
                    // Posted to the service's handler, where losing the last listener with no
                    // worker alive makes the service stop itself.
                    service.unregisterListener(listenerStub);
                } catch (RemoteException e) {
                    Log.debugWithThrowable(TAG, "Got IPC remote exception", e);
                }
            }

            if (bound) {
                context.unbindService(connection);
                bound = false;
                // Cleared here because onServiceDisconnected is not called for a deliberate
                // unbind.
                service = null;
            }

            started = false;
        }
    }

    @Override
    public final void sendIntent(Intent intent) {
        if (service != null) {
            try {
                service.startTask(intent);
            } catch (RemoteException e) {
                Log.debugWithThrowable(TAG, "Got IPC remote exception", e);
            }
        } else {
            Log.debug(TAG, "TaskService isn't bound, can't perform:" + intent);
        }
    }

    @Override
    public final void stopRemoteTask() {
        if (service != null) {
            try {
                service.stopTask();
            } catch (RemoteException e) {
                Log.debugWithThrowable(TAG, "Got IPC remote exception", e);
            }
        }
    }

}
