/*
 * Error reported in a non-null "error" member of the JSON reply, holding that member's text.
 */
package com.dorlalin.util.rpc;

public final class RpcServerException extends RpcException {

    RpcServerException(String message) {
        super(message);
    }
}
