/*
 * Reply listing download links. Each DownloadLink carries its own resource_id, so a link can be
 * matched to its resource without relying on list order.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.List;

/**
 * Reply of both file/download and file/thumbnail.
 */
public class DownloadLinkFlowResponse extends BaseResponseModel {

	private List<DownloadLink> download_links;

	public List<DownloadLink> getDownload_links() {
		return download_links;
	}

	public class DownloadLink {

		private String link;
		private String resource_id;

		public String getLink() {
			return link;
		}

		public String getResource_id() {
			return resource_id;
		}
	}
}
