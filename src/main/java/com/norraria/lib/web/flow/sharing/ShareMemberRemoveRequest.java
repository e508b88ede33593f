/*
 * Removes one member, identified by email, from a share through share/member/delete. The outcome
 * goes to removedMember together with that same email.
 */
package com.norraria.lib.web.flow.sharing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.flow.AuthenticatedFlowRequest;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.ShareMemberRemoveResponse;

public class ShareMemberRemoveRequest extends AuthenticatedFlowRequest {
	/**
	 * Not read from the reply. It is kept so that both callbacks can tell the listener which
	 * member the outcome belongs to.
	 */
	private String email;
	
	public ShareMemberRemoveRequest(WebSession session,
			BaseHttpRequest.BaseHttpRequestListener listener, boolean requestOnly,
			RequestWrapper payload, String email) {
		super(session, listener, requestOnly, payload);
		this.email = email;
	}

	@Override
	protected String apiMethod() {
		return "share/member/delete";
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement payload,
			WebServiceClientListener clientListener) {
		Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
		ShareMemberRemoveResponse resp = gson.fromJson(payload, ShareMemberRemoveResponse.class);
		if(resp != null && clientListener != null) {
			// A parsed reply counts as a removal only when operation_result is exactly "success";
			// any other value, such as "nochange", reports false.
			clientListener.removedMember(resp.getOperation_result().equals("success"), email);
		}
		return true;
	}
	
	@Override
	public boolean handleResponseFailed(int errorCode, String errorMessage,
			WebServiceClientListener clientListener) {
		if(clientListener != null) {
			// A failed request always reports false for this email before deferring to the parent
			// handler.
			clientListener.removedMember(false, email);
		}
		return super.handleResponseFailed(errorCode, errorMessage, clientListener);
	}
}
