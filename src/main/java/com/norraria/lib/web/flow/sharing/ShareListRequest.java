/*
 * Fetches the list of shares from the share/index endpoint and reports it through gotShareList. A
 * parsed reply gives true with the list, and a failed request gives false with null before the
 * parent failure handler decides the return value.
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
import com.norraria.lib.web.webmodel.responses.flow.ShareListResponse;

import java.util.List;

public class ShareListRequest extends AuthenticatedFlowRequest {

	public ShareListRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener listener,
			boolean requestOnly, RequestWrapper payload) {
		super(session, listener, requestOnly, payload);
	}

	@Override
	protected String apiMethod() {
		return "share/index";
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement payload,
			WebServiceClientListener clientListener) {
		// Dates in the reply must match this pattern: weekday name, day, month name, year, 24-hour
		// time and zone name.
		Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
		ShareListResponse resp = gson.fromJson(payload, ShareListResponse.class);
		// A payload that parses to null, such as a JSON null, produces no callback, yet the method
		// still returns true.
		if(resp != null) {
			List<ShareObject> shares = resp.getShares();
			if(clientListener != null) {
				clientListener.gotShareList(true, shares);
			}
		}
		return true;
	}
	
	@Override
	public boolean handleResponseFailed(int errorCode, String errorMessage,
			WebServiceClientListener clientListener) {
		if(clientListener != null) {
			clientListener.gotShareList(false, null);
		}
		return super.handleResponseFailed(errorCode, errorMessage, clientListener);
	}
}
