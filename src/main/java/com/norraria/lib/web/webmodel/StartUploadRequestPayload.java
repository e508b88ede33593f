/*
 * Request body listing the data keys whose upload is to start; the constructor seeds the list with
 * one key.
 */
package com.norraria.lib.web.webmodel;

import java.util.ArrayList;
import java.util.List;

public class StartUploadRequestPayload extends BaseRequestPayload {

	private static final long serialVersionUID = 1L;
	private List<String> data_keys;
	
	public List<String> getData_keys() {
		return data_keys;
	}

	public void setData_keys(List<String> data_keys) {
		this.data_keys = data_keys;
	}

	/**
	 * A null key is added as a null entry; the list is a mutable ArrayList, so more keys can be
	 * added through getData_keys().
	 */
	public StartUploadRequestPayload(String singleDataKey)
	{
		data_keys = new ArrayList<String>();
		data_keys.add(singleDataKey);
	}
}
