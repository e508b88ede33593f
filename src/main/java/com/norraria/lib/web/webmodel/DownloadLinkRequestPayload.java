/*
 * Asks for download links for a list of resource ids. The list starts with one id, and streaming
 * is false by default. getResource_ids returns the live list, so ids added to it go out with the
 * request.
 */
package com.norraria.lib.web.webmodel;

import java.util.ArrayList;
import java.util.List;

public class DownloadLinkRequestPayload extends BaseRequestPayload {

    private static final long serialVersionUID = 1L;

    private List<String> resource_ids = new ArrayList<String>();
    private boolean streaming;

    /**
     * For example, new DownloadLinkRequestPayload("id1") gives resource_ids ["id1"] and streaming
     * false.
     */
    public DownloadLinkRequestPayload(String singleResourceID) {
        this.resource_ids.add(singleResourceID);
    }

    public List<String> getResource_ids() {
        return resource_ids;
    }

    public void setResource_ids(List<String> resource_ids) {
        this.resource_ids = resource_ids;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }


}
