/*
 * Posts to "device/update" and reports the result through one of two callbacks chosen by nameOnly:
 * updatedName(boolean) for a name change, or updatedDevice(String) otherwise. Success means
 * operation_result equals "success", ignoring case. A successful device update passes the push ID
 * given to the constructor. Any other result, an unparsed reply or an HTTP failure passes false or
 * null.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.DeviceUpdateResponse;
import com.norraria.util.ALog;

public class DeviceUpdateRequest extends AuthenticatedFlowRequest {
	

	/**
	 * Chooses updatedName instead of updatedDevice in every outcome.
	 */
	private boolean nameOnly;
	/**
	 * Given back to updatedDevice only after a successful update with nameOnly false; every other
	 * outcome passes null.
	 */
	private String mRegistrationID;
	
	public DeviceUpdateRequest(final WebSession _parentClient,
			final BaseHttpRequestListener _listener, final boolean foregroundOnly, 
			final RequestWrapper postParams, final String pushId, final boolean nameOnly) {
		super(_parentClient, _listener, foregroundOnly, postParams);
		this.nameOnly = nameOnly;
		mRegistrationID = pushId;
	}

	@Override
	protected String apiMethod() {
		return "device/update";
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement json,
			WebServiceClientListener clientListener) {
		ALog.out(json.toString());
		Gson gson = new Gson();
		DeviceUpdateResponse resp = gson.fromJson(json, DeviceUpdateResponse.class);
		
		if ( resp != null ) {
			ALog.out(resp.toString());
			if ( clientListener != null ) {
				
				// Example: "SUCCESS" counts as success, while "failed" leads to updatedName(false)
				// or updatedDevice(null).
				if ( resp.getOperation_result().equalsIgnoreCase("success") ) {
					if ( nameOnly ) {
						clientListener.updatedName(true);
					} else {
						clientListener.updatedDevice(mRegistrationID);
					}
					
				} else {
					if ( nameOnly ) {
						clientListener.updatedName(false);
					} else {
						clientListener.updatedDevice(null);
					}
				}
				
				return true;
			}
		} 
		// Reached when the reply did not parse; a null listener makes it a no-op.
		if ( clientListener != null ) {
			if ( nameOnly ) {
				clientListener.updatedName(false);
			} else {
				clientListener.updatedDevice(null);
			}
		}
		return true;
	}

	
	@Override
	public boolean handleResponseFailed(int statusCode, String errorMessage,
			WebServiceClientListener clientListener) {

		if ( clientListener != null ) {
			if ( nameOnly ) {
				clientListener.updatedName(false);
			} else {
				clientListener.updatedDevice(null);
			}
		}
		return super.handleResponseFailed(statusCode, errorMessage, clientListener);
	}
}
