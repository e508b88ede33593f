/*
 * Names a share by its key and a member by email for removal. The constructor copies the same
 * email into both eamil and email, so the two fields always start out equal.
 */
package com.norraria.lib.web.webmodel;

public class ShareMemberRemovePayload extends BaseRequestPayload {

    private String eamil;
    private String share_key;
    private String email;

    public ShareMemberRemovePayload(String share_key, String email) {
        this.share_key = share_key;
        this.eamil = email;
        this.email = email;
    }

    public String getShare_key() {
        return share_key;
    }

    public void setShare_key(String share_key) {
        this.share_key = share_key;
    }

}
