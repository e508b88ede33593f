/*
 * Fetches "account/devices", hands the device list to the listener, then records the reply's sync
 * root as the DataEngine sync folder ID. Dates in the reply are parsed with a day-name, day,
 * month, year, time and zone pattern. On HTTP failure the listener gets getDevicesFailed before
 * the base handling runs.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.DeviceFlowResponse;
import com.norraria.util.ALog;

public class DevicesFlowRequest extends AuthenticatedFlowRequest {


	public DevicesFlowRequest(final WebSession _parentClient,
			final BaseHttpRequestListener _listener, final boolean foregroundOnly, 
			final RequestWrapper postParams) {
		super(_parentClient, _listener, foregroundOnly, postParams);
		ALog.out();
	}

	@Override
	protected String apiMethod() {
		return "account/devices";
	}
	
	@Override
	protected String pathExtension() {				
		// Overridden to return null for this endpoint.
		return null;
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement json, WebServiceClientListener clientListener)
	{

		Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
		DeviceFlowResponse resp = gson.fromJson(json, DeviceFlowResponse.class);
		// If the reply, its device list or the listener is null, nothing is reported and nothing
		// is stored, but true is still returned.
		if ( resp != null && resp.getDevices() != null && clientListener != null ) {
			clientListener.gotDevicesList(resp.getDevices());
			// Unlike the root request, this sets the sync folder ID without first checking for an
			// existing one. It runs after gotDevicesList, so code called from that callback still
			// sees the previous value.
			DataEngine.getEngine().setSyncFolderID(resp.getSyncRoot());
		}
		
		return true;
	}
	
	@Override
	public boolean handleResponseFailed(int statusCode, String errorMessage, WebServiceClientListener clientListener)
	{
		if ( clientListener != null ) {
			clientListener.getDevicesFailed();
		}
		return super.handleResponseFailed(statusCode, errorMessage, clientListener);
	}

}
