/*
 * Downloads a RemoteResource with a plain GET on a URL supplied by the caller, extending
 * BaseHttpRequest directly rather than the authenticated flow base. The constructor chooses where
 * the bytes are saved: the resource's thumbnail path or its normal local path. Success and failure
 * are reported as downloadedFile or failedToDownloadFile for the same resource.
 */
package com.norraria.lib.web.flow;

import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;

public class DownloadFlowRequest extends BaseHttpRequest {
	
	private RemoteResource resource;
	private String overrideUrl;
	
	public DownloadFlowRequest(final WebSession _parentClient,
			final BaseHttpRequestListener _listener, boolean foregroundOnly, 
			RemoteResource resource, String downloadUrl, boolean isThumbnail ) {
		super(_parentClient, _listener, foregroundOnly);
		this.resource = resource;
		// Supplied to the base class through overrideURL; apiMethod and pathExtension both return
		// null here.
		overrideUrl = downloadUrl;	
		
		// The resource must be non-null, because its paths are read here in the constructor.
		if ( isThumbnail ) {
			setDownloadPath(this.resource.thumbnailPath());
		} else {
			setDownloadPath(this.resource.localPath());
		}	
	}
	
	@Override
	protected String pathExtension() {
		return null;
	}


	@Override
	protected String overrideURL() {
		return overrideUrl;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.HttpMethodGet;
	}

	@Override
	public boolean handleSuccessString(String json,
			WebServiceClientListener clientListener) {
		if ( clientListener != null ) {
			clientListener.downloadedFile(resource);		
		}		
		return true;
	}

	@Override
	public void handleFailureString(String json, boolean wasCancelled,
			boolean networkError, WebServiceClientListener clientListener) {
		
		if ( clientListener != null ) {
			clientListener.failedToDownloadFile(resource);
		}
	}

	@Override
	protected String apiMethod() {
		return null;
	}

	@Override
	public void handleRequestStart(WebServiceClientListener clientListener) {
		
	}
}
