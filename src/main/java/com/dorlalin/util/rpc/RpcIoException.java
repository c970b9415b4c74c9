/*
 * Transport-level failure raised by HttpTransport, such as I/O errors, timeouts and non-2xx
 * statuses.
 */
package com.dorlalin.util.rpc;

public final class RpcIoException extends RpcException {

    RpcIoException(String message) {
        super(message);
    }
}
