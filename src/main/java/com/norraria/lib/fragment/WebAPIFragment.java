/*
 * Base fragment that acts as listener for a WebServiceClient created on demand, with do-nothing
 * defaults for the client's callbacks so subclasses override only the ones they need. The client
 * is built on the first getApiClient call with the session instance and this fragment as listener,
 * and it is cleared on each pause. triggerLogout is the one callback with behaviour: it logs the
 * session out. Activity launches go through the host activity while the fragment is attached.
 */
package com.norraria.lib.fragment;

import android.content.Intent;
import android.widget.Toast;

import com.norraria.lib.R;
import com.norraria.lib.model.AWSCredentialsObject;
import com.norraria.lib.model.BackupObject;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.Upload;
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

import java.util.List;

public class WebAPIFragment extends BaseFragment implements WebServiceClientListener {
	protected static final String KEY_LAST_UPDATE = "lastUpdate";
	protected long lastUpdated = 0;
	private WebServiceClient apiClient;
	
	/**
	 * Builds the client on first use and keeps it for this fragment's lifetime, so the listener is
	 * registered once. onPause also calls this, which creates a client if none existed yet.
	 */
	public WebServiceClient getApiClient() {
		if (apiClient == null) {
			apiClient = new WebServiceClient(WebSession.getInstance());
			apiClient.setListener(this);
		}

		return apiClient;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the client when the fragment leaves the foreground; the same client object is
		// kept and reused after resume.
		getApiClient().clear();
	}

	/**
	 * The callbacks below ignore their results by default; subclasses override the ones they need.
	 */
	public void loginFailed() {}
	public void authFailed() {}
	public void gotDevicesList(List<DeviceObject> objects) {}
	public void getDevicesFailed() {}
	public void failedToGetResourceList(ResourceObject resource) {}
	public void gotResourceList(List<ResourceObject> objects) {}
	public void gotRootResource(String resourceID, DeviceObject deviceObject) {}
	public void gotRootResourceForSync(String resourceID) {}
	public void receivedDownloadProgressForFile(String fileName, float progress) {}
	public void downloadedFile(RemoteResource resource) {}
	public void failedToDownloadFile(RemoteResource resource) {}
	/**
	 * Shows the session-expired toast only when the logout is not caused by a flow change, then
	 * passes the same flag to the session's logout in both cases.
	 */
	public void triggerLogout(boolean dueToFlowChange) {
		if (!dueToFlowChange) {
			Toast.makeText(getActivity(), R.string.session_has_expired, Toast.LENGTH_LONG).show();
		}
		WebSession.getInstance().logout(getActivity(), dueToFlowChange);
	}
	public void uploadStarted(Upload upload) {}
	public void uploadProgressed(Upload upload, float progress) {}
	public void uploadComplete(Upload upload) {}
	public void uploadFailed(Upload upload, boolean storageLimitReached) {}
	/**
	 * Uses the host activity when attached and falls back to the fragment's own method when
	 * detached.
	 */
	@Override
	public void startActivity(Intent intent) {
		if (getActivity() != null)
			getActivity().startActivity(intent);
		else
			super.startActivity(intent);
	}
	/**
	 * When attached, the result is delivered to the activity's onActivityResult with the plain
	 * request code, not routed back through the fragment.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (getActivity() != null)
			getActivity().startActivityForResult(intent, requestCode);
		else
			super.startActivityForResult(intent, requestCode);
	}
	public void deletedResource(ResourceObject resource) {}
	public void failedToDeleteResource(ResourceObject resource) {}
	public void uploadCancelled(Upload upload) {}
	public void failedToGetDeviceUsage(DeviceObject device) {}
	public void gotLastBackupInfo(BackupObject lastBackup) {}
	public void failedToGetBackupInfo() {}
	public void failedToGetEventList(DeviceObject device) {}
	public void failedToGetRootResource() {}
	public void gotAWSCredentials(AWSCredentialsObject credentials) {}
	public void failedToGetAWSCredentials() {}
	public void gotUsage(DeviceObject device, UsageFlowResponse usageInfo) {}
	public void authWasSuccessful(String auth_token, String userID, String deviceID, String email) {}
	public void gotAccountLicence(LicenceFlowResponse licenceInfo) {}
	public void failedToGetAccountLicence() {}
	public void gotDeviceLicence(DeviceObject device, DeviceLicenceFlowResponse licenceInfo) {}
	public void failedToGetDeviceLicence(DeviceObject device) {}
	public void gotDeviceInfo(DeviceObject device, DeviceInfoFlowResponse deviceInfo) {}
	public void failedToGetDeviceInfo(DeviceObject device) {}
	public void gotEventList(DeviceObject device, List<ResourceObject> list) {}
	public void signupWasSuccessful(String username, String password) {}
	public void signupFailed() {}
	public void folderCreated(String resourceID, String parentResource) {}
	public void failedToDownloadThumbnail(RemoteResource resource) {}
	public void updatedDevice(String devicePushID) {}
	public void validatedUser(String username, String password,
			String partnerID) {
				
	}
	public void validateUserFailed() {
	}
	public void gotResellerInfo() {
		
	}
	public void getResellerInfoFailed() {
		
	}
	public void gotVersion(String version, String updateUrl) {}
	
    /**
     * Backup and share callbacks report their outcome through a success flag instead of separate
     * failure methods, and the defaults ignore both outcomes.
     */
    public void initiatedBackup(boolean success, String backupId) {}
    public void completedBackup(boolean success) {}
    public void gotBackupHistory(boolean success, List<BackupObject> list) {}
    
    public void gotShareList(boolean success, List<ShareObject> objects) {}
	public void gotSharedToList(boolean success, List<ShareObject> objects) {}
	public void updatedShare(boolean success, ShareObject object) {}
	public void removedMember(boolean success, String email) {}
	public void removedShare(boolean success, ShareObject object) {}
	public void gotMembersList(boolean success, List<ShareMemberObject> objects) {}
	public void updatedName(boolean success) {}
	public void gotDownloadLink(ResourceObject object, String link) {}
}
