package com.norraria.lib.web;

import com.norraria.lib.service.Upload;

/**
 * Callbacks for creating an upload's target file and for sending data to it.
 */
public interface UploadRequestListener {
    
    public void uploadCreateFileForUpload(Upload uploadObject);
    /**
     * Notifies the listener that the resumable upload is ready and can accept data at the target.
     * @param uploadObject The object to upload data to
     */
    public void uploadDataToResumableUpload(Upload uploadObject);
}
