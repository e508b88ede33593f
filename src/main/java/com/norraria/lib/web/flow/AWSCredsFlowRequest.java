/*
 * Requests AWS credentials from upload/credentials with a signed request and hands the parsed
 * result to the client listener. A non-null parsed object goes to gotAWSCredentials. A null parse,
 * a server error or a transport failure goes to failedToGetAWSCredentials, and failures then also
 * reach the shared handler that logs out on 401, 403 or 426.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.model.AWSCredentialsObject;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;

public class AWSCredsFlowRequest extends AuthenticatedFlowRequest {
	
	public AWSCredsFlowRequest(WebSession aSession, BaseHttpRequestListener aListener, 
			boolean getTextResponseOnly, RequestWrapper aPayload) {
		super(aSession, aListener, getTextResponseOnly, aPayload);
	}

	@Override
	protected String apiMethod() {
		return "upload/credentials";
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener aClientListener) {
		
		// Date fields in the credentials are read with this day-name, day, month, year, time and
		// zone pattern. A date string that does not match makes fromJson throw, and
		// handleSuccessString turns that into a failure with code 0.
		Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
		
		AWSCredentialsObject credResponseObj = gson.fromJson(payload, AWSCredentialsObject.class);
		
		if (credResponseObj != null && aClientListener != null) {
			aClientListener.gotAWSCredentials(credResponseObj);
		}
		else if (aClientListener != null) {
			aClientListener.failedToGetAWSCredentials();
		}
		
		return true;
	}

	@Override
	public boolean handleResponseFailed(int errorCode, String errorMessage, WebServiceClientListener aClientListener) {
		
		if (aClientListener != null) {
			aClientListener.failedToGetAWSCredentials();
		}
		
		// Returns the base handler's false, after that handler may have triggered a logout.
		return super.handleResponseFailed(errorCode, errorMessage, aClientListener);
	}
}
