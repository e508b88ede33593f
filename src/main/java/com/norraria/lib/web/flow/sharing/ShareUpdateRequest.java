/*
 * Creates or updates a share, choosing share/create or share/update from the creating flag given
 * at construction. The share returned under data is reported to updatedShare. When ignoreProtected
 * is true, the parent constructor also receives a Gson exclusion strategy that drops any field
 * named acl_password_protected; when it is false, the parent receives null.
 */
package com.norraria.lib.web.flow.sharing;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.flow.AuthenticatedFlowRequest;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.ShareUpdateResponse;

public class ShareUpdateRequest extends AuthenticatedFlowRequest {
	/**
	 * Fixed at construction, so a single instance always targets the same endpoint.
	 */
	private boolean creating = false;
	private boolean ignoreProtected = false;

	public ShareUpdateRequest(WebSession session,
			BaseHttpRequest.BaseHttpRequestListener listener, boolean requestOnly,
			RequestWrapper payload, boolean creating, boolean ignoreProtected) {
		// The strategy is created inside the super call because it must reach the parent
		// constructor, and no instance code can run before that call.
		super(session, listener, requestOnly, payload, ignoreProtected ? new ExclusionStrategy() {
                        @Override
                        public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                                // Matching is by field name alone, so a field with this name is
                                // skipped in every class the strategy is applied to.
                                return fieldAttributes.getName().equals("acl_password_protected");
                        }

                        @Override
                        public boolean shouldSkipClass(Class<?> aClass) {
                                // No whole class is excluded; only the single named field is.
                                return false;
                        }
                    } : null);
		this.creating = creating;
	}

	@Override
	protected String apiMethod() {
		return creating ? "share/create" : "share/update";
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement payload,
			WebServiceClientListener clientListener) {
		Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
		ShareUpdateResponse resp = gson.fromJson(payload, ShareUpdateResponse.class);
		if(resp != null) {
			// On create, this is the share object the server returned, which may carry values the
			// request did not have.
			ShareObject share = resp.getData();
			if(clientListener != null) {
				clientListener.updatedShare(true, share);
			}
		}
		return true;
	}
	
	@Override
	public boolean handleResponseFailed(int errorCode, String errorMessage,
			WebServiceClientListener clientListener) {
		if(clientListener != null) {
			// Failure passes null as the share, so listeners need the flag before using the
			// object.
			clientListener.updatedShare(false, null);
		}
		return super.handleResponseFailed(errorCode, errorMessage, clientListener);
	}
}
