/*
 * Sends a remove request for one file or folder and reports the outcome to the client listener.
 * The resource's type picks both the endpoint and which list of the parsed response is read, so a
 * folder is checked against the folders list and anything else against the files list. Success is
 * reported only when that list's first entry has the expected key and a success result. Any other
 * parsed response, a null parse or a transport failure reports the deletion as failed.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.DeleteFileFlowResponse;

public class FileRemoveFlowRequest extends AuthenticatedFlowRequest {

    /**
     * The resource being removed. It chooses the endpoint and which response list is read, and it
     * is passed back in both the success and the failure callbacks.
     */
    private ResourceObject mResource;
    
    public FileRemoveFlowRequest(WebSession inSession, BaseHttpRequest.BaseHttpRequestListener inListener, boolean inRetryIfFailed, RequestWrapper inPayload,
            ResourceObject mResource) {
        super(inSession, inListener, inRetryIfFailed, inPayload);
        this.mResource = mResource;
    }

    @Override
    protected String apiMethod() {
        // Only the folder type maps to "folder/remove"; every other resource type, not just plain
        // files, goes to "file/remove".
        return mResource.getResourceType() == BaseResourceObject.ResourceType.ResourceTypeFolder ? "folder/remove" : "file/remove";
    }

    @Override
    public boolean handleResponseSuccess(JsonElement inPayload, WebServiceClientListener clientListener) {

        Gson gson = new Gson();
        DeleteFileFlowResponse resp = gson.fromJson(inPayload, DeleteFileFlowResponse.class);
        
        if (resp != null) {
            DeleteFileFlowResponse.File file = null;
            
            if(mResource.getResourceType() == BaseResourceObject.ResourceType.ResourceTypeFolder) {
                if(resp.getFolders() != null && resp.getFolders().size() > 0) {
                    // Only the first entry is examined. An empty or missing list leaves file null,
                    // which falls through to the failure callback below.
                    file = resp.getFolders().get(0);
                }
            } else {
                if(resp.getFiles() != null && resp.getFiles().size() > 0) {
                    file = resp.getFiles().get(0);
                }                
            }
            // The key is compared case-sensitively with "a1", but the result is compared ignoring
            // case, so "SUCCESS" also counts.
            if(file != null && file.getIkey().equals("a1") && file.getOperation_result().equalsIgnoreCase("success")) {
                if (clientListener != null) {
                    clientListener.deletedResource(mResource);
                }
            } else if (clientListener != null) {
                clientListener.failedToDeleteResource(mResource);
            }
        } else {
            if (clientListener != null) {
                clientListener.failedToDeleteResource(mResource);
            }
        }
        // Returns true even when the deletion failed, because that outcome has already been
        // reported through the listener.
        return true;
    }

    @Override
    public boolean handleResponseFailed(int inErrorCode, String inErrorMessage, WebServiceClientListener clientListener) {
        // The listener is told before delegating, and the superclass's return value is passed
        // through unchanged.
        if (clientListener != null) {
            clientListener.failedToDeleteResource(mResource);
        }
        return super.handleResponseFailed(inErrorCode, inErrorMessage, clientListener);
    }

}
