/*
 * Reports finished uploads. Each Upload entry holds a data key, an upload key, a bucket, a file
 * size and a checksum, and an optional dataset name can be set. Upload is a non-static inner class
 * that implements Serializable. Each entry must be created through an existing payload as
 * payload.new Upload(...), which ties it to that enclosing instance. The constructor takes the
 * uploads list and stores it by reference.
 */
package com.norraria.lib.web.webmodel;

import java.io.Serializable;
import java.util.List;

public class GoogleUploadCompleteRequestPayload extends BaseRequestPayload {

    private static final long serialVersionUID = 1L;

    private List<Upload> uploads;

    /**
     * No default and not set by the constructor, so it stays null unless setDataset is called.
     */
    private String dataset;

    /**
     * Stores the list through setUploads, so any logic later added to that setter also runs during
     * construction.
     */
    public GoogleUploadCompleteRequestPayload(List<Upload> uploads) {
        super();
        this.setUploads(uploads);
    }

    public List<Upload> getUploads() {
        return uploads;
    }

    public void setUploads(List<Upload> uploads) {
        this.uploads = uploads;
    }

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }



    /**
     * Implements Serializable on its own because it is not a subclass of BaseRequestPayload.
     */
    public class Upload implements Serializable {

        private static final long serialVersionUID = 1L;

            private String datakey;
            private String upload_key;
            private String bucket;
            private long filesize;
            private String checksum;

            /**
             * Stores each value unchanged; filesize is a long so sizes beyond the int range fit.
             */
            public Upload(String datakey, String upload_key, String bucket, long filesize, String checksum) {
                this.datakey = datakey;
                this.upload_key = upload_key;
                this.bucket = bucket;
                this.filesize = filesize;
                this.checksum = checksum;
            }

            public String getDatakey() {
                return datakey;
            }

            public void setDatakey(String datakey) {
                this.datakey = datakey;
            }

            public String getUpload_key() {
                return upload_key;
            }

            public void setUpload_key(String upload_key) {
                this.upload_key = upload_key;
            }

            public String getBucket() {
                return bucket;
            }

            public void setBucket(String bucket) {
                this.bucket = bucket;
            }

            public long getFilesize() {
                return filesize;
            }

            public void setFilesize(long filesize) {
                this.filesize = filesize;
            }

            public String getChecksum() {
                return checksum;
            }

            public void setChecksum(String checksum) {
                this.checksum = checksum;
            }

    }

}
