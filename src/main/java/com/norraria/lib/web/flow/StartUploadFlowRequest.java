/*
 * Opens an upload by calling file/startupload and stores the first returned GCS credentials on the
 * upload. A cancelled upload goes straight to uploadCancelled. If the response has at least one
 * upload URL and an upload listener has been set, the credentials are stored and
 * uploadDataToResumableUpload is called. Otherwise, and on transport failure, uploadFailed is sent
 * with out-of-space false.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.model.GCSCredentials;
import com.norraria.lib.service.Upload;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.UploadRequestListener;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.StartUploadFlowResponse;
import com.norraria.util.ALog;

public class StartUploadFlowRequest extends AuthenticatedFlowRequest {

    private Upload upload;
    /**
     * Must be set through setUploadListener before the response arrives. Without it, the start is
     * reported as failed even when the server returned URLs.
     */
    private UploadRequestListener mUploadListener;

    public StartUploadFlowRequest(WebSession inSession, BaseHttpRequest.BaseHttpRequestListener inListener, boolean inRetryIfFailed, RequestWrapper inPayload,
            Upload inUpload) {
        super(inSession, inListener, inRetryIfFailed, inPayload);
        upload = inUpload;
    }

    @Override
    protected String apiMethod() {
        return "file/startupload";
    }

    @Override
    public boolean handleResponseSuccess(JsonElement inPayload, WebServiceClientListener clientListener) {

        ALog.out();
        // Cancellation is checked before parsing, so a cancelled upload never has its credentials
        // set.
        if(upload.isCancelled()) {
            if (clientListener != null) {
                clientListener.uploadCancelled(upload);
            }
        } else {
            ALog.out();
            Gson gson = new Gson();
            StartUploadFlowResponse resp = gson.fromJson(inPayload, StartUploadFlowResponse.class);
            if (resp != null) {
                ALog.out();
                // Both conditions are required, and only the first credentials entry is used.
                if (resp.getUpload_urls().size() > 0 && mUploadListener != null) {
                    GCSCredentials result = resp.getUpload_urls().get(0);
                    // The credentials are stored on the upload before the listener runs, so the
                    // next step reads them from the upload itself.
                    upload.setGoogleCredentials(result);
                    if (mUploadListener != null) {
                        mUploadListener.uploadDataToResumableUpload(upload);
                    }
                    // Returning here skips the uploadFailed call below.
                    return true;
                }
            }
            if (clientListener != null) {
                clientListener.uploadFailed(upload, false);
            }
        }
        return true;
    }

    @Override
    public boolean handleResponseFailed(int inErrorCode, String inErrorMessage, WebServiceClientListener clientListener) {
        if (clientListener != null) {
            // Always reports false for out-of-space here, unlike the completion request, which
            // checks for error code 413.
            clientListener.uploadFailed(upload, false);
        }
        return super.handleResponseFailed(inErrorCode, inErrorMessage, clientListener);
    }

    public UploadRequestListener getUploadListener() {
        return mUploadListener;
    }

    public void setUploadListener(UploadRequestListener uploadListener) {
        this.mUploadListener = uploadListener;
    }

}
