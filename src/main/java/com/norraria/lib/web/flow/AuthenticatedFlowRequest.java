/*
 * Base for the signed requests. Each constructor serializes the payload; if the session has both a
 * user ID and a secret, it attaches an AuthPayload holding the access token, an MD5 signature and
 * the time in seconds, and otherwise it cancels the request. Subclasses supply the endpoint and
 * the callbacks, and they pass their failures up to handleResponseFailed here, which asks the
 * listener to log out on 401, 403 or 426.
 */
package com.norraria.lib.web.flow;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.Utils;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.AuthPayload;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.util.ALog;

public class AuthenticatedFlowRequest extends BaseFlowRequest {

	public AuthenticatedFlowRequest(WebSession aSession, BaseHttpRequestListener aListener, 
			boolean getTextResponseOnly, RequestWrapper aPayload) {
		super(aSession, aListener, getTextResponseOnly, aPayload);
		
		// Seconds since the epoch, cast to int. The same value is used in the signature sum and is
		// sent in the AuthPayload.
		int a_time = (int) (System.currentTimeMillis() / 1000);
		
		Gson gson = new Gson();
		String payloadString = gson.toJson(aPayload.getPayload());

		ALog.out(payloadString);
		
		if (aSession.getUserID() == null || aSession.getSecret() == null) {
			this.cancel();
		}
		else {
			// signature: md5(secret + "-" + (userID + time) + ":" + md5(payload))
			aPayload.setAuth(new AuthPayload(aSession.getAccessToken(), Utils.md5(
					aSession.getSecret() 
					+ "-" 
					+ (Integer.parseInt(aSession.getUserID()) + a_time) 
					+ ":" 
					+ Utils.md5(payloadString)), a_time));
		}
	}

	public AuthenticatedFlowRequest(WebSession aSession, BaseHttpRequestListener aListener, 
			boolean getTextResponseOnly, RequestWrapper aPayload, ExclusionStrategy exclusionStrategy) {
		super(aSession, aListener, getTextResponseOnly, aPayload);
		
		int a_time = (int) (System.currentTimeMillis() / 1000);
		
		Gson gson = null;
		
		if (exclusionStrategy != null) {
			gson = new GsonBuilder().addSerializationExclusionStrategy(exclusionStrategy).create();
			// Stored so that prepare serializes the payload with the same exclusions that produced
			// the hashed string. Without it, the payload sent could differ from the one that was
			// signed.
			this.setExclusionStrategy(exclusionStrategy);
		}
		else {
			gson = new Gson();
		}
		
		String payloadString = gson.toJson(aPayload.getPayload());
		
		ALog.out(payloadString);
		
		if (aSession.getUserID() == null || aSession.getSecret() == null) {
			this.cancel();
		}
		else {
			aPayload.setAuth(new AuthPayload(aSession.getAccessToken(), Utils.md5(
					aSession.getSecret() 
					+ "-" 
					+ (Integer.parseInt(aSession.getUserID()) + a_time) 
					+ ":" 
					+ Utils.md5(payloadString)), a_time));
		}
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener aClientListener) {
		return false;
	}

	@Override
	public boolean handleResponseFailed(int errorCode, String errorMessage, WebServiceClientListener aClientListener) {
		if (((errorCode == 401)
                ||
            (errorCode == 403)
				||
            (errorCode == 426)) && aClientListener != null) {
			aClientListener.triggerLogout(false);
		}
		
		return false;
	}
	
}
