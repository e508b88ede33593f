/*
 * Shows a small dialog with a progress bar while a single resource is downloaded through a
 * WebServiceClient whose listener is this activity. onCreate resolves the resource from the ID
 * extra, and onResume shows its name and issues the request. The client's callbacks then drive the
 * outcome: progress updates move the bar, success returns DOWNLOAD_SUCCESS_RESPONSE_CODE with the
 * launching intent, and failure shows a toast and finishes. The many empty callbacks ignore events
 * this dialog does not use. Pause and resume share GridApplication's last-pause time to decide
 * whether to show the passcode screen.
 */
package com.norraria.lib.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norraria.GridApplication;
import com.norraria.lib.R;
import com.norraria.lib.model.AWSCredentialsObject;
import com.norraria.lib.model.BackupObject;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.Upload;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.BackupHistoryResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceInfoFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceLicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.LicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.UsageFlowResponse;
import com.norraria.util.ALog;

import java.util.List;

public class DownloadDialogActivity extends JDIFragmentActivity implements
		WebServiceClientListener, View.OnClickListener {

	/**
	 * Sent on success together with the launching intent, so the caller gets its own extras back,
	 * such as the resource ID.
	 */
	public static final int DOWNLOAD_SUCCESS_RESPONSE_CODE = 10;

	public static final String EXTRA_KEY_RESOURCE_ID = "res_key";

	private ProgressBar mProgress;

	private ResourceObject mResource;

	private WebServiceClient apiClient;

	/**
	 * A caller may store one of the ACTION_ values under this key. Because downloadedFile returns
	 * getIntent(), the value reaches the caller again in the result.
	 */
	public static final String EXTRA_KEY_ACTION = "key_Act";

	public static final int ACTION_EXPORT = 0;
	public static final int ACTION_SHARE = 1;
	public static final int ACTION_OPEN = 2;

	/**
	 * Created lazily on first use and shared by onResume, onStop and the cancel button. Setting
	 * this activity as listener routes every client callback to the methods below.
	 */
	public WebServiceClient getApiClient() {
		if (apiClient == null) {
			apiClient = new WebServiceClient(WebSession.getInstance());
			apiClient.setListener(this);
		}
		return apiClient;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cleared each time the activity stops. The same client instance is kept, and onResume
		// issues the request again when the activity returns.
		getApiClient().clear();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_download_dialog);

		mProgress = (ProgressBar) findViewById(R.id.pb_download_dialog);
		// The maximum of 100 matches the scaling in receivedDownloadProgressForFile, where a
		// fraction of 0.0 to 1.0 is turned into a percentage.
		mProgress.setMax(100);

		String resourceID = getIntent().getStringExtra(EXTRA_KEY_RESOURCE_ID);
		// Without the extra, or for an ID the DataEngine doesn't know, mResource stays null and
		// onResume starts no download.
		if (resourceID != null) {
			mResource = DataEngine.getEngine().resourceForID(resourceID);
		}

	}

	
	@Override
	public void loginFailed() {

	}

	@Override
	public void authFailed() {

	}

	@Override
	public void gotDevicesList(List<DeviceObject> devices) {

	}

	@Override
	public void getDevicesFailed() {

	}

	@Override
	public void gotResourceList(List<ResourceObject> resources) {

	}

	@Override
	public void failedToGetResourceList(ResourceObject rootResource) {

	}

	@Override
	public void gotRootResource(String resourceID, DeviceObject device) {

	}

	@Override
	public void gotRootResourceForSync(String resourceID) {

	}

	@Override
	public void downloadedFile(RemoteResource resource) {
		// Returning getIntent() instead of a new intent gives the caller back exactly the extras
		// it sent.
		setResult(DOWNLOAD_SUCCESS_RESPONSE_CODE, getIntent());
		finish();
	}

	@Override
	public void failedToDownloadFile(RemoteResource resource) {
		Toast.makeText(this,
				R.string.download_error_please_try_again_later_,
				Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void receivedDownloadProgressForFile(String localPath, float progress) {
		// The client can report progress for other files, so only updates whose local path matches
		// this resource move the bar. Example: a progress of 0.42 gives (int)(100 * 0.42) = 42.
		if (mResource.localPath().equals(localPath)) {
			int prog = (int) (100 * progress);

			if (mProgress != null) {
				mProgress.setProgress(prog);
			}
		}
	}

	@Override
	public void triggerLogout(boolean dueToFlowChange) {
		// The expiry toast is shown only for a real session timeout, not for a logout caused by a
		// flow change. Both cases still log out.
		if (!dueToFlowChange) {
			Toast.makeText(this, R.string.session_has_expired,
					Toast.LENGTH_LONG).show();
		}
		WebSession.getInstance().logout(this, dueToFlowChange);
	}

	@Override
	public void uploadStarted(Upload upload) {

	}

	@Override
	public void uploadProgressed(Upload upload, float progressAmount) {

	}

	@Override
	public void uploadComplete(Upload upload) {

	}

	@Override
	public void onClick(View v) {
		// Cancel clears pending client work and finishes without calling setResult, so the caller
		// receives the default cancelled result.
		if (v.getId() == R.id.btn_download_dialog) {
			getApiClient().clear();
			DownloadDialogActivity.this.finish();
		}
	}

	@Override
	public void uploadFailed(Upload upload, boolean storageCapacityIsFull) {

	}

	@Override
	public void deletedResource(ResourceObject resource) {

	}

	@Override
	public void failedToDeleteResource(ResourceObject resource) {

	}

	@Override
	public void uploadCancelled(Upload upload) {

	}

	@Override
	public void failedToGetDeviceUsage(DeviceObject device) {

	}

	@Override
	public void gotLastBackupInfo(BackupObject backup) {

	}

	@Override
	public void failedToGetBackupInfo() {

	}

	@Override
	public void failedToGetEventList(DeviceObject currentDevice) {

	}

	@Override
	protected void onPause() {
		super.onPause();
		GridApplication app = (GridApplication) getApplication();
		// Records when the app was last paused, so the next onResume in an activity sharing
		// GridApplication can measure the time away.
		app.setTimeOfLastPause(System.currentTimeMillis());
	}

	@Override
	protected void onResume() {
		super.onResume();
		GridApplication app = (GridApplication) getApplication();
		ALog.out("timediff "
				+ (System.currentTimeMillis() - app.getTimeOfLastPause()));
		// If the time since the last pause exceeds PASSCODE_TIMEOUT, the passcode screen is shown.
		// The download request below is still issued in the same pass.
		if (System.currentTimeMillis() - app.getTimeOfLastPause() > GridApplication.PASSCODE_TIMEOUT) {
			app.presentPassCode(this);
		}
		if (mResource != null) {

			TypedTextView tv = (TypedTextView) findViewById(R.id.tv_download_dialog_file);
			tv.setText(mResource.readableName());

			// The request is issued on every resume, not only the first. Coming back from the
			// background or from the passcode screen therefore asks for the resource again.
			getApiClient().getResource(mResource);

		}
	}

	@Override
	public void failedToGetRootResource() {

	}

	@Override
	public void gotAWSCredentials(AWSCredentialsObject creds) {

	}

	@Override
	public void failedToGetAWSCredentials() {

	}

	@Override
	public void gotUsage(DeviceObject object, UsageFlowResponse resp) {

	}

	@Override
	public void authWasSuccessful(String token, String userID,
			String deviceID, String email) {

	}

	@Override
	public void gotAccountLicence(LicenceFlowResponse licenceInfo) {

	}

	@Override
	public void failedToGetAccountLicence() {

	}

	@Override
	public void gotDeviceLicence(DeviceObject device,
			DeviceLicenceFlowResponse licenceInfo) {

	}

	@Override
	public void failedToGetDeviceLicence(DeviceObject device) {

	}

	@Override
	public void gotDeviceInfo(DeviceObject device,
			DeviceInfoFlowResponse licenceInfo) {

	}

	@Override
	public void failedToGetDeviceInfo(DeviceObject device) {

	}

	@Override
	public void gotEventList(DeviceObject device, List<ResourceObject> newItems) {

	}

	@Override
	public void signupWasSuccessful(String username, String password) {

	}

	@Override
	public void signupFailed() {

	}

	@Override
	public void folderCreated(String resourceID, String parentResource) {

	}

	@Override
	public void failedToDownloadThumbnail(RemoteResource resource) {

	}

	@Override
	public void updatedDevice(String devicePushID) {

	}

	@Override
	public void validatedUser(String username, String password, String partnerID) {

	}

	@Override
	public void validateUserFailed() {

	}

	@Override
	public void gotResellerInfo() {

	}

	@Override
	public void getResellerInfoFailed() {

	}

	@Override
	public void gotVersion(String version, String newAppUrl) {
		
	}

	@Override
	public void gotDownloadLink(ResourceObject resource, String url) {
		
	}

	@Override
	public void initiatedBackup(boolean success, String backupId) {
		
	}

	@Override
	public void completedBackup(boolean success) {
		
	}

	@Override
	public void gotBackupHistory(boolean success,
			List<BackupObject> backupList) {
		
	}

	@Override
	public void gotShareList(boolean success, List<ShareObject> shares) {
		
	}

	@Override
	public void gotSharedToList(boolean success, List<ShareObject> shares) {
		
	}

	@Override
	public void updatedShare(boolean success, ShareObject share) {
		
	}

	@Override
	public void removedMember(boolean success, String email) {
		
	}

	@Override
	public void removedShare(boolean success, ShareObject share) {
		
	}

	@Override
	public void gotMembersList(boolean success,
			List<ShareMemberObject> members) {
		
	}

	@Override
	public void updatedName(boolean success) {
		
	}

}
