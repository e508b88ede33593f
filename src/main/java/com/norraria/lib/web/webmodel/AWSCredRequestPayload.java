/*
 * Holds a request body that names a dataset and lists files, each with a key, name, parent
 * resource, byte size, checksum and sighash. File is a non-static inner class, so every entry is
 * made through an existing payload as payload.new File(...). One way to build a full request is to
 * pass an empty list to the constructor, then add entries made from that payload. This works
 * because getFiles returns the very list that was passed in.
 */
package com.norraria.lib.web.webmodel;

import java.util.List;

public class AWSCredRequestPayload extends BaseRequestPayload {

    private static final long serialVersionUID = 1L;
    /**
     * The only constructor assigns over this default, so the dataset is always whatever the caller
     * passed, null included.
     */
    private String dataset = "backup";
    public static final String IKEY_ONE = "a1";
    /**
     * The caller's list reference is stored as is, not copied, so later additions to that list
     * appear in this payload.
     */
    private List<File> files;

    public AWSCredRequestPayload(String dataset, List<File> files) {
        this.dataset = dataset;
        this.files = files;
    }

    public String getDataset() {
        return dataset;
    }
    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public List<File> getFiles() {
        return files;
    }
    public void setFiles(List<File> files) {
        this.files = files;
    }

    /**
     * An inner instance keeps a hidden link to its enclosing payload and can't be created without
     * one.
     */
    public class File {

        private String ikey;
        private String file_name;
        private String parent_resource;
        private long size;
        private String checksum;
        private String sighash;

        /**
         * Each argument is stored unchanged; size is a long so byte counts above Integer.MAX_VALUE
         * still fit.
         */
        public File(String ikey, String file_name, String parent_resource, long size, String checksum, String sighash) {
            this.ikey = ikey;
            this.file_name = file_name;
            this.parent_resource = parent_resource;
            this.size = size;
            this.checksum = checksum;
            this.sighash = sighash;
        }

        public String getIkey() {
            return ikey;
        }
        public void setIkey(String ikey) {
            this.ikey = ikey;
        }
        public String getFile_name() {
            return file_name;
        }
        public void setFile_name(String file_name) {
            this.file_name = file_name;
        }
        public String getParent_resource() {
            return parent_resource;
        }
        public void setParent_resource(String parent_resource) {
            this.parent_resource = parent_resource;
        }
        public long getSize() {
            return size;
        }
        public void setSize(long size) {
            this.size = size;
        }
        public String getChecksum() {
            return checksum;
        }
        public void setChecksum(String checksum) {
            this.checksum = checksum;
        }
        public String getSighash() {
            return sighash;
        }
        public void setSighash(String sighash) {
            this.sighash = sighash;
        }

    }

}
