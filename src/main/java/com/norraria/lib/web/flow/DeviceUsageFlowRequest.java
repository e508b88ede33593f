/*
 * Requests "device/usage" for one device and passes the parsed UsageFlowResponse to gotUsage
 * together with that device. A null parse result or an HTTP failure calls failedToGetDeviceUsage.
 * With no listener, the reply is only logged.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.UsageFlowResponse;
import com.norraria.util.ALog;

public class DeviceUsageFlowRequest extends AuthenticatedFlowRequest {
	
	private DeviceObject mDevice;

	public DeviceUsageFlowRequest(final WebSession _parentClient,
			final BaseHttpRequestListener _listener, final boolean foregroundOnly, 
			final RequestWrapper postParams, final DeviceObject device) {
		super(_parentClient, _listener, foregroundOnly, postParams);
		mDevice = device;
	}

	
	@Override
	protected String apiMethod() {
		return "device/usage";
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement json,
			WebServiceClientListener clientListener) {
		ALog.out(json.toString());
		Gson gson = new Gson();
		UsageFlowResponse resp = gson.fromJson(json, UsageFlowResponse.class);
		// Example: a parsed reply with a listener calls gotUsage; a null reply with a listener
		// calls the failure callback; a null listener calls neither.
		if ( resp != null && clientListener != null ) { 
			clientListener.gotUsage(mDevice, resp);				
		} else if ( clientListener != null ) {
			clientListener.failedToGetDeviceUsage(mDevice);
		}
		return true;
	}
	
	@Override
	public boolean handleResponseFailed(int statusCode, String errorMessage,
			WebServiceClientListener clientListener) {
		if ( clientListener != null ) {
			clientListener.failedToGetDeviceUsage(mDevice);
		}
		// The failure callback runs before the base failure handling, whose result is returned.
		return super.handleResponseFailed(statusCode, errorMessage, clientListener);
	}


}
