package com.norraria.lib.web.webmodel;

/**
 * New account details. hash signs the other values; password is sent as typed.
 */
public class SignupRequestPayload extends BaseRequestPayload {

    private static final long serialVersionUID = 1L;

    private String email;
    private String hash;
    private String partner_id;
    private String password;
    private String full_name;

    public SignupRequestPayload(String email, String hash, String partnerId, String password, String fullName) {
        this.email = email;
        this.hash = hash;
        this.partner_id = partnerId;
        this.password = password;
        this.full_name = fullName;
    }

}
