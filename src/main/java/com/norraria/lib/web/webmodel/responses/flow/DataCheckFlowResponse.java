/*
 * Response to checking data keys: one DataResult per key, telling whether it was found.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.List;

public class DataCheckFlowResponse extends BaseResponseModel {

	private List<DataResult> check_results;

	public List<DataResult> getCheck_results() {
		return check_results;
	}

	public void setCheck_results(List<DataResult> check_results) {
		this.check_results = check_results;
	}

	/**
	 * Non-static inner class; found defaults to false when it is not set.
	 */
	public class DataResult {
		private String datakey;
		private boolean found;

		public DataResult() {

		}

		public String getDatakey() {
			return datakey;
		}

		public void setDatakey(String datakey) {
			this.datakey = datakey;
		}

		public boolean isFound() {
			return found;
		}

		public void setFound(boolean found) {
			this.found = found;
		}
	}
}
