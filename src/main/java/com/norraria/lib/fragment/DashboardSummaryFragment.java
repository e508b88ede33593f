/*
 * Fills three summary fields for a device: file count, backup space used and last backup time.
 * onResume requests both device info and usage when a device has been set. The last-backup text
 * can come from device info or from gotLastBackupInfo, and either way the fuzzy date is
 * capitalized, with "unknown" when it cannot be shown. A failed device-info request marks all
 * three fields unavailable.
 */
package com.norraria.lib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norraria.lib.FuzzyDateFormat;
import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.model.BackupObject;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.DeviceInfoFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.UsageFlowResponse;

import java.util.List;

public class DashboardSummaryFragment extends WebAPIFragment {
	private TypedTextView tvSpaceUsed, tvFileCount, tvLastBackup;
	private DeviceObject mDevice; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_dashboard_fragment_summary, container, false);
		tvFileCount = (TypedTextView) v.findViewById(R.id.tv_dashboard_file_count);
		tvSpaceUsed = (TypedTextView) v.findViewById(R.id.tv_dashboard_file_space);
		tvLastBackup = (TypedTextView) v.findViewById(R.id.tv_dashboard_last_backup);
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mDevice!=null) {
			getApiClient().getDeviceInfo(mDevice);
			getApiClient().getDeviceUsage(mDevice);
		}
	}
	
	@Override
	public void gotDeviceInfo(DeviceObject device, DeviceInfoFlowResponse licenceInfo) {
		// A device that never backed up has no last_backup.
		String s = licenceInfo.getLast_backup() == null ? null : FuzzyDateFormat.fuzzyDateStringFromDate(licenceInfo.getLast_backup().getTime());
		
		// The first letter is capitalized, so "yesterday" becomes "Yesterday"; a null or
		// one-character string falls back to "unknown".
		if (s!=null && s.length()>1) {
			s = s.substring(0, 1).toUpperCase() + s.substring(1);
			tvLastBackup.setText(s);
		} else {
			tvLastBackup.setText(R.string.unknown);
		}
	}
	
	@Override
	public void gotLastBackupInfo(BackupObject backup) {
		// The superclass handler runs first, and this one then overwrites the last-backup text.
		super.gotLastBackupInfo(backup);
		
		String s = FuzzyDateFormat.fuzzyDateStringFromDate(backup.getUpdated().getTime());
		
		
		if (s!=null && s.length()>1) {
			s = s.substring(0, 1).toUpperCase() + s.substring(1);
			tvLastBackup.setText(s);
		} else {
			tvLastBackup.setText(R.string.unknown);
		}

	}
	
	@Override
	public void failedToGetBackupInfo() {
		super.failedToGetBackupInfo();
		tvLastBackup.setText(R.string.unknown);
	}
	
	@Override
	public void gotUsage(DeviceObject object, UsageFlowResponse resp) {
		super.gotUsage(object, resp);
		// The file count adds folders to files; for example, 120 files and 8 folders show "128".
		tvFileCount.setText(""+(resp.getBackup_files_stored() + resp.getBackup_folders_stored()));
		// The stored byte count is turned into readable text by Utils.readableFileSize.
		tvSpaceUsed.setText(Utils.readableFileSize(resp.getBackup_bytes_stored()));
	}
	
	@Override
	public void failedToGetDeviceInfo(DeviceObject device) {
		// Also replaces the file and space fields, even if a usage response has already filled
		// them.
		super.failedToGetDeviceInfo(device);
		tvFileCount.setText(R.string.unavailable);
		tvSpaceUsed.setText(R.string.unavailable);
		tvLastBackup.setText(R.string.unavailable);
	}
	
	@Override
	public void gotSharedToList(boolean success, List<ShareObject> shares) {
	}

	@Override
	public void removedShare(boolean success, ShareObject share) {
	}

	@Override
	public void gotMembersList(boolean success, List<ShareMemberObject> members) {
	}

	public DeviceObject getDevice() {
		return mDevice;
	}

	public void setDevice(DeviceObject mDevice) {
		this.mDevice = mDevice;
	}

}
