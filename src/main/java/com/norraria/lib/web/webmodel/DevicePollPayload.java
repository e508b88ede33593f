/*
 * Request payload that carries only the app's version string, sent under the JSON name
 * app_version.
 */
package com.norraria.lib.web.webmodel;

public class DevicePollPayload extends BaseRequestPayload {

    private static final long serialVersionUID = 1L;

    private String app_version;

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

}
