package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

/**
 * user_id and device_id are numeric strings: the signing code parses user_id as an int.
 */
public class AuthFlowResponse extends BaseResponseModel {

	private String token;
	private String user_id;
	private String device_id;

	public String getToken() {
		return token;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getDevice_id() {
		return device_id;
	}
}
