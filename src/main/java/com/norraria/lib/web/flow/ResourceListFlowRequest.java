/*
 * Lists a folder's contents and merges them into the in-memory tree under the root resource.
 * Folders and then files are joined into one list. When a root is set, each new entry takes over
 * the state of an equal existing child and gets the root as parent, and only entries whose state
 * is "active" are added back as children. The full joined list, inactive entries included, goes to
 * the client listener. The optional FolderListCallback receives true on success and false on
 * failure.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.ResourceListFlowResponse;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.List;

public class ResourceListFlowRequest extends AuthenticatedFlowRequest {

    /**
     * May be null, in which case the tree merge is skipped and the list is only reported.
     */
    private ResourceObject rootResource;
    /**
     * Optional, set through setCallback. It receives only a success flag, not the list.
     */
    private FolderListCallback callback;
    
    public ResourceListFlowRequest(WebSession inSession, BaseHttpRequest.BaseHttpRequestListener inListener, boolean inRetryIfFailed, RequestWrapper inPayload,
            ResourceObject inRootResource) {
        super(inSession, inListener, inRetryIfFailed, inPayload);
        rootResource = inRootResource;
    }

    @Override
    protected String apiMethod() {
        return "folder/resources";
    }

    @Override
    public boolean handleResponseSuccess(JsonElement inPayload, WebServiceClientListener clientListener) {

        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        ResourceListFlowResponse resp = gson.fromJson(inPayload, ResourceListFlowResponse.class);

        List<ResourceObject> files = new ArrayList<ResourceObject>();

        // Folders are added before files, so the listener's list starts with all folders.
        files.addAll(resp.getFolders());
        files.addAll(resp.getFiles());

        if(getRootResource() != null) {
            List<ResourceObject> children = getRootResource().getChildren();

            for (ResourceObject resource : files) {
                // The lookup must happen before children.clear() below, since the old children are
                // the only source of state to copy. The first child equal to the entry wins.
                ResourceObject obj = this.objectIfDuplicateExists(resource, children);
                if (obj != null) {
                    resource.duplicateStateFrom(obj);
                }
                // Every entry gets the root as parent, including inactive ones that are not added
                // back as children.
                resource.setParent(getRootResource());
            }
            // Emptied only after every duplicate lookup is done; the active entries are then added
            // back one by one through addChild.
            children.clear();

            for (ResourceObject resource : files) {
                // The comparison ignores case, so "Active" and "ACTIVE" both keep the entry in the
                // tree.
                if (resource.getState().equalsIgnoreCase("active")) {
                    getRootResource().addChild(resource);
                }
            }
        }
        
        if(clientListener != null) {
            clientListener.gotResourceList(files);
        }
        if(callback != null) {
            callback.gotFolderList(true);
        }
        // Logged after both callbacks have run.
        ALog.out("processing complete");
        return true;
    }

    @Override
    public boolean handleResponseFailed(int inErrorCode, String inErrorMessage, WebServiceClientListener clientListener) {
        if(clientListener != null) {
            clientListener.failedToGetResourceList(getRootResource());
        }
        if(callback != null) {
            callback.gotFolderList(false);
        }
        return super.handleResponseFailed(inErrorCode, inErrorMessage, clientListener);
    }
    
    /**
     * A linear scan using ResourceObject.equals; it returns the first match or null. Called once
     * per entry, so the cost grows with new entries times old children.
     */
    private ResourceObject objectIfDuplicateExists(ResourceObject res, List<ResourceObject> inList) {

        for (ResourceObject object : inList) {
            if (res.equals(object)) {
                return object;
            }
        }
        return null;
    }

    public ResourceObject getRootResource() {
        return rootResource;
    }

    public FolderListCallback getCallback() {
        return callback;
    }

    public void setCallback(FolderListCallback callback) {
        this.callback = callback;
    }
    
    /**
     * Lets a caller learn only whether the listing succeeded; it is called after the client
     * listener in both handlers.
     */
    public interface FolderListCallback {
        public void gotFolderList(boolean success);
    }
}
