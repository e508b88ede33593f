/*
 * Deletes a share through share/delete and reports the outcome to removedShare, passing back the
 * ShareObject supplied at construction so the listener knows which share was affected.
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
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.ShareRemoveResponse;

public class ShareRemoveRequest extends AuthenticatedFlowRequest {
	/**
	 * The caller's object is passed back to the listener in both outcomes; nothing from the reply
	 * replaces it.
	 */
	private ShareObject mShare;
	
	public ShareRemoveRequest(WebSession session,
			BaseHttpRequest.BaseHttpRequestListener listener, boolean requestOnly,
			RequestWrapper payload, ShareObject share) {
		super(session, listener, requestOnly, payload);
		mShare = share;
	}

	@Override
	protected String apiMethod() {
		return "share/delete";
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement payload,
			WebServiceClientListener clientListener) {
		Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
		ShareRemoveResponse resp = gson.fromJson(payload, ShareRemoveResponse.class);
		if(resp != null && clientListener != null) {
			// Only an operation_result of exactly "success" counts as removed. A reply that parses
			// to null gives no callback.
			clientListener.removedShare(resp.getOperation_result().equals("success"), mShare);
		}
		return true;
	}
	
	@Override
	public boolean handleResponseFailed(int errorCode, String errorMessage,
			WebServiceClientListener clientListener) {
		if(clientListener != null) {
			// A failed request still passes the original share, so the listener can find the entry
			// that was not removed.
			clientListener.removedShare(false, mShare);
		}
		return super.handleResponseFailed(errorCode, errorMessage, clientListener);
	}
}
