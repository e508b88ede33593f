/*
 * Finishes an upload by calling the upload/complete endpoint and turning the reply into listener
 * callbacks. On a successful reply, a cancelled upload is reported as cancelled without reading
 * the payload. Otherwise the first upload result decides the outcome: "success" or "nochange"
 * hands the upload to the upload listener so it can create the file, and anything else reports a
 * failure. A failed request reports the upload as failed and then lets the parent handler decide
 * the return value.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.service.Upload;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.UploadRequestListener;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.CompleteUploadFlowResponse;

public class UploadCompleteFlowRequest extends AuthenticatedFlowRequest {
	/**
	 * Optional and set after construction; if it is still null when the reply arrives, even a
	 * "success" result ends in uploadFailed.
	 */
	private UploadRequestListener mUploadListener;
	private Upload upload;
	
	public UploadCompleteFlowRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener listener, boolean requestOnly,
			RequestWrapper payload, Upload upload) {
		super(session, listener, requestOnly, payload);
		this.upload = upload;
	}
	
	@Override
	protected String apiMethod() {
		return "upload/complete";
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement payload,
			WebServiceClientListener clientListener) {
		// Cancellation is checked before the payload, so a cancelled upload never reaches the
		// upload listener, even when the server succeeded.
		if(upload.isCancelled()) {
			if(clientListener != null) {
				clientListener.uploadCancelled(upload);
			}
		}
		else {
			Gson gson = new Gson();
			CompleteUploadFlowResponse resp = gson.fromJson(payload, CompleteUploadFlowResponse.class);
			if(resp != null && resp.getUpload_results().size() > 0) {
				// Only the first result is read; any later entries in the list are ignored.
				CompleteUploadFlowResponse.UploadResult res =  resp.getUpload_results().get(0);
				
				// Let the upload listener create the file for this upload
				if((res.getOperation_result().equals("success") || res.getOperation_result().equals("nochange")) && mUploadListener != null) {
					mUploadListener.uploadCreateFileForUpload(upload);
					// Returning here skips the failure callback below, so on this path the client
					// listener gets no call at all.
					return true;
				}
			}
			
			if(clientListener != null) {
				clientListener.uploadFailed(upload, false);
			}
		}
		
		return true;
	}

	@Override
	public boolean handleResponseFailed(int errorCode, String errorMessage,
			WebServiceClientListener clientListener) {
		if(clientListener != null) {
			clientListener.uploadFailed(upload, false);
		}
        return super.handleResponseFailed(errorCode, errorMessage, clientListener);
	}

	public UploadRequestListener getUploadListener() {
		return mUploadListener;
	}

	public void setUploadListener(UploadRequestListener mUploadListener) {
		this.mUploadListener = mUploadListener;
	}
}
