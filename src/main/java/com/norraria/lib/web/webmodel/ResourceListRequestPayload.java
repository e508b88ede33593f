/*
 * Lists resources in a folder; include_detail defaults to false and folder_id to null until their
 * setters run.
 */
package com.norraria.lib.web.webmodel;

public class ResourceListRequestPayload extends BaseRequestPayload {

    private static final long serialVersionUID = -6248441680417276227L;

    private boolean include_detail;
    private String folder_id;

    public boolean isInclude_detail() {
        return include_detail;
    }
    public void setInclude_detail(boolean include_detail) {
        this.include_detail = include_detail;
    }
    public String getFolder_id() {
        return folder_id;
    }
    public void setFolder_id(String folder_id) {
        this.folder_id = folder_id;
    }



}
