/*
 * Request payload that carries one device id, written by Gson under the JSON name device_id.
 */
package com.norraria.lib.web.webmodel;

public class BackupHistoryPayload extends BaseRequestPayload {

    private static final long serialVersionUID = 1L;

    private String device_id;

    public BackupHistoryPayload(String deviceId) {
        this.device_id = deviceId;
    }

}
