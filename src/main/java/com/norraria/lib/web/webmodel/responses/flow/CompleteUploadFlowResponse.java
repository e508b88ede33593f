/*
 * Response to completing uploads: one UploadResult per data key, each with an operation result and
 * an Error holding a numeric code and a message. Both nested classes are non-static, so each
 * result and each error is tied to its enclosing instance.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.List;

public class CompleteUploadFlowResponse extends BaseResponseModel {

	private List<UploadResult> upload_results;

	public List<UploadResult> getUpload_results() {
		return upload_results;
	}

	public void setUpload_results(List<UploadResult> upload_results) {
		this.upload_results = upload_results;
	}

	public class UploadResult {

		private String datakey;
		private String operation_result;
		/**
		 * Inside this class, Error names the nested type below, not java.lang.Error.
		 */
		private Error error;

		public UploadResult() {
		}

		public String getOperation_result() {
			return operation_result;
		}

		public void setOperation_result(String operation_result) {
			this.operation_result = operation_result;
		}

		public Error getError() {
			return error;
		}

		public void setError(Error error) {
			this.error = error;
		}

		public String getDatakey() {
			return datakey;
		}

		public void setDatakey(String datakey) {
			this.datakey = datakey;
		}

		public class Error {
			private int code;
			private String message;

			public Error() {
			}

			public int getCode() {
				return code;
			}

			public void setCode(int code) {
				this.code = code;
			}

			public String getMessage() {
				return message;
			}

			public void setMessage(String message) {
				this.message = message;
			}
		}
	}
}
