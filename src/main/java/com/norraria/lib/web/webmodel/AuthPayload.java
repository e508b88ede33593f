package com.norraria.lib.web.webmodel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "credentials" form field. Unsigned requests send ("", "", 0), or type 1 for a signup.
 */
public class AuthPayload implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("access_token")
    private String accessToken;
    private String signature;
    private int time;

    public AuthPayload(String accessToken, String signature, int time) {
        this.accessToken = accessToken;
        this.signature = signature;
        this.time = time;
    }

}
