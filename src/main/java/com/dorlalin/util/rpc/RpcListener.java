/*
 * Receives each request's outcome on the thread that created the RpcThread; response may be null.
 */
package com.dorlalin.util.rpc;

import org.json.JSONObject;

public interface RpcListener {

    void onResponse(RpcRequest request, JSONObject response);

    void onError(RpcRequest request, RpcException error);
}
