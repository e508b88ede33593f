/*
 * Posts to "file/store" to create the file record for an Upload and reads the first file entry of
 * the reply. An entry with ikey "a1" and result "success" or "nochange" completes the upload. An
 * entry whose error code is 413 reports uploadFailed with true. Every other outcome, including an
 * HTTP failure, reports uploadFailed with false. A cancelled upload skips parsing and reports
 * uploadCancelled instead.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.service.Upload;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.CreateFileFlowResponse;

public class FileCreateFlowRequest extends AuthenticatedFlowRequest {
	
	private Upload upload;

	public FileCreateFlowRequest(final WebSession _parentClient,
			final BaseHttpRequestListener _listener, final boolean foregroundOnly, 
			final RequestWrapper postParams, Upload upload) {
		super(_parentClient, _listener, foregroundOnly, postParams);
		
		this.upload = upload;		
	}

	@Override
	protected String apiMethod() {	
		return "file/store";
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement json,
			WebServiceClientListener clientListener) {

		// Cancellation is checked before parsing, so a reply that arrives after cancelling yields
		// only uploadCancelled.
		if ( upload.isCancelled() ) {
			if ( clientListener != null ) {
				clientListener.uploadCancelled(upload);
			}
		} else {
			Gson gson = new Gson();
			CreateFileFlowResponse resp = gson.fromJson(json, CreateFileFlowResponse.class);
			
			if ( resp != null ) {
				if ( resp.getFiles().size() > 0 ) {
					CreateFileFlowResponse.File f = resp.getFiles().get(0);
					// The ikey comparison is case-sensitive, while operation_result is compared
					// ignoring case, so "NoChange" also completes the upload.
					if ( f.getIkey().equals("a1") && 
							(f.getOperation_result().equalsIgnoreCase("success") || 
									f.getOperation_result().equalsIgnoreCase("nochange")))
					{
						// With a null listener a matching entry falls through to the final check,
						// which is skipped too, so nothing is reported.
						if ( clientListener != null ) {
							clientListener.uploadComplete(upload);
							return true;
						}
					} else if (f.getError() != null && 
							f.getError().getCode() == 413) { //  Payload too large, limit exceeded
						if ( clientListener != null) {
							clientListener.uploadFailed(upload, true);
						}
						return true;
					}
				}			
			}
			// Example: an "a1" entry with result "failed" and no error, or a reply with no files,
			// ends here as uploadFailed(upload, false).
			if ( clientListener != null ) {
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
	
	
}
