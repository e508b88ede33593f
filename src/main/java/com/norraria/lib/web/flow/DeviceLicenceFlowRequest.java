/*
 * Queries "device/licence" for one device, stores the licence's expired flag and type on the
 * WebSession singleton, then passes the parsed reply to the listener. An unparsed reply or an HTTP
 * failure reports failedToGetDeviceLicence for the same device.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.DeviceLicenceFlowResponse;
import com.norraria.util.ALog;

public class DeviceLicenceFlowRequest extends AuthenticatedFlowRequest {
	
	private DeviceObject mDevice;
	
	public DeviceLicenceFlowRequest(final WebSession _parentClient,
			final BaseHttpRequestListener _listener, final boolean foregroundOnly, 
			final RequestWrapper postParams, final DeviceObject device) {
		super(_parentClient, _listener, foregroundOnly, postParams);
		mDevice = device;
	}

	@Override
	protected String apiMethod() {
		return "device/licence";
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement json,
			WebServiceClientListener clientListener) {
		
		ALog.out(json.toString());
		// The reply's dates use the same day-name, day, month, year, time and zone pattern as the
		// other device requests.
		Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
		DeviceLicenceFlowResponse resp = gson.fromJson(json, DeviceLicenceFlowResponse.class);
		
		if ( resp != null ) {
			// Session licence state is updated before the listener check, so it changes even when
			// no listener is attached.
			WebSession.getInstance().setLicenceExpired(resp.isExpired());
			WebSession.getInstance().setLicenceType(resp.getLicence_type());
			if ( clientListener != null ) {
				clientListener.gotDeviceLicence(mDevice, resp);
				return true;
			}
		}
		
		// Reached when the reply did not parse; with a null listener nothing is reported.
		if ( clientListener != null ) {
			clientListener.failedToGetDeviceLicence(mDevice);	
		}
		
		return true;
	}
	
	@Override
	public boolean handleResponseFailed(int statusCode, String errorMessage,
			WebServiceClientListener clientListener) {
		if ( clientListener != null ) {
			clientListener.failedToGetDeviceLicence(mDevice);
		}
		return super.handleResponseFailed(statusCode, errorMessage, clientListener);		
	}

}
