/*
 * Unusable reply: an empty body, unparseable JSON, a missing result, or an HTTP protocol error.
 */
package com.dorlalin.util.rpc;

public final class RpcProtocolException extends RpcException {

    RpcProtocolException(String message) {
        super(message);
    }
}
