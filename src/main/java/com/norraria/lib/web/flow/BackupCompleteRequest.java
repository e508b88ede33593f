/*
 * Tells backup/state that a backup has finished, using a signed request. On success it clears the
 * backup ID that BackupInitiateRequest stored on the shared WebSession and calls
 * completedBackup(true). On failure it calls completedBackup(false) and then the base logout
 * check. The contents of the payload are only logged.
 */
package com.norraria.lib.web.flow;

import com.google.gson.JsonElement;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.util.ALog;

public class BackupCompleteRequest extends AuthenticatedFlowRequest {

	public BackupCompleteRequest(WebSession aSession,
			BaseHttpRequestListener aListener, boolean getTextResponseOnly,
			RequestWrapper aPayload) {
		super(aSession, aListener, getTextResponseOnly, aPayload);
	}

	@Override
	protected String apiMethod() {
		return "backup/state";
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener aClientListener) {
		
		ALog.out(payload.toString());
		
		WebSession.getInstance().setBackupID(null);
		
		if (aClientListener != null) {
			aClientListener.completedBackup(true);
		}
		
		return true;		
	}

	@Override
	public boolean handleResponseFailed(int errorCode, String errorMessage, WebServiceClientListener aClientListener) {
		
		if (aClientListener != null) {
			aClientListener.completedBackup(false);
		}
		
		return super.handleResponseFailed(errorCode, errorMessage, aClientListener);
	}

}
