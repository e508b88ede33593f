/*
 * Sends a "device/poll" request and ignores its result: both handlers return true without parsing
 * the reply or calling any listener.
 */
package com.norraria.lib.web.flow;

import com.google.gson.JsonElement;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;

public class DevicePollFlowRequest extends AuthenticatedFlowRequest {

	public DevicePollFlowRequest(final WebSession _parentClient,
			final BaseHttpRequestListener _listener, final boolean foregroundOnly, 
			final RequestWrapper postParams) {
		super(_parentClient, _listener, foregroundOnly, postParams);
	}

	@Override
	protected String apiMethod() {
		return "device/poll";
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement json,
			WebServiceClientListener clientListener) {
		return true;
	}
	
	@Override
	public boolean handleResponseFailed(int statusCode, String errorMessage,
			WebServiceClientListener clientListener) {
		// Unlike the other flow requests shown, failure does not call super.handleResponseFailed,
		// so the base failure handling is skipped.
		return true;
	}

	
}
