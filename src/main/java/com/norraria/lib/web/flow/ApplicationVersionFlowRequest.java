/*
 * Asks application/version for the current version and store link and passes both to gotVersion,
 * with dashes in the version turned into dots. Failures are reported as gotVersion(null, null)
 * rather than through a separate failure callback.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.ApplicationVersionFlowResponse;

public class ApplicationVersionFlowRequest extends AuthenticatedFlowRequest {
	
	public ApplicationVersionFlowRequest(WebSession aSession,
			BaseHttpRequestListener aListener, boolean getTextResponseOnly,
			RequestWrapper aPayload) {
		super(aSession, aListener, getTextResponseOnly, aPayload);
	}

	@Override
	protected String apiMethod() {
		return "application/version";
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener aClientListener) {
		
		Gson gson = new Gson();
		ApplicationVersionFlowResponse appVersionObj = gson.fromJson(payload, ApplicationVersionFlowResponse.class);
		
		if (aClientListener != null) {
			// For example, a version of 2-4-1 is passed on as 2.4.1.
			aClientListener.gotVersion(appVersionObj.getVersion().replace("-", "."), appVersionObj.getMarket_link());
		}
		
		return true;	
	}

	@Override
	public boolean handleResponseFailed(int errorCode, String errorMessage, WebServiceClientListener aClientListener) {
		// Returns true without calling the base handler, so a 401, 403 or 426 here does not
		// trigger a logout.
		if (aClientListener != null) aClientListener.gotVersion(null, null);
		
		return true;
	}
}
