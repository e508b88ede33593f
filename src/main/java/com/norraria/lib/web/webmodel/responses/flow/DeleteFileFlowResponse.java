/*
 * Response to deleting resources, with separate result lists for files and folders. Both lists use
 * the nested File type, which holds an ikey, operation result, resource id and error.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.google.gson.JsonElement;
import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.List;

public class DeleteFileFlowResponse extends BaseResponseModel {

	/**
	 * File here is the nested class below, not java.io.File, which this file does not import.
	 */
	private List<File> files;
	private List<File> folders;

	public List<File> getFiles() {
		return files;
	}

	public void setFiles(List<File> files) {
		this.files = files;
	}

	public List<File> getFolders() {
		return folders;
	}

	public void setFolders(List<File> folders) {
		this.folders = folders;
	}

	public class File {

		private String ikey;
		private String operation_result;
		private String resource_id;
		/**
		 * Kept as a raw JsonElement, so an error of any JSON shape, such as an object, a string or
		 * a JSON null, can be held and inspected by the caller.
		 */
		private JsonElement error;

		public File() {

		}

		public String getIkey() {
			return ikey;
		}

		public void setIkey(String ikey) {
			this.ikey = ikey;
		}

		public String getOperation_result() {
			return operation_result;
		}

		public void setOperation_result(String operation_result) {
			this.operation_result = operation_result;
		}

		public String getResource_id() {
			return resource_id;
		}

		public void setResource_id(String resource_id) {
			this.resource_id = resource_id;
		}

		public JsonElement getError() {
			return error;
		}

		public void setError(JsonElement error) {
			this.error = error;
		}

	}
}
