/*
 * Sends one RpcRequest as a form-encoded HTTP POST to a fixed URI and turns the JSON-RPC reply
 * into a result object or a typed RpcException. RpcThread calls execute from its worker thread for
 * each queued request and calls shutdown once its loop ends. HTTP, I/O and JSON failures map onto
 * RpcIoException or RpcProtocolException, and an error reported by the server becomes
 * RpcServerException, so callers can catch RpcException alone.
 */
package com.dorlalin.util.rpc;

import android.net.Uri;

import java.io.IOException;

import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client is built on the first execute and released by shutdown; a later execute builds a new
 * one.
 */
public class HttpTransport {

    private static final String TAG = HttpTransport.class.getSimpleName();

    private HttpClient client;
    /**
     * Fixed at construction; every POST goes to uri.toString().
     */
    private Uri uri;

    public HttpTransport(Uri uri) {
        this.uri = uri;
    }

    /**
     * Calling this before any execute, or twice, does nothing; closing the connection manager
     * releases its pooled connections.
     */
    public final void shutdown() {
        if (client != null) {
            client.getConnectionManager().shutdown();
            client = null;
        }
    }

    /**
     * For example, ("Got IO exception", e) with the message "Connection refused" yields "Got IO
     * exception: Connection refused".
     */
    private static String describeError(String message, Exception e) {
        return message + ": " + e.getMessage();
    }

    /**
     * Send an RPC call to the JSON-RPC server.
     * 
     * @param rpcRequest the request to send
     * @return The JSON-RPC result, or null
     * @throws RpcException
     */

    public final JSONObject execute(RpcRequest rpcRequest) throws RpcException {

        if (client == null) {
            HttpParams httpParams = new BasicHttpParams();
            // Both the connect and the read timeout are 6000 ms; a server that stays silent longer
            // surfaces as an IOException and so as RpcIoException.
            HttpConnectionParams.setConnectionTimeout(httpParams, 6000);
            HttpConnectionParams.setSoTimeout(httpParams, 6000);
            HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Only the http scheme is registered, with 80 as the default port for URIs that name
            // none.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            ThreadSafeClientConnManager connectionManager =
                    new ThreadSafeClientConnManager(httpParams, schemeRegistry);

            client = new DefaultHttpClient(connectionManager, httpParams);
        }

        // BasicResponseHandler returns the body as a String for 2xx statuses and throws
        // HttpResponseException for statuses of 300 and above.
        ResponseHandler responseHandler = new BasicResponseHandler();
        HttpContext httpContext = new BasicHttpContext();
        JSONObject jsonResult;

        HttpPost httpPost = new HttpPost(uri.toString());
        String response;

        try {
            // A failure to encode the body is an IOException and ends up as RpcIoException below.
            httpPost.setEntity(rpcRequest.toEntity());

            response = (String) client.execute(httpPost, responseHandler, httpContext);

            /* Null response check */
            if (response == null) {
                throw new RpcProtocolException("Response body is empty");
            }

            /* Check existence of error in response */
            JSONObject json = new JSONObject(response);

            // An error member set to JSON null counts as no error, so {"result":{},"error":null}
            // succeeds.
            if (json.has("error") && !json.isNull("error")) {
                throw new RpcServerException(json.getString("error"));
            }

            /* Now return result field */
            if (json.has("result")) {
                // "result":null makes execute return null; a result that is not an object, such as
                // a number or an array, makes getJSONObject throw JSONException and so
                // RpcProtocolException.
                jsonResult = json.isNull("result") ? null : json.getJSONObject("result");
            } else {
                throw new RpcProtocolException("Response doesn't carry any result");
            }
        } catch (HttpResponseException e) {
            // This catch must come first because HttpResponseException extends
            // ClientProtocolException, which extends IOException; a non-2xx status is therefore
            // reported as RpcIoException.
            httpPost.abort();
            throw new RpcIoException(describeError("Got http response exception", e));
        } catch (ClientProtocolException e) {
            httpPost.abort();
            throw new RpcProtocolException(describeError("Got client protocol exception", e));
        } catch (IOException e) {
            httpPost.abort();
            throw new RpcIoException(describeError("Got IO exception", e));
        } catch (IllegalStateException e) {
            throw new RpcIoException(describeError("Got illegal state", e));
        } catch (JSONException e) {
            // A body that is not a JSON object, such as an HTML page sent with status 200, fails
            // here.
            throw new RpcProtocolException(describeError("Can't parse JSON response", e));
        }

        return jsonResult;
    }
}
