package com.norraria.lib.web.webmodel;

import java.util.List;

/**
 * Creates folders under paths of a dataset ("sync" or "backup"). A path of "" is the root itself.
 */
public class CreateFolderRequestPayload extends BaseRequestPayload {

    private static final long serialVersionUID = 1L;

    private String dataset;
    private List<Path> paths;

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public void setPaths(List<Path> paths) {
        this.paths = paths;
    }

    /**
     * Non-static inner class: create it as payload.new Path().
     */
    public class Path {

        private String path;
        private List<Folder> folders;

        public void setPath(String path) {
            this.path = path;
        }

        public void setFolders(List<Folder> folders) {
            this.folders = folders;
        }

    }

    /**
     * Non-static inner class: create it as payload.new Folder().
     */
    public class Folder {

        private String folder_name;

        public void setFolder_name(String folder_name) {
            this.folder_name = folder_name;
        }

    }

}
