/*
 * Lists a device's backups from device/backups with a signed request and hands them to
 * gotBackupHistory. The flag passed is true only when the parsed response has a non-null backup
 * list. Failures pass false with null and then go through the base logout check.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.BackupHistoryResponse;
import com.norraria.util.ALog;

public class BackupHistoryRequest extends AuthenticatedFlowRequest {

	public BackupHistoryRequest(WebSession aSession,
			BaseHttpRequestListener aListener, boolean getTextResponseOnly,
			RequestWrapper aPayload) {
		super(aSession, aListener, getTextResponseOnly, aPayload);
	}

	@Override
	protected String apiMethod() {
		return "device/backups";
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener aClientListener) {
		
		ALog.out(payload.toString());
		
		// Backup dates must match this pattern, or parsing falls into the code 0 failure path.
		Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
		BackupHistoryResponse response = gson.fromJson(payload, BackupHistoryResponse.class);
		
		// A null parse calls no listener method at all.
		if (response != null && aClientListener != null) {
			aClientListener.gotBackupHistory(response.getBackups() != null, response.getBackups());
		}
		
		return true;
	}

	@Override
	public boolean handleResponseFailed(int errorCode, String errorMessage, WebServiceClientListener aClientListener) {
		
		if (aClientListener != null) {
			aClientListener.gotBackupHistory(false, null);
		}
		
		return super.handleResponseFailed(errorCode, errorMessage, aClientListener);
	}

}
