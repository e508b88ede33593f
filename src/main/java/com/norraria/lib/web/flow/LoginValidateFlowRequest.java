/*
 * Posts credentials to the login endpoint. When the response carries a partner id, it passes the
 * email, password and that id to the client listener. A response without a partner id produces no
 * callback at all. On failure it shows an error through the parent client, a network message for
 * error code 0 and a credentials message otherwise, then calls validateUserFailed.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.R;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.LoginValidateFlowResponse;

public class LoginValidateFlowRequest extends BaseFlowRequest {

    /**
     * Held only to be echoed back in validatedUser; the response handling reads nothing else from
     * them.
     */
    private String email, password;
    
    @Override
    protected String apiMethod() {
        return "auth/login";
    }

    public LoginValidateFlowRequest(final WebSession inSession, final BaseHttpRequest.BaseHttpRequestListener inListener, boolean inRetryIfFailed, RequestWrapper inPayload,
            String inEmail, String inPassword) {
        super(inSession, inListener, inRetryIfFailed, inPayload);
        email = inEmail;
        password = inPassword;
    }

    @Override
    public boolean handleResponseSuccess(JsonElement inPayload, WebServiceClientListener clientListener) {

        Gson gson = new Gson();
        LoginValidateFlowResponse resp = gson.fromJson(inPayload, LoginValidateFlowResponse.class);
        // If the parse is null or the partner id is missing, neither validatedUser nor
        // validateUserFailed is called.
        if(resp != null && resp.getPartner_id() != null) {
            if(clientListener != null) {
                clientListener.validatedUser(email, password, resp.getPartner_id());
            }
        }
        return true;
        
    }

    @Override
    public boolean handleResponseFailed(int inErrorCode, String inErrorMessage, WebServiceClientListener clientListener) {
        
        // Code 0 selects the network-unavailable text; any other code, for example 401, selects
        // the username-and-password text.
        String errorDisplay = (inErrorCode == 0) ? WebSession.getSessionContext()
                .getString(R.string.network_unavailable_please_try_again_later) : WebSession.getSessionContext()
                .getString(R.string.login_error_please_check_your_username_and_password);
        
        this.getParentClient()
                .displayRequestError(errorDisplay, true, null);
        
        if(clientListener != null) {
            clientListener.validateUserFailed();
        }
        
        // Does not call super.handleResponseFailed. It returns true after doing its own error
        // display and listener call.
        return true;
    }

    @Override
    public BaseHttpRequest.HttpMethod getHttpMethod() {
        return BaseHttpRequest.HttpMethod.HttpMethodPost;
    }

}
