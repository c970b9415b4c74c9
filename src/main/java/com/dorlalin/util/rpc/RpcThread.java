/*
 * Single worker thread that takes RpcRequests from a FIFO queue, runs them one at a time through
 * its own HttpTransport, and posts each outcome back through a Handler. enqueue and shutdown lock
 * the thread object and notify the waiting loop. shutdown also drops queued requests and clears
 * the listener, and the loop shuts the transport down when it exits.
 */
package com.dorlalin.util.rpc;

import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;

import org.json.JSONObject;

final class RpcThread extends Thread {

    private boolean stopped;
    private ArrayList queue;
    private Handler handler;
    private HttpTransport transport;

    RpcListener listener;

    RpcThread(Uri uri) {
        super();
        // new Handler() binds to the constructing thread's Looper, so the creating thread must
        // have one, and the notifiers run there.
        handler = new Handler();
        queue = new ArrayList();
        transport = new HttpTransport(uri);
    }

    public final void setListener(RpcListener listener) {
        this.listener = listener;
    }

    public final synchronized void enqueue(RpcRequest rpcRequest) {
        queue.add(rpcRequest);
        notify();
    }

    public final synchronized void shutdown() {
        listener = null;
        queue.clear();
        stopped = true;
        notify();
    }

    @Override
    public final void run() {
        while (true) {
            RpcRequest request;
            synchronized (this) {
                // The condition is rechecked after every wakeup, so an interrupt or a spurious
                // wakeup ends the wait only once there is work or a stop.
                while (!stopped && queue.size() == 0)
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                if (stopped)
                    break;
                request = (RpcRequest) queue.remove(0);
            }
            if (request != null) {
                JSONObject response;
                try {
                    // A request already in flight when shutdown is called still runs to the end;
                    // its notifier then finds no listener and drops the outcome.
                    response = transport.execute(request);
                    handler.post(new SuccessNotifier(this, request, response));
                } catch (RpcException e) {
                    handler.post(new ErrorNotifier(this, request, e));
                }
            }
        }
        transport.shutdown();
    }

}
