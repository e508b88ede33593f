package com.norraria.lib.web.webmodel;

/**
 * Fields left unset stay null and are then left out of the JSON.
 */
public class DeviceUpdatePayload extends BaseRequestPayload {

    private static final long serialVersionUID = 1L;

    private String unique_id;
    private String device_name;
    private String device_type;

    public void setUnique_id(String unique_id) {
        this.unique_id = unique_id;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

}
