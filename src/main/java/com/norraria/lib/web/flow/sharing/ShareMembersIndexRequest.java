/*
 * Fetches the members of a share from share/member/index and reports them through gotMembersList.
 * On success the flag is true and the parsed list is passed; on failure the flag is false and null
 * is passed, then the parent failure handler runs.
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
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.responses.flow.ShareMemberIndexResponse;

import java.util.List;

public class ShareMembersIndexRequest extends AuthenticatedFlowRequest {

	public ShareMembersIndexRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener listener,
			boolean requestOnly, RequestWrapper payload) {
		super(session, listener, requestOnly, payload);
	}

	@Override
	protected String apiMethod() {
		return "share/member/index";
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement payload,
			WebServiceClientListener clientListener) {
		// The same date pattern as the other share requests: weekday, day, month name, year,
		// 24-hour time and zone.
		Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
		ShareMemberIndexResponse resp = gson.fromJson(payload, ShareMemberIndexResponse.class);
		if(resp != null) {
			// In this reply the member list sits under data, not under shares as in the share list
			// reply.
			List<ShareMemberObject> members = resp.getData();
			if(clientListener != null) {
				clientListener.gotMembersList(true, members);
			}
		}
		return true;
	}
	
	@Override
	public boolean handleResponseFailed(int errorCode, String errorMessage,
			WebServiceClientListener clientListener) {
		if(clientListener != null) {
			// Null rather than an empty list, so listeners must check the flag before using the
			// list.
			clientListener.gotMembersList(false, null);
		}
		return super.handleResponseFailed(errorCode, errorMessage, clientListener);
	}
}
