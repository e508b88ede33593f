/*
 * Reply with a device's last backup time, which Gson turns into a Date, and a list of recent
 * changes, each known only by its resource_id.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.Date;
import java.util.List;

/**
 * Parsed with the "EEE, dd MMM yyyy HH:mm:ss zzz" date format.
 */
public class DeviceInfoFlowResponse extends BaseResponseModel {

	private Date last_backup;
	private List<RecentFile> recent_changes;

	public Date getLast_backup() {
		return last_backup;
	}

	public List<RecentFile> getRecent_changes() {
		return recent_changes;
	}

	/**
	 * RecentFile does not override toString, so each entry prints as a class name and hash, not as
	 * its id.
	 */
	@Override
	public String toString() {
		return "DeviceInfoFlowResponse [last_backup=" + last_backup
				+ ", recent_changes=" + recent_changes + "]";
	}

	public class RecentFile {

		private String resource_id;

		public String getResource_id() {
			return resource_id;
		}
	}
}
