/*
 * Holds the folder and file lists of a resource listing and stamps each entry's resource type when
 * a list is read. getFolders marks every item as a folder and getFiles marks every item as a file,
 * each storing the enum ordinal.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.List;

public class ResourceListFlowResponse extends BaseResponseModel {
    private List<ResourceObject> folders;
    private List<ResourceObject> files;

    /**
     * Changes the stored items on every call and returns the same list, not a copy; a null list
     * throws NullPointerException in the loop.
     */
    public List<ResourceObject> getFolders() {
        for (ResourceObject folder : folders)
            folder.setResourceType(BaseResourceObject.ResourceType.ResourceTypeFolder.ordinal());
        return folders;
    }

    public void setFolders(List<ResourceObject> folders) {
        this.folders = folders;
    }

    public List<ResourceObject> getFiles() {
        for (ResourceObject file : files)
            file.setResourceType(BaseResourceObject.ResourceType.ResourceTypeFile.ordinal());
        return files;
    }

    public void setFiles(List<ResourceObject> files) {
        this.files = files;
    }
}
