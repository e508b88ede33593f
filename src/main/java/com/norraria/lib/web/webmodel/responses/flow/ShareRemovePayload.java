/*
 * Request payload holding a share key, set by the constructor and replaceable later by the setter;
 * the value is not checked.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseRequestPayload;

public class ShareRemovePayload extends BaseRequestPayload{
    private String share_key;

    public ShareRemovePayload(String share_key) {
        this.share_key = share_key;
    }

    public String getShare_key() {
        return share_key;
    }

    public void setShare_key(String share_key) {
        this.share_key = share_key;
    }
}
