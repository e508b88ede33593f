/*
 * Posts to the "device/roots" endpoint and parses the reply into a sync root ID and a device root
 * ID. On success the sync root ID goes into the shared DataEngine, the device root ID is written
 * onto the session's current device if there is one, and both IDs are passed to the client
 * listener. On failure the listener gets failedToGetRootResource, and the base class then decides
 * the return value.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.CreateRootFlowResponse;
import com.norraria.util.ALog;

public class CreateRootFlowRequest extends AuthenticatedFlowRequest {

	
	public CreateRootFlowRequest(final WebSession _parentClient,
			final BaseHttpRequestListener _listener,
			final boolean foregroundOnly, final RequestWrapper postParams) {
		super(_parentClient, _listener, foregroundOnly, postParams);
	}
	

	@Override
	protected String apiMethod() {
		return "device/roots";
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement json,
			WebServiceClientListener clientListener) {
		ALog.out(json.toString());
		
		Gson gson = new Gson();
		CreateRootFlowResponse resp = gson.fromJson(json, CreateRootFlowResponse.class);
		ALog.out(resp.toString());
		
		// The sync folder ID is set only when getSyncFolder returns null, so an already-known sync
		// folder is never replaced by this reply.
		if ( DataEngine.getEngine().getSyncFolder() == null ) {
			DataEngine.getEngine().setSyncFolderID(resp.getSyncRootID());			
		}
		
		DeviceObject device = WebSession.getInstance()
				.getCurrentDeviceOrNull();			
		if ( device != null ) {
			ALog.out(device.toString());
			device.setRootResourceID(resp.getDeviceRootID());
		}
		
		if (clientListener != null ) {
			clientListener.gotRootResourceForSync(resp.getSyncRootID());
			// The device may be null here, and the listener then receives null alongside the
			// device root ID.
			clientListener.gotRootResource(resp.getDeviceRootID(), device);
		}
		
		return true;
	}

	@Override
	public boolean handleResponseFailed(int statusCode, String errorMessage,
			WebServiceClientListener clientListener) {
		if (clientListener != null ) {
			clientListener.failedToGetRootResource();
		}
		// The listener is notified before the base failure handling runs.
		return super.handleResponseFailed(statusCode, errorMessage, clientListener);
	}
	

}
