package com.norraria.lib.web.webmodel;

/**
 * One member of a share. ember_key is the member's key in the share's map, set by the client.
 */
public class ShareMemberObject {

    private String email;
    /**
     * Transient, so Gson neither reads nor writes it.
     */
    private transient String ember_key;

    public String getEmail() {
        return email;
    }

    public void setEmber_key(String ember_key) {
        this.ember_key = ember_key;
    }

}
