/*
 * Asks "file/download" for a download link to one resource. It then either gives the link to the
 * listener when linkOnly is true, or starts the download through the parent session's
 * downloadFileAtLink. Only the first link in the reply is used, and it must be non-null and carry
 * the requested resource ID. Otherwise, or on HTTP failure, the listener gets
 * failedToDownloadFile.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.DownloadLinkFlowResponse;

public class DownloadLinkFlowRequest extends AuthenticatedFlowRequest {
	
	private ResourceObject mResource;
	/**
	 * When true, the link is only returned to the listener and no download is started.
	 */
	private boolean linkOnly;
	
	public DownloadLinkFlowRequest(final WebSession _parentClient,
			final BaseHttpRequestListener _listener, final boolean foregroundOnly, 
			final RequestWrapper postParams, final ResourceObject resource, boolean linkOnly) {
		super(_parentClient, _listener, foregroundOnly, postParams);
		mResource = resource;
		this.linkOnly = linkOnly;
	}

	@Override
	protected String apiMethod() {
		return "file/download";
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement json,
			WebServiceClientListener clientListener) {
		
		// Dates in the reply use the same day-name, day, month, year, time and zone pattern as the
		// device requests.
		Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
		DownloadLinkFlowResponse resp = gson.fromJson(json, DownloadLinkFlowResponse.class);
		
		if ( resp != null ) {
			if ( resp.getDownload_links().size() > 0 ) {
				DownloadLinkFlowResponse.DownloadLink link = resp.getDownload_links().get(0);
				// Example: if the first link's resource_id differs from the requested resource's
				// ID, it is not used and the failure callback follows.
				if ( link.getLink() != null && link.getResource_id().equals(mResource.getResourceID())) {
					if ( linkOnly ) {
						if ( clientListener != null ) {
							clientListener.gotDownloadLink(mResource, link.getLink());
						}
					} else {
						// The listener is not called here; the download's own request reports the
						// outcome for the resource, using thumbnail false.
						getParentClient().downloadFileAtLink(mResource, link.getLink(), false);
					}
					// Returns true once a matching link is found, even in linkOnly mode with no
					// listener.
					return true;
				}
			}
		} 
		
		// Reached for a null reply, an empty link list or a non-matching first link.
		if ( clientListener != null ) {
			clientListener.failedToDownloadFile(mResource);
		}
		
		return true;
	}

	
	@Override
	public boolean handleResponseFailed(int statusCode, String errorMessage,
			WebServiceClientListener clientListener) {

		if ( clientListener != null ) {
			clientListener.failedToDownloadFile(mResource);
		}
		
		return super.handleResponseFailed(statusCode, errorMessage, clientListener);
	}


	
}
