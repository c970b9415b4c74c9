/*
 * Lazily starts one RpcThread on the first send and hands it each request; stop shuts that thread
 * down, and the next send starts a new one. The listener is kept here so that every new thread
 * receives it.
 */
package com.dorlalin.util.rpc;

import android.net.Uri;

public class RpcClient {

    private static final String TAG = RpcClient.class.getSimpleName();

    private Uri uri;
    private RpcThread worker;

    private RpcListener rpcListener;

    public RpcClient(Uri uri) {
        this.uri = uri;
    }

    public final void setListener(RpcListener rpcListener) {
        this.rpcListener = rpcListener;
        if (worker != null) {
            worker.setListener(rpcListener);
        }
    }

    public final void stop() {
        if (worker != null) {
            worker.shutdown();
            worker = null;
        }
    }

    public final void send(RpcRequest rpcRequest) {
        if (worker == null) {
            worker = new RpcThread(uri);
            worker.start();
            worker.setListener(rpcListener);
        }
        worker.enqueue(rpcRequest);
    }
}
