package com.norraria.lib.web.webmodel;

import com.google.gson.annotations.SerializedName;

/**
 * The same credentials as the first three of AuthRequestPayload, under the same JSON names.
 */
public class LoginValidateRequestPayload extends BaseRequestPayload {

    private static final long serialVersionUID = 1L;

    private String username;
    private String secret;

    @SerializedName("app_key")
    private String appKey;

    public LoginValidateRequestPayload(String username, String secret, String appKey) {
        this.username = username;
        this.secret = secret;
        this.appKey = appKey;
    }

}
