/*
 * Callbacks the service makes across Binder to report progress codes and forward Intents to a
 * client.
 */
package com.dorlalin.util.service;

import android.content.Intent;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITaskServiceListener extends IInterface {

    void onProgress(int code, int progress) throws RemoteException;

    void onIntent(Intent intent) throws RemoteException;

}
