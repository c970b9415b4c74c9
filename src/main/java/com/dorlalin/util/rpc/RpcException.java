/*
 * Base of the three RPC failure kinds. rethrowTyped throws this same object as its concrete
 * subclass so callers can catch each kind separately; for a plain RpcException it returns
 * normally.
 */
package com.dorlalin.util.rpc;

public class RpcException extends Exception {

    RpcException(String message) {
        super(message);
    }

    public final void rethrowTyped() throws RpcIoException, RpcProtocolException,
            RpcServerException {
        if (this instanceof RpcIoException) {
            throw (RpcIoException) this;
        }
        if (this instanceof RpcProtocolException) {
            throw (RpcProtocolException) this;
        }
        if (this instanceof RpcServerException) {
            throw (RpcServerException) this;
        }
    }

}
