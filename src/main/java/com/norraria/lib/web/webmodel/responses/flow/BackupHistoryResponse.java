/*
 * Response wrapping a list of BackupObject entries; the list is null until set.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.model.BackupObject;
import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.Date;
import java.util.List;

public class BackupHistoryResponse extends BaseResponseModel {

	private List<BackupObject> backups;

	public List<BackupObject> getBackups() {
		return backups;
	}

	public void setBackups(List<BackupObject> backups) {
		this.backups = backups;
	}
}
