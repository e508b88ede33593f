/*
 * A fragment base class that connects a list screen to the web service and to a refresh indicator
 * in its host activity. A WebServiceClient is built on first use with the shared WebSession, and
 * this fragment is registered as its listener, so every result comes back through the callback
 * methods here. Most callbacks have empty bodies and ignore their event unless a subclass
 * overrides them. The refresh flag is passed on to the host activity, which onAttach captures as a
 * RefreshListener. An expired session (any reason other than a flow change) produces a toast
 * before the session logs out.
 */
package com.norraria.lib.fragment;

import android.app.Activity;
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
import com.norraria.util.ALog;

import java.util.List;

public class WebAPIListFragment extends BaseListFragment implements WebServiceClientListener {

	/**
	 * Null until getApiClient first runs, so other code reads the client through that getter
	 * rather than this field.
	 */
	private WebServiceClient apiClient;
	/**
	 * Set in onAttach to the host activity. It stays null if setRefreshing runs before the
	 * fragment is attached.
	 */
	private RefreshListener mRefreshListener;
	/**
	 * A plain stored flag. Changing it through setRefreshing is what notifies the host.
	 */
	private boolean refreshing;

	/**
	 * Implemented by the host activity so it can show or hide its own refresh indicator when a
	 * subclass calls setRefreshing.
	 */
	public static interface RefreshListener {

		public void refreshStateChanged(boolean isRefreshing);
	}

	protected static final String KEY_LAST_UPDATE = "lastUpdate";

	/**
	 * Creates the client once and reuses it afterwards. Registering this fragment as the listener
	 * at creation time ensures callbacks reach this instance before any request is sent.
	 */
	public WebServiceClient getApiClient() {

		if (apiClient == null) {
			apiClient = new WebServiceClient(WebSession.getInstance());
			apiClient.setListener(this);
		}
		return apiClient;
	}

	public boolean isRefreshing() {

		return refreshing;
	}

	/**
	 * Stores the flag and then notifies the listener on every call, even when the value has not
	 * changed. For example, calling setRefreshing(true) twice fires refreshStateChanged(true)
	 * twice.
	 */
	public void setRefreshing(boolean refreshing) {

		this.refreshing = refreshing;

		if (mRefreshListener != null) {
			mRefreshListener.refreshStateChanged(refreshing);
		}
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		ALog.out();
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// Any host activity that does not implement RefreshListener makes attachment fail with
			// a ClassCastException that names the activity.
			mRefreshListener = (RefreshListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
		}
	}

	@Override
	public void onPause() {

		super.onPause();
		// Clears the client each time the fragment pauses. Because this goes through getApiClient,
		// a client is created here if none existed yet.
		getApiClient().clear();
	}

	/**
	 * This and the other empty callbacks below drop their event unless a subclass overrides them.
	 */
	@Override
	public void loginFailed() {

	}

	@Override
	public void authFailed() {
	}

	@Override
	public void authWasSuccessful(String token, String userID, String deviceID, String email) {

	}

	@Override
	public void gotDevicesList(List<DeviceObject> devices) {

	}

	@Override
	public void getDevicesFailed() {

	}

	@Override
	public void failedToGetResourceList(ResourceObject rootResource) {

	}

	@Override
	public void gotResourceList(List<ResourceObject> resources) {

	}

	@Override
	public void gotRootResource(String resourceID, DeviceObject object) {

	}

	@Override
	public void gotRootResourceForSync(String resourceID) {

	}

	@Override
	public void receivedDownloadProgressForFile(String filePath, float progress) {

	}

	@Override
	public void downloadedFile(RemoteResource resource) {

	}

	@Override
	public void failedToDownloadFile(RemoteResource resource) {

	}

	@Override
	public void triggerLogout(boolean dueToFlowChange) {

		// A logout caused by a flow change shows no toast. Any other logout shows the
		// session-expired message for a long duration.
		if (!dueToFlowChange) {
			Toast.makeText(getActivity(), R.string.session_has_expired, Toast.LENGTH_LONG).show();
		}
		// Runs in both cases and passes the flag on, so the session can tell the two kinds of
		// logout apart.
		WebSession.getInstance().logout(getActivity(), dueToFlowChange);
	}

	@Override
	public void uploadStarted(Upload upload) {

	}

	@Override
	public void uploadProgressed(Upload upload, float progress) {

	}

	@Override
	public void uploadComplete(Upload upload) {

	}

	@Override
	public void uploadFailed(Upload upload, boolean storageLimitReached) {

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
	public void failedToGetDeviceUsage(DeviceObject deviceObject) {

	}

	@Override
	public void gotLastBackupInfo(BackupObject backups) {

	}

	@Override
	public void failedToGetBackupInfo() {

	}

	@Override
	public void failedToGetEventList(DeviceObject object) {

	}

	@Override
	public void failedToGetRootResource() {

	}

	@Override
	public void gotAWSCredentials(AWSCredentialsObject credentialsObject) {

	}

	@Override
	public void failedToGetAWSCredentials() {

	}

	@Override
	public void gotUsage(DeviceObject object, UsageFlowResponse usage) {

	}

	@Override
	public void gotAccountLicence(LicenceFlowResponse licence) {

	}

	@Override
	public void failedToGetAccountLicence() {

	}

	@Override
	public void gotDeviceLicence(DeviceObject deviceObject, DeviceLicenceFlowResponse deviceLicenceFlowResponse) {

	}

	@Override
	public void failedToGetDeviceLicence(DeviceObject deviceObject) {

	}

	@Override
	public void gotDeviceInfo(DeviceObject deviceObject, DeviceInfoFlowResponse deviceInfoFlowResponse) {

	}

	@Override
	public void failedToGetDeviceInfo(DeviceObject deviceObject) {

	}

	@Override
	public void gotEventList(DeviceObject deviceObject, List<ResourceObject> resourceObjectList) {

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
	public void gotVersion(String version, String updateUrl) {	
	}

	@Override
	public void initiatedBackup(boolean succeeded, String backupId) {		
	}

	@Override
	public void completedBackup(boolean succeeded) {		
	}

	@Override
	public void gotBackupHistory(boolean succeeded,	List<BackupObject> backups) {		
	}

	@Override
	public void gotShareList(boolean succeeded, List<ShareObject> list) {		
	}

	@Override
	public void gotSharedToList(boolean succeeded, List<ShareObject> list) {		
	}

	@Override
	public void updatedShare(boolean b, ShareObject share) {		
	}

	@Override
	public void removedMember(boolean b, String email) {		
	}

	@Override
	public void removedShare(boolean b, ShareObject shareObject) {		
	}

	@Override
	public void gotMembersList(boolean b, List<ShareMemberObject> list) {		
	}

	@Override
	public void updatedName(boolean b) {
	}

	/**
	 * Like the other empty callbacks, a download link result is discarded unless a subclass
	 * overrides this method.
	 */
	@Override
	public void gotDownloadLink(ResourceObject resource, String link) {		
	}
}
