/*
 * Reply that holds one entry per file. Each entry has its own ikey, operation_result string and
 * error object, so each file's outcome is read separately.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;
import com.norraria.lib.web.webmodel.ErrorResponse;

import java.util.List;

public class CreateFileFlowResponse extends BaseResponseModel {

	/**
	 * Within this file, File means this inner class, not java.io.File.
	 */
	private List<File> files;

	public List<File> getFiles() {
		return files;
	}

	public class File {

		private String ikey;
		private String operation_result;
		private ErrorResponse error;

		public String getIkey() {
			return ikey;
		}

		public String getOperation_result() {
			return operation_result;
		}

		/**
		 * The file's own ErrorResponse; a code of 200 marks that file's operation as succeeded.
		 */
		public ErrorResponse getError() {
			return error;
		}
	}
}
