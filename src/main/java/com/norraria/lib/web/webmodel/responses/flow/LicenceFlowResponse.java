/*
 * Response with account-wide limits and a list of AccountUpgrade entries. The limits are the
 * upload size limit, sync space, and daily upload bytes and file counts. Each upgrade holds a
 * licence id, type, display text and expiry date. All values are plain fields read and written
 * through accessors, with no checks.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.Date;
import java.util.List;

public class LicenceFlowResponse extends BaseResponseModel {
	/**
	 * Limits are longs and stay zero when not set.
	 */
	private long upload_size_limit;
	private long sync_space;
	private long daily_upload_bytes;
	private long daily_upload_files;
	private List<AccountUpgrade> upgrades;

	/**
	 * Non-static inner class, so each AccountUpgrade belongs to an enclosing response instance.
	 */
	public class AccountUpgrade {
		private String licence_id;
		private String licence_type;
		private String licence_display;
		/**
		 * The same mutable Date instance is stored and returned.
		 */
		private Date expiry_date;

		public AccountUpgrade() {
		}

		public String getLicence_id() {
			return licence_id;
		}

		public void setLicence_id(String licence_id) {
			this.licence_id = licence_id;
		}

		public String getLicence_type() {
			return licence_type;
		}

		public void setLicence_type(String licence_type) {
			this.licence_type = licence_type;
		}

		public String getLicence_display() {
			return licence_display;
		}

		public void setLicence_display(String licence_display) {
			this.licence_display = licence_display;
		}

		public Date getExpiry_date() {
			return expiry_date;
		}

		public void setExpiry_date(Date expiry_date) {
			this.expiry_date = expiry_date;
		}

	}

	public long getUpload_size_limit() {
		return upload_size_limit;
	}

	public void setUpload_size_limit(long upload_size_limit) {
		this.upload_size_limit = upload_size_limit;
	}

	public long getSync_space() {
		return sync_space;
	}

	public void setSync_space(long sync_space) {
		this.sync_space = sync_space;
	}

	public long getDaily_upload_bytes() {
		return daily_upload_bytes;
	}

	public void setDaily_upload_bytes(long daily_upload_bytes) {
		this.daily_upload_bytes = daily_upload_bytes;
	}

	public long getDaily_upload_files() {
		return daily_upload_files;
	}

	public void setDaily_upload_files(long daily_upload_files) {
		this.daily_upload_files = daily_upload_files;
	}

	public List<AccountUpgrade> getUpgrades() {
		return upgrades;
	}

	public void setUpgrades(List<AccountUpgrade> upgrades) {
		this.upgrades = upgrades;
	}

}
