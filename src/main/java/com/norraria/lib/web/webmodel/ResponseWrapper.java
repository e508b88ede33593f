/*
 * Receives a server reply through Gson. The result is kept as a raw JsonElement, and the error and
 * timing details sit beside it. Callers convert the result into a concrete type themselves,
 * typically after checking error. Fields with no annotation are matched by their own names, such
 * as gprc and gprc_ver.
 */
package com.norraria.lib.web.webmodel;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class ResponseWrapper {
    /**
     * Mapped from the JSON key "result" and left as an unparsed tree, so one wrapper class can
     * carry any kind of result.
     */
    @SerializedName("result")
    private JsonElement payload;
    /**
     * Gson leaves this null when the reply has no error key.
     */
    private ErrorResponse error;
    /**
     * Kept as text exactly as received; no numeric parsing happens here.
     */
    @SerializedName("execution_time")
    private String executionTime;
    @SerializedName("total_execution_time")
    private String totalExecutionTime;
    private String gprc;
    private String gprc_ver;

    public ErrorResponse getError() {
        return error;
    }
    public void setError(ErrorResponse error) {
        this.error = error;
    }
    public String getGprc() {
        return gprc;
    }
    public void setGprc(String gprc) {
        this.gprc = gprc;
    }
    public String getGprc_ver() {
        return gprc_ver;
    }
    public void setGprc_ver(String gprc_ver) {
        this.gprc_ver = gprc_ver;
    }
    public String getExecutionTime() {
        return executionTime;
    }
    public void setExecutionTime(String executionTime) {
        this.executionTime = executionTime;
    }
    public String getTotalExecutionTime() {
        return totalExecutionTime;
    }
    public void setTotalExecutionTime(String totalExecutionTime) {
        this.totalExecutionTime = totalExecutionTime;
    }
    public JsonElement getPayload() {
        return payload;
    }
    public void setPayload(JsonElement payload) {
        this.payload = payload;
    }

}
