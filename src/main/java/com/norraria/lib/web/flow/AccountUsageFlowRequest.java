/*
 * Fetches account usage from account/usage with a signed request and reports the parsed
 * UsageFlowResponse through gotUsage, always passing null as the first argument. A null parse or
 * any failure goes to failedToGetDeviceUsage with null. Failures then reach the base handler,
 * which triggers a logout on 401, 403 or 426.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.UsageFlowResponse;
import com.norraria.util.ALog;

public class AccountUsageFlowRequest extends AuthenticatedFlowRequest {

	public AccountUsageFlowRequest(WebSession aSession,	BaseHttpRequestListener aListener, 
			boolean getTextResponseOnly, RequestWrapper aPayload) {
		super(aSession, aListener, getTextResponseOnly, aPayload);
	}

	@Override
	protected String apiMethod() {
		return "account/usage";
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener aClientListener) {
		
		ALog.out(payload.toString());
		
		// A plain Gson with no date pattern, unlike the licence and credentials requests.
		Gson gson = new Gson();
		UsageFlowResponse onlineDeviceResponse = gson.fromJson(payload, UsageFlowResponse.class);
		
		if (onlineDeviceResponse != null && aClientListener != null) {
			aClientListener.gotUsage(null, onlineDeviceResponse);
		}
		else if (aClientListener != null) {
			aClientListener.failedToGetDeviceUsage(null);
		}
		
		return true;
	}

	@Override
	public boolean handleResponseFailed(int errorCode, String errorMessage, WebServiceClientListener aClientListener) {
		if (aClientListener != null) aClientListener.failedToGetDeviceUsage(null);
		
		return super.handleResponseFailed(errorCode, errorMessage, aClientListener);
	}

}
