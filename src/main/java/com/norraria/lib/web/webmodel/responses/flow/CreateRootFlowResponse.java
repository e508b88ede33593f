/*
 * Response giving the ids of two roots, a device root and a sync root.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.google.gson.annotations.SerializedName;
import com.norraria.lib.web.webmodel.BaseResponseModel;

public class CreateRootFlowResponse extends BaseResponseModel {
	
	/**
	 * SerializedName makes Gson read and write this field under the device_root key, and
	 * syncRootID under sync_root, so the Java field names can change without changing the JSON.
	 */
	@SerializedName("device_root")
	private String deviceRootID;
	@SerializedName("sync_root")
	private String syncRootID;
	
	public CreateRootFlowResponse() {
		
	}

	public String getDeviceRootID() {
		return deviceRootID;
	}

	public void setDeviceRootID(String deviceRootID) {
		this.deviceRootID = deviceRootID;
	}

	public String getSyncRootID() {
		return syncRootID;
	}

	public void setSyncRootID(String syncRootID) {
		this.syncRootID = syncRootID;
	}

	/**
	 * Prints both ids for logging; a missing id shows as null.
	 */
	@Override
	public String toString() {
		return "CreateRootFlowResponse [deviceRootID=" + deviceRootID
				+ ", syncRootID=" + syncRootID + "]";
	}
}
