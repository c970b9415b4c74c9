/*
 * ServiceConnection for TaskServiceClient. On connect it wraps the binder as an ITaskService and
 * registers the client's listener stub; on disconnect it drops the reference, so sendIntent and
 * stopRemoteTask do nothing until the next connect.
 */
package com.dorlalin.util.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorlalin.free.tapemachine.common.Log;

final class TaskConnection implements ServiceConnection {

    final TaskServiceClient owner;

    TaskConnection(TaskServiceClient owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        owner.service = TaskServiceStub.asInterface(binder);
        try {
            owner.service.registerListener(owner.listenerStub);
        } catch (RemoteException e) {
            Log.debugWithThrowable(TaskServiceClient.TAG, "Got IPC remote exception", e);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        owner.service = null;
    }
}
