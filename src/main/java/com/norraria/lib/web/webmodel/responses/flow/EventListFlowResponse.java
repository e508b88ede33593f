/*
 * Response listing resources; getFiles() marks each one as a file before handing the list back.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.List;

public class EventListFlowResponse extends BaseResponseModel {

	private List<ResourceObject> file_data;

	/**
	 * Sets every entry's resource type to the ordinal of ResourceTypeFile on each call, changing
	 * the stored objects, and returns the same list rather than a copy.
	 */
	public List<ResourceObject> getFiles() {
		for( ResourceObject f : file_data) {
			f.setResourceType(BaseResourceObject.ResourceType.ResourceTypeFile.ordinal());
		}
		return file_data;
	}

	/**
	 * Stores the list as given; the resource type is stamped only later, by getFiles().
	 */
	public void setFiles(List<ResourceObject> files) {
		this.file_data = files;
	}

}
