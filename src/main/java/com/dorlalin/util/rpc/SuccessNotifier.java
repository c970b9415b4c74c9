/*
 * Runnable that RpcThread posts to hand a request and its result, which may be null, to whichever
 * listener is set when it runs; after shutdown clears the listener it does nothing.
 */
package com.dorlalin.util.rpc;

import org.json.JSONObject;

final class SuccessNotifier implements Runnable {

    final RpcThread owner;
    final RpcRequest request;
    final JSONObject response;

    SuccessNotifier(RpcThread owner, RpcRequest request, JSONObject response) {
        this.owner = owner;
        this.request = request;
        this.response = response;
    }

    @Override
    public final void run() {
        if (owner.listener != null)
            owner.listener.onResponse(request, response);
    }
}
