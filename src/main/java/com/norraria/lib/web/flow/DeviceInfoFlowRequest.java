/*
 * Fetches "device/info" for one device in one of two modes fixed at construction: plain device
 * info, or a recent-events list. In events mode the resource IDs from recent_changes are wrapped
 * in bare BaseResourceObjects and passed to the parent session's getResourceDetails, so the events
 * reach the listener through that follow-up request rather than from here. An empty change list
 * goes straight to gotEventList with null. Unparsed replies and HTTP failures report the failure
 * callback for the active mode.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.DeviceInfoFlowResponse;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoFlowRequest extends AuthenticatedFlowRequest {
	
	private DeviceObject mDevice;
	/**
	 * Selects between the event-list and device-info callbacks in both the success and failure
	 * handlers.
	 */
	private boolean recentEvents;
	
	public DeviceInfoFlowRequest(final WebSession _parentClient,
			final BaseHttpRequestListener _listener, final boolean foregroundOnly, 
			final RequestWrapper postParams, final DeviceObject device, boolean getRecentEvents) {
		super(_parentClient, _listener, foregroundOnly, postParams);
		this.mDevice = device;
		this.recentEvents = getRecentEvents;
	}

	@Override
	protected String apiMethod() {
		return "device/info";
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement json,
			WebServiceClientListener clientListener) {
		
		ALog.out(json.toString());
		// Date fields in the reply are parsed with this RFC 1123-style pattern: day name, day,
		// month name, year, time and zone.
		Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
		DeviceInfoFlowResponse resp = gson.fromJson(json, DeviceInfoFlowResponse.class);
		
		if ( resp != null ) {
			ALog.out(resp.toString());
			// With no listener nothing is fetched or reported, even in events mode, because the
			// follow-up request is made inside this check.
			if ( clientListener != null ) {
				if ( recentEvents ) {
					List<BaseResourceObject> resources = new ArrayList<BaseResourceObject>();
					for ( DeviceInfoFlowResponse.RecentFile res : resp.getRecent_changes() ) {
						// Only the resource ID is filled in; getResourceDetails is given these IDs
						// to look up.
						BaseResourceObject base = new BaseResourceObject();
						base.setResourceID(res.getResource_id());
						resources.add(base);
					}
					ALog.out(resources.toString());
					if ( resources.size() > 0 ) {
						// The listener is not called here; the outcome comes from the
						// getResourceDetails request.
						getParentClient().getResourceDetails(mDevice, null, resources, true);
						return true;
					} else {
						clientListener.gotEventList(mDevice, null);
						return true;
					}
					
				} else {
					clientListener.gotDeviceInfo(mDevice, resp);
					return true;
				}
			}
		} 
		// Reached when the reply did not parse; if the listener is null as well, this block does
		// nothing.
		if ( clientListener != null ) {
			if ( recentEvents ) {
				clientListener.failedToGetEventList(mDevice);
			} else {
				clientListener.failedToGetDeviceInfo(mDevice);
			}
				
		}
		

		return true;
	}
	
	@Override
	public boolean handleResponseFailed(int statusCode, String errorMessage,
			WebServiceClientListener clientListener) {
		if ( clientListener != null ) {
			if ( recentEvents ) {
				clientListener.failedToGetEventList(mDevice);
			} else {
				clientListener.failedToGetDeviceInfo(mDevice);
			}
		}
		return super.handleResponseFailed(statusCode, errorMessage, clientListener);		
	}
}
