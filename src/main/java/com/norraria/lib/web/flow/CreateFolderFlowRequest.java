/*
 * Creates a folder through folder/create with a signed request. On success it calls folderCreated
 * with null and the parent resource ID given to the constructor; the response payload is only
 * logged. Failures are reported through uploadFailed(null, false) and then the base logout check
 * on 401, 403 or 426.
 */
package com.norraria.lib.web.flow;

import com.google.gson.JsonElement;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.util.ALog;

public class CreateFolderFlowRequest extends AuthenticatedFlowRequest {

	/**
	 * Parent ID kept only to be passed back to the listener on success.
	 */
	private String parentResource;

	public CreateFolderFlowRequest(WebSession aSession,
			BaseHttpRequestListener aListener, boolean getTextResponseOnly,
			RequestWrapper aPayload, String parentResourceID) {
		super(aSession, aListener, getTextResponseOnly, aPayload);
		
		parentResource = parentResourceID;
	}

	@Override
	protected String apiMethod() {
		return "folder/create";
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener aClientListener) {
		ALog.out(payload.toString());
		
		if (aClientListener != null) aClientListener.folderCreated(null, parentResource);
		
		return true;
	}

	@Override
	public boolean handleResponseFailed(int errorCode, String errorMessage, WebServiceClientListener aClientListener) {
		
		if (aClientListener != null) {
			aClientListener.uploadFailed(null, false);
		}
		
		return super.handleResponseFailed(errorCode, errorMessage, aClientListener);
	}
	
}
