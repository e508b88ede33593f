/*
 * Serializable, read-only holder of an upload credentials response: its expiry date and upload
 * bucket.
 */
package com.norraria.lib.model;

import java.io.Serializable;
import java.util.Date;

/**
 * The upload/credentials response.
 */
public class AWSCredentialsObject implements Serializable {

    /**
     * Fixed serialization version, so stored copies stay readable.
     */
    private static final long serialVersionUID = 1L;

    private Date expiry;
    private String upload_bucket;

    public Date getExpiry() {
        return expiry;
    }

    public String getUpload_bucket() {
        return upload_bucket;
    }
}
