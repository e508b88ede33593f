/*
 * Starts a backup through backup/initiate with a signed request. When operation_result equals
 * success, ignoring case, the returned backup ID is stored on the shared WebSession, and
 * BackupCompleteRequest clears it later. The listener gets the success flag and the ID in either
 * case. Failures report initiatedBackup(false, null) and then run the base logout check.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.BackupInitiateResponse;
import com.norraria.util.ALog;

public class BackupInitiateRequest extends AuthenticatedFlowRequest {

	public BackupInitiateRequest(WebSession aSession, BaseHttpRequestListener aListener, 
			boolean getTextResponseOnly, RequestWrapper aPayload) {
		super(aSession, aListener, getTextResponseOnly, aPayload);
	}

	@Override
	protected String apiMethod() {
		return "backup/initiate";
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener aClientListener) {
		
		ALog.out(payload.toString());
		
		Gson gson = new Gson();
		BackupInitiateResponse response = gson.fromJson(payload, BackupInitiateResponse.class);
		
		// A null parse skips both the session update and the listener call.
		if (response != null) {
			
			if (response.getOperation_result().equalsIgnoreCase("success")) {
				WebSession.getInstance().setBackupID(response.getBackup_id());
			}

			if (aClientListener != null) {
				// The ID is passed whatever the result; only the flag shows whether it was stored.
				aClientListener.initiatedBackup(response.getOperation_result().equalsIgnoreCase("success"), response.getBackup_id());
			}
		}
		
		return true;
	}

	@Override
	public boolean handleResponseFailed(int errorCode, String errorMessage, WebServiceClientListener aClientListener) {
		
		if (aClientListener != null) {
			aClientListener.initiatedBackup(false, null);
		}
		
		return super.handleResponseFailed(errorCode, errorMessage, aClientListener);
	}
}
