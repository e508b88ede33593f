/*
 * Asks for a download link for a remote resource and hands it to the parent client to fetch. The
 * fullSize flag chooses both the last argument to downloadFileAtLink and which failure callback
 * runs. A link is used only when the first entry has a non-null link and its resource id matches
 * the requested resource. Otherwise, and on transport failure, the listener gets
 * failedToDownloadFile for full size or failedToDownloadThumbnail for a thumbnail.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.DownloadLinkFlowResponse;

public class ThumbnailLinkFlowRequest extends AuthenticatedFlowRequest {

    private RemoteResource mResource;
    /**
     * False means a thumbnail is wanted; it selects both the download flag and the failure
     * callback.
     */
    private boolean fullSize = false;

    public ThumbnailLinkFlowRequest(WebSession inSession, BaseHttpRequest.BaseHttpRequestListener inListener, boolean inRetryIfFailed, RequestWrapper inPayload,
            RemoteResource inResource, boolean fullSize) {
        super(inSession, inListener, inRetryIfFailed, inPayload);
        this.fullSize = fullSize;
        mResource = inResource;
    }

    @Override
    protected String apiMethod() {
        return "file/thumbnail";
    }

    @Override
    public boolean handleResponseSuccess(JsonElement inPayload, WebServiceClientListener clientListener) {

        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        DownloadLinkFlowResponse resp = gson.fromJson(inPayload, DownloadLinkFlowResponse.class);

        if (resp != null) {
            if (resp.getDownload_links().size() > 0) {
                DownloadLinkFlowResponse.DownloadLink downLoadLink = resp.getDownload_links().get(0);
                // The resource id check makes sure a link returned for another resource is not
                // downloaded in place of this one.
                if(downLoadLink.getLink() != null && downLoadLink.getResource_id().equals(mResource.getResourceID())) {
                    // The last argument is the inverse of fullSize: true for a thumbnail and false
                    // for a full-size file.
                    this.getParentClient().downloadFileAtLink(mResource, downLoadLink.getLink(), this.fullSize ? false : true);
                    // Returning here skips the failure callbacks; this handler reports nothing
                    // further once the download is handed off.
                    return true;
                }
            }
        }
        if (clientListener != null) {
            // Uses the same full-size-or-thumbnail choice as handleResponseFailed, so both paths
            // report the same kind of failure.
            if(fullSize) {
                clientListener.failedToDownloadFile(mResource);
            } else {
                clientListener.failedToDownloadThumbnail(mResource);
            }
        }
        return true;
    }
    
    @Override
    public boolean handleResponseFailed(int inErrorCode, String inErrorMessage, WebServiceClientListener clientListener) {
        if(clientListener != null) {
            if(fullSize) {
                clientListener.failedToDownloadFile(mResource);
            } else {
                clientListener.failedToDownloadThumbnail(mResource);
            }
        }
        return super.handleResponseFailed(inErrorCode, inErrorMessage, clientListener);
    }

}
