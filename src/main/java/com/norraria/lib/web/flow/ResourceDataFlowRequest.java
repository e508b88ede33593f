/*
 * Requests file details and reports them as an event list for one device. The payload is parsed
 * with a Gson that reads dates in the pattern below. Only files with a positive size are passed to
 * gotEventList, so zero-size entries never reach the listener. Failure sends failedToGetEventList
 * for the same device before delegating to the superclass.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.EventListFlowResponse;

import java.util.ArrayList;
import java.util.List;

public class ResourceDataFlowRequest extends AuthenticatedFlowRequest {

    /**
     * Not read when building the call here. It is only echoed back in both callbacks so the
     * listener knows which device the list belongs to.
     */
    private DeviceObject mDevice;
    
    public ResourceDataFlowRequest(WebSession inSession, BaseHttpRequest.BaseHttpRequestListener inListener, boolean inRetryIfFailed, RequestWrapper inPayload,
            DeviceObject mDevice) {
        super(inSession, inListener, inRetryIfFailed, inPayload);
        this.mDevice = mDevice;
    }

    @Override
    protected String apiMethod() {
        return "file/details";
    }

    @Override
    public boolean handleResponseSuccess(JsonElement inPayload, WebServiceClientListener clientListener) {

        // Date fields must follow this pattern: short day name, day, short month name, four-digit
        // year, 24-hour time and zone name.
        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        EventListFlowResponse resp = gson.fromJson(inPayload, EventListFlowResponse.class);

        List<ResourceObject> files = new ArrayList<ResourceObject>();

        for (ResourceObject resourceObject : resp.getFiles()) {
            // Sizes of zero or less are excluded. For example, entries sized 0 and 1200 yield a
            // one-item list holding the 1200 entry.
            if (resourceObject.getFileSize() > 0) {
                files.add(resourceObject);
            }
        }
        
        if (clientListener != null) {
            // The list may be empty when every entry was filtered out, and gotEventList is still
            // called.
            clientListener.gotEventList(mDevice, files);
        }
        
        return true;
    }
    
    @Override
    public boolean handleResponseFailed(int inErrorCode, String inErrorMessage, WebServiceClientListener clientListener) {
        if(clientListener != null) {
            clientListener.failedToGetEventList(mDevice);
        }

        return super.handleResponseFailed(inErrorCode, inErrorMessage, clientListener);
    }

}
