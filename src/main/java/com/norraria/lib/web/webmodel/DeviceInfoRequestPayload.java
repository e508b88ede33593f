/*
 * Request payload that carries one device id, set after construction and sent as device_id.
 */
package com.norraria.lib.web.webmodel;

public class DeviceInfoRequestPayload extends BaseRequestPayload {

    private static final long serialVersionUID = 1L;

    private String device_id;

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

}
