/*
 * Response to starting a backup, with the operation result text and a backup id, both null until
 * set.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class BackupInitiateResponse extends BaseResponseModel {
	private String operation_result;
	private String backup_id;

	public BackupInitiateResponse() {
	}

	public String getOperation_result() {
		return operation_result;
	}

	public void setOperation_result(String operation_result) {
		this.operation_result = operation_result;
	}

	public String getBackup_id() {
		return backup_id;
	}

	public void setBackup_id(String backup_id) {
		this.backup_id = backup_id;
	}
}
