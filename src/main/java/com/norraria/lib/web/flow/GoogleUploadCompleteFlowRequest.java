/*
 * Finishes an upload step by calling the completion endpoint, then either hands the upload on or
 * reports failure. A cancelled upload skips parsing and goes only to the cancel callback. A
 * success result in the first upload entry goes to the upload listener, which must be set through
 * setUploadListener before the response arrives. With no such listener, or with any other result,
 * the client listener gets uploadFailed, flagged as out of space when the entry's error code is
 * 413.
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

public class GoogleUploadCompleteFlowRequest extends AuthenticatedFlowRequest {

    /**
     * Not set by the constructor. It stays null until setUploadListener is called, and while null
     * a successful completion is reported as a failure.
     */
    private UploadRequestListener mUploadListener;
    private Upload upload;
    
    public GoogleUploadCompleteFlowRequest(WebSession inSession, BaseHttpRequest.BaseHttpRequestListener inListener, boolean inRetryIfFailed, RequestWrapper inPayload, Upload inUpload) {
        super(inSession, inListener, inRetryIfFailed, inPayload);
        upload = inUpload;
    }

    @Override
    protected String apiMethod() {
        return "upload/gcomplete";
    }

    @Override
    public boolean handleResponseSuccess(JsonElement inPayload, WebServiceClientListener clientListener) {

        // Cancellation is checked before parsing, so a cancelled upload never reaches the upload
        // listener even if the server reported success.
        if(upload.isCancelled()) {
            if (clientListener != null) {
                clientListener.uploadCancelled(upload);
            }
        } else {
            boolean outofspace = false;
            Gson gson = new Gson();
            CompleteUploadFlowResponse resp = gson.fromJson(inPayload, CompleteUploadFlowResponse.class);
            if (resp != null && resp.getUpload_results().size() > 0) {
                
                CompleteUploadFlowResponse.UploadResult res = resp.getUpload_results().get(0);
                
                // Unlike the remove request, this comparison is case-sensitive, so only the exact
                // string "success" passes.
                if(res.getOperation_result().equals("success")) {
                    if(mUploadListener != null) {
                        mUploadListener.uploadCreateFileForUpload(upload);
                        // Returning here skips uploadFailed. If the result is success but no
                        // upload listener is set, control falls through and uploadFailed is sent
                        // with outofspace false.
                        return true;
                    }
                } else if( res.getError() != null && res.getError().getCode() == 413) {
                    outofspace = true;
                }
            }
            if (clientListener != null) {
                clientListener.uploadFailed(upload,outofspace);
            }
        }
        return true;
    }
    
    @Override
    public boolean handleResponseFailed(int inErrorCode, String inErrorMessage, WebServiceClientListener clientListener) {
        if (clientListener != null) {
            // Here out-of-space is read straight from the transport error code, so only 413 sets
            // the flag.
            clientListener.uploadFailed(upload, inErrorCode == 413);
        }
        return super.handleResponseFailed(inErrorCode, inErrorMessage, clientListener);
    }

    public UploadRequestListener getUploadListener() {
        return mUploadListener;
    }

    public void setUploadListener(UploadRequestListener mUploadListener) {
        this.mUploadListener = mUploadListener;
    }
}
