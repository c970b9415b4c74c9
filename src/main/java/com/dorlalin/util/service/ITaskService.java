/*
 * Binder interface a client calls on TaskService: add or remove a progress listener, start a task
 * for an intent in place of any running one, or stop the running task.
 */
package com.dorlalin.util.service;

import android.content.Intent;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITaskService extends IInterface {

    void registerListener(ITaskServiceListener cb) throws RemoteException;

    void unregisterListener(ITaskServiceListener cb) throws RemoteException;

    void startTask(Intent intent) throws RemoteException;

    void stopTask() throws RemoteException;
}
