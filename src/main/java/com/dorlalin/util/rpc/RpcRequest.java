/*
 * Ordered name/value pairs that become a UTF-8 form-encoded POST body, always starting with the
 * method name under the key "method". Duplicate names are kept and all of them are sent, but
 * getParam returns only the first match, so a second "method" pair never changes what
 * getParam("method") returns.
 */
package com.dorlalin.util.rpc;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public final class RpcRequest {

    private List params;

    public RpcRequest(String method) {
        params = new ArrayList();
        addParam("method", method);
    }

    public final void addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
    }

    public final String getParam(String name) {
        for (Iterator iterator = params.iterator(); iterator.hasNext();) {
            NameValuePair nameValuePair = (NameValuePair) iterator.next();
            if (nameValuePair.getName().equals(name)) {
                return nameValuePair.getValue();
            }
        }

        return null;
    }

    public final HttpEntity toEntity() throws UnsupportedEncodingException {
        // For new RpcRequest("ping") plus addParam("id", "7"), the body is method=ping&id=7.
        return new UrlEncodedFormEntity(params, "UTF-8");
    }

    @Override
    public final String toString() {
        String text = "";

        for (Iterator iterator = this.params.iterator(); iterator.hasNext();) {
            NameValuePair nameValuePair = (NameValuePair) iterator.next();
            // The same request prints as "method=ping ; id=7 ; ", with a trailing separator and
            // the values left unencoded.
            text += nameValuePair.getName() + "=" + nameValuePair.getValue() + " ; ";
        }

        return text;
    }
}
