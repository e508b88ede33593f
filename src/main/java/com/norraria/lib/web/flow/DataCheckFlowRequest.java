/*
 * Calls "file/datacheck" for one Upload and uses the first check result to choose the next upload
 * step. If that result's data key matches the upload's, a not-found result sends the upload
 * listener to the resumable data upload, and a found result sends it straight to file creation. A
 * cancelled upload skips parsing and reports cancellation. A key mismatch, an empty result list or
 * a missing upload listener each report uploadFailed. setUploadListener must be called before the
 * response arrives.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.service.Upload;
import com.norraria.lib.web.UploadRequestListener;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.DataCheckFlowResponse;
import com.norraria.util.ALog;

public class DataCheckFlowRequest extends AuthenticatedFlowRequest {
	
	private Upload upload;
	/**
	 * Not set by the constructor; while it is null, even a successful check ends in uploadFailed.
	 */
	private UploadRequestListener mUploadListener;
	
	public DataCheckFlowRequest(final WebSession _parentClient, 
			final BaseHttpRequestListener _listener, final boolean foregroundOnly,
			final RequestWrapper postParams, Upload upload){
		super(_parentClient, _listener, foregroundOnly, postParams);
		this.upload = upload;
	}
	

	@Override
	protected String apiMethod() {
		return "file/datacheck";
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement json,
			WebServiceClientListener clientListener) {
		
		ALog.out();

		// Cancellation is checked before the reply is parsed, so a reply that arrives after
		// cancelling only yields uploadCancelled.
		if ( upload.isCancelled() ) {
			if ( clientListener != null ) {
				clientListener.uploadCancelled(upload);
			}
		} else {
			ALog.out();
			Gson gson = new Gson();
			DataCheckFlowResponse resp = gson.fromJson(json, DataCheckFlowResponse.class);
			if ( resp != null ) {
				ALog.out();
				// Only the first check result is examined; an empty list or a null upload listener
				// falls through to the failure callback.
				if ( resp.getCheck_results().size() > 0 && mUploadListener != null ) {
					DataCheckFlowResponse.DataResult result = resp.getCheck_results().get(0);
					if ( result.getDatakey().equals(upload.getDataKey())) {
						// found false means the server lacks this data, so the bytes are uploaded;
						// found true skips straight to creating the file record.
						if ( !result.isFound()) {
							mUploadListener.uploadDataToResumableUpload(upload);						
						} else {
							mUploadListener.uploadCreateFileForUpload(upload);
						}
						
					} else if ( clientListener != null ) {
						// Every failure path in this class passes false as the second argument of
						// uploadFailed.
						clientListener.uploadFailed(upload, false);
					}
				} else if ( clientListener != null ) {
					clientListener.uploadFailed(upload, false);
				}			
			} else if ( clientListener != null ) {
				clientListener.uploadFailed(upload, false);
			}
		}
		return true;
	}

	@Override
	public boolean handleResponseFailed(int statusCode, String errorMessage,
			WebServiceClientListener clientListener) {
		if ( clientListener != null ) {
			clientListener.uploadFailed(upload, false);
		}		
		return super.handleResponseFailed(statusCode, errorMessage, clientListener);
	}
	
	@Override
	public void handleRequestStart( WebServiceClientListener clientListener ) {
		// Base start handling runs first, then the listener learns the upload has started.
		super.handleRequestStart(clientListener);
		if ( clientListener != null ) {
			clientListener.uploadStarted(upload);
		}
	}


	public UploadRequestListener getUploadListener() {
		return mUploadListener;
	}

	public void setUploadListener(UploadRequestListener mUploadListener) {
		this.mUploadListener = mUploadListener;
	}
	
	
}
