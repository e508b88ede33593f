/*
 * Fetches the account licence from account/licence with a signed request, logs the raw payload and
 * passes the parsed LicenceFlowResponse to gotAccountLicence. A null parse, an error code from the
 * server or a transport failure all end in failedToGetAccountLicence. Failures then also go
 * through the base check that logs out on 401, 403 or 426.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.LicenceFlowResponse;
import com.norraria.util.ALog;

public class AccountLicenceFlowRequest extends AuthenticatedFlowRequest {

	public AccountLicenceFlowRequest(WebSession aSession,
			BaseHttpRequestListener aListener, boolean getTextResponseOnly,
			RequestWrapper aPayload) {
		super(aSession, aListener, getTextResponseOnly, aPayload);
	}

	@Override
	protected String apiMethod() {
		return "account/licence";
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener aClientListener) {
		
		ALog.out(payload.toString());
		
		// Dates in the licence response must match this pattern. A mismatch throws inside
		// fromJson, and handleSuccessString reports it as a failure with code 0.
		Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
		LicenceFlowResponse response = gson.fromJson(payload, LicenceFlowResponse.class);
		
		if (response != null && aClientListener != null) {
			aClientListener.gotAccountLicence(response);
		}
		else if (aClientListener != null) {
			aClientListener.failedToGetAccountLicence();
		}
		
		return true;
	}

	@Override
	public boolean handleResponseFailed(int errorCode, String errorMessage, WebServiceClientListener aClientListener) {
		
		if (aClientListener != null) {
			aClientListener.failedToGetAccountLicence();
		}
		
		return super.handleResponseFailed(errorCode, errorMessage, aClientListener);
	}

}
