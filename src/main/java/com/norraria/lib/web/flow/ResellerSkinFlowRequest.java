/*
 * Fetches the partner configuration and applies it as the app's skin. A response with a brand name
 * is passed, with the session context, to SkinManager.populateFromSkin before gotResellerInfo is
 * called, so listeners see the skin already applied. A response without a brand name triggers
 * nothing. Any failure shows the login-credentials message and then calls getResellerInfoFailed.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.R;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.ResellerSkinFlowResponse;

/**
 * Extends BaseFlowRequest, like the login and signup requests, instead of AuthenticatedFlowRequest
 * as the file and upload requests do.
 */
public class ResellerSkinFlowRequest extends BaseFlowRequest {

    public ResellerSkinFlowRequest(WebSession inSession, BaseHttpRequest.BaseHttpRequestListener inListener, boolean inRetryIfFailed, RequestWrapper inPayload) {
        super(inSession, inListener, inRetryIfFailed, inPayload);
    }

    @Override
    protected String apiMethod() {
        return "partner/configuration/details";
    }

    @Override
    public boolean handleResponseSuccess(JsonElement inPayload, WebServiceClientListener clientListener) {

        Gson gson = new Gson();
        ResellerSkinFlowResponse resp = gson.fromJson(inPayload, ResellerSkinFlowResponse.class);
        // A non-null brand name is the only check that the configuration is usable. Without one,
        // no callback fires.
        if(resp != null && resp.getBrand_name() != null) {
            SkinManager.populateFromSkin(resp, WebSession.getSessionContext());
            if(clientListener != null) {
                clientListener.gotResellerInfo();
            }
        }
        return true;
        
    }

    @Override
    public boolean handleResponseFailed(int inErrorCode, String inErrorMessage, WebServiceClientListener clientListener) {
        // The error code is not inspected, so even a network failure shows the
        // username-and-password text.
        this.getParentClient()
        .displayRequestError(
                WebSession.getSessionContext().getString(R.string.login_error_please_check_your_username_and_password), true, null);
        
        if(clientListener != null) {
            clientListener.getResellerInfoFailed();
        }
        
        return true;
    }

    /**
     * Sent as a POST, like the login and signup requests.
     */
    @Override
    public BaseHttpRequest.HttpMethod getHttpMethod() {
        return BaseHttpRequest.HttpMethod.HttpMethodPost;
    }

}
