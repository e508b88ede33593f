/*
 * Response holding the user's version, a version string and an upgrade link.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class ApplicationVersionFlowResponse extends BaseResponseModel {

	private String user_version;
	private String version;
	private String upgrade_link;
	
	public ApplicationVersionFlowResponse() {
	}

	/**
	 * The market_link accessors read and write the upgrade_link field, so the accessor names and
	 * the stored field name differ.
	 */
	public String getMarket_link() {
		return upgrade_link;
	}

	public void setMarket_link(String market_link) {
		this.upgrade_link = market_link;
	}

	public String getUser_version() {
		return user_version;
	}

	public void setUser_version(String user_version) {
		this.user_version = user_version;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
