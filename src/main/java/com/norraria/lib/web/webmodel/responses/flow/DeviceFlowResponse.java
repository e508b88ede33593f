/*
 * Reply holding a list of DeviceObject entries and the string under the JSON key sync_root. The
 * getters do no checks, and a field missing from the JSON stays null.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.google.gson.annotations.SerializedName;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.List;

public class DeviceFlowResponse extends BaseResponseModel {

	private List<DeviceObject> devices;
	@SerializedName("sync_root")
	private String syncRoot;

	public List<DeviceObject> getDevices() {
		return devices;
	}

	public String getSyncRoot() {
		return syncRoot;
	}
}
