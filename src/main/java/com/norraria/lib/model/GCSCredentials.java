package com.norraria.lib.model;

import java.io.Serializable;

/**
 * One entry of upload_urls in the upload/start response: where to put the file data and the key
 * to name when the upload is completed.
 */
public class GCSCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private String upload_url;
    private String upload_key;
    private String bucket;

    /**
     * Not sent by the server; set once a resumable upload session has been opened.
     */
    private boolean resumable;

    public String getUpload_url() {
        return upload_url;
    }

    public String getUpload_key() {
        return upload_key;
    }

    public String getBucket() {
        return bucket;
    }

    public boolean isResumable() {
        return resumable;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }
}
