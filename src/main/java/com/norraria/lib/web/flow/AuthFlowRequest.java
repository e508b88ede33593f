/*
 * Logs a user in by POSTing to auth/request. It extends BaseFlowRequest directly, so no signature
 * is attached to the payload. A parsed response with a token calls authWasSuccessful with the
 * token, user ID, device ID and the email given to the constructor; anything else calls
 * loginFailed. On failure the user is also shown a message chosen by error code.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.R;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.AuthFlowResponse;

public class AuthFlowRequest extends BaseFlowRequest {
	private String email;
	
	public AuthFlowRequest(WebSession aSession, BaseHttpRequest.BaseHttpRequestListener aListener, 
			boolean getTextResponseOnly, RequestWrapper aPayload, String rememberEmail) {
		super(aSession, aListener, getTextResponseOnly, aPayload);
		
		email = rememberEmail;
	}

	@Override
	protected String apiMethod() {
		return "auth/request";
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener aClientListener) {
		
		Gson gson = new Gson();
		AuthFlowResponse credentialSet = gson.fromJson(payload, AuthFlowResponse.class);
		
		// A response that parses but carries no token counts as a failed login.
		if (credentialSet != null && credentialSet.getToken() != null && aClientListener != null) {
			aClientListener.authWasSuccessful(credentialSet.getToken(), credentialSet.getUser_id(), credentialSet.getDevice_id(), email);
		} else if (aClientListener != null) {
			aClientListener.loginFailed();
		}
		
		return true;
	}

	@Override
	public boolean handleResponseFailed(int errorCode, String errorMessage, WebServiceClientListener aClientListener) {
		
		String message = null;
		
		// BaseFlowRequest uses code 0 for transport, parse and missing-JSON failures, so code 0
		// maps to the network message. Any other code, such as 401, maps to the username and
		// password message.
		if (errorCode == 0)  message = WebSession.getSessionContext().getString(R.string.network_unavailable_please_try_again_later);
		else                 message = WebSession.getSessionContext().getString(R.string.login_error_please_check_your_username_and_password);
		
		getParentClient().displayRequestError(message, true, null);
		
		if (aClientListener != null) {
			aClientListener.loginFailed();
		}
		
		return true;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return BaseHttpRequest.HttpMethod.HttpMethodPost;
	}
	
}
