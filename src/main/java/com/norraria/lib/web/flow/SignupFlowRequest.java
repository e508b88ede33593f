/*
 * Posts to account/create and reports the result. A response with an account id calls
 * signupWasSuccessful with the email and password. Anything else, including a null parse, calls
 * signupFailed. Transport failures show a network message for error code 0 and a
 * signup-credentials message otherwise, then call signupFailed.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.R;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.SignupFlowResponse;

public class SignupFlowRequest extends BaseFlowRequest {

    /**
     * The name is stored and exposed through the getter and setter, but the response handling here
     * reads only the email and password.
     */
    private String email, name, pass;
    
    /**
     * The parameters come in the order email, pass, name, which differs from the field order, so
     * callers must pass the password before the name.
     */
    public SignupFlowRequest(WebSession inSession, BaseHttpRequest.BaseHttpRequestListener inListener, boolean inRetryIfFailed, RequestWrapper inPayload, String email,
            String pass, String name) {
        super(inSession, inListener, inRetryIfFailed, inPayload);
        this.email = email;
        this.name = name;
        this.pass = pass;
    }

    @Override
    protected String apiMethod() {
        return "account/create";
    }

    @Override
    public boolean handleResponseSuccess(JsonElement inPayload, WebServiceClientListener clientListener) {

        Gson gson = new Gson();
        SignupFlowResponse resp = gson.fromJson(inPayload, SignupFlowResponse.class);
        if (resp != null && resp.getAccount_id() != null) {
            if (clientListener != null) {
                clientListener.signupWasSuccessful(email, pass);
            }
        } else if (clientListener != null) {
            clientListener.signupFailed();
        }
        return true;

    }

    @Override
    public boolean handleResponseFailed(int inErrorCode, String inErrorMessage, WebServiceClientListener clientListener) {

        // Code 0 selects the network-unavailable text; any other code, for example 409, selects
        // the signup username-and-password text.
        String errorDisplay = (inErrorCode == 0) ? WebSession.getSessionContext()
                .getString(R.string.network_unavailable_please_try_again_later) : WebSession.getSessionContext()
                .getString(R.string.signup_error_please_check_your_username_and_password);

        this.getParentClient()
                .displayRequestError(errorDisplay, true, null);

        if (clientListener != null) {
            clientListener.signupFailed();
        }

        // Does not call super.handleResponseFailed; the error display and listener call here are
        // all the handling.
        return true;
    }

    @Override
    public BaseHttpRequest.HttpMethod getHttpMethod() {
        return BaseHttpRequest.HttpMethod.HttpMethodPost;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

}
