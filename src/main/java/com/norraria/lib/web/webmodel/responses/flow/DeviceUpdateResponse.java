/*
 * Response to a device update, carrying only the operation result text, which is null until set.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class DeviceUpdateResponse extends BaseResponseModel {
	
	private String operation_result;

	public DeviceUpdateResponse() {
		
	}

	public String getOperation_result() {
		return operation_result;
	}

	public void setOperation_result(String operation_result) {
		this.operation_result = operation_result;
	}
}
