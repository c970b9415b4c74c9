/*
 * Runnable that RpcThread posts to its Handler to report a failed request; the listener is read
 * only when it runs, so an error delivered after shutdown is dropped.
 */
package com.dorlalin.util.rpc;

final class ErrorNotifier implements Runnable {

    final RpcThread owner;
    final RpcRequest request;
    final RpcException error;

    ErrorNotifier(RpcThread owner, RpcRequest request, RpcException error) {
        this.owner = owner;
        this.request = request;
        this.error = error;
    }

    @Override
    public final void run() {
        if (owner.listener != null)
            owner.listener.onError(request, error);
    }

}
