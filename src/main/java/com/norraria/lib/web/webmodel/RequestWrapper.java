/*
 * Wraps one request as an auth part and a payload, and Gson writes the payload under the key
 * "params". A new wrapper always starts with an empty BaseRequestPayload, so payload is non-null
 * until setPayload replaces it, while auth stays null until setAuth.
 */
package com.norraria.lib.web.webmodel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RequestWrapper implements Serializable {

    private AuthPayload auth;

    @SerializedName("params")
    private BaseRequestPayload payload;

    /**
     * Installs an empty payload so a wrapper built without one still has a params object.
     */
    public RequestWrapper() {
        super();
        BaseRequestPayload basepayload = new BaseRequestPayload();
        setPayload(basepayload);
    }

    public BaseRequestPayload getPayload() {
        return payload;
    }

    public void setPayload(BaseRequestPayload payload) {
        this.payload = payload;
    }

    public AuthPayload getAuth() {
        return auth;
    }

    public void setAuth(AuthPayload auth) {
        this.auth = auth;
    }

    @Override
    public String toString() {
        return "RequestWrapper [payload=" + payload + ", auth=" + auth + "]";
    }

    private static final long serialVersionUID = 6210331426198490477L;

}
