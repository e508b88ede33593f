/*
 * Holds a name-value pair with the value converted to a string, and renders it as name=value
 * either raw or URL-encoded.
 */
package com.norraria.lib.web;

import java.net.URLEncoder;

import org.apache.http.message.BasicNameValuePair;

/**
 * Class for passing extra request parameters.
 *
 */
public class RequestParameter extends BasicNameValuePair {

    /** Constructor. */
    public RequestParameter(String name, Object value) {
        // A null value becomes an empty string, so getValue never returns null.
        super(name, value != null ? value.toString() : "");
    }

    @Override
    public String toString() {
        return this.getName() + "=" + this.getValue();
    }

    public String urlEncodedPair() {
        return URLEncoder.encode(this.getName()) + "=" + URLEncoder.encode(this.getValue());
    }

}
