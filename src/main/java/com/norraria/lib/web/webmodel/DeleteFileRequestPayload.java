/*
 * Requests deletion of one resource, filed as either a file or a folder, in the "sync" dataset
 * with register_sync true. The constructor fills exactly one of the two lists with one DeleteFile
 * entry keyed by IKEY_ONE. The other list stays null, so the request holds only the kind that was
 * chosen.
 */
package com.norraria.lib.web.webmodel;

import java.util.ArrayList;
import java.util.List;

public class DeleteFileRequestPayload extends BaseRequestPayload {

    private static final long serialVersionUID = 1L;
    private String dataset = "sync";
    private boolean register_sync = true;
    public static final String IKEY_ONE = "a1";
    private List<DeleteFile> files;
    private List<DeleteFile> folders;

    /**
     * For example, ("r9", true) gives folders [DeleteFile("a1","r9")] with files null, and ("r9",
     * false) gives files with that one entry and folders null.
     */
    public DeleteFileRequestPayload(String singleFileResourceID, boolean folder) {
        if(folder){
            folders = new ArrayList<DeleteFileRequestPayload.DeleteFile>();
            // Each entry gets the fixed key IKEY_ONE rather than a caller-supplied one.
            folders.add(new DeleteFile(IKEY_ONE, singleFileResourceID));
        } else {
            files = new ArrayList<DeleteFileRequestPayload.DeleteFile>();
            files.add(new DeleteFile(IKEY_ONE, singleFileResourceID));
        }
    }



    public boolean isRegister_sync() {
        return register_sync;
    }



    public void setRegister_sync(boolean register_sync) {
        this.register_sync = register_sync;
    }



    public List<DeleteFile> getFiles() {
        return files;
    }
    public void setFiles(List<DeleteFile> files) {
        this.files = files;
    }

    public List<DeleteFile> getFolders() {
        return folders;
    }



    public void setFolders(List<DeleteFile> folders) {
        this.folders = folders;
    }



    public String getDataset() {
        return dataset;
    }



    public void setDataset(String dataset) {
        this.dataset = dataset;
    }



    /**
     * Inner class pairing a key with a resource id; instances need an enclosing
     * DeleteFileRequestPayload.
     */
    public class DeleteFile {
        private String ikey;
        private String resource_id;

        public DeleteFile(String ikey, String resource_id) {
            this.ikey = ikey;
            this.resource_id = resource_id;
        }

        public String getIkey() {
            return ikey;
        }
        public void setIkey(String ikey) {
            this.ikey = ikey;
        }
        public String getResource_id() {
            return resource_id;
        }
        public void setResource_id(String resource_id) {
            this.resource_id = resource_id;
        }

    }

}
