/*
 * Request payload listing resource ids; the setter keeps the caller's list itself, so later
 * changes to it show here.
 */
package com.norraria.lib.web.webmodel;

import java.util.List;

public class ResourceDataRequestPayload extends BaseRequestPayload {

    private static final long serialVersionUID = 1L;

    private List<String> resource_ids;

    public void setResource_ids(List<String> resource_ids) {
        this.resource_ids = resource_ids;
    }

}
