/*
 * Gives backup controllers a base that answers every WebServiceClientListener callback with an
 * empty body and builds the web client lazily. The client is created on the first call to
 * getApiClient, built from the session singleton, and given this object as its listener, so every
 * result it produces comes back through the callbacks below. Subclasses override only the
 * callbacks they need, and all other events are dropped without error.
 */
package com.norraria.lib.service;

import com.norraria.lib.model.AWSCredentialsObject;
import com.norraria.lib.model.BackupObject;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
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

/**
 * Abstract, so only subclasses that choose which callbacks to handle are created; a missing
 * override simply loses that event.
 */
public abstract class AbsBackupController implements WebServiceClientListener {

	// ------------------------------------------------------------------------
	// Properties
	// ------------------------------------------------------------------------
	private WebServiceClient apiClient;

	// ------------------------------------------------------------------------
	// Getters
	// ------------------------------------------------------------------------
	public WebServiceClient getApiClient() {
		// The client is built on the first call and reused after that; the field stays null until
		// then, so code should reach the client through this getter and not the field.
		if (this.apiClient == null) {
			this.apiClient = new WebServiceClient(WebSession.getInstance());
			// Registering this object is what routes the client's results into the callbacks here
			// and into any subclass overrides of them.
			this.apiClient.setListener(this);
		}

		return this.apiClient;
	}

	// ------------------------------------------------------------------------
	// WebServiceClientListener Implementation
	// ------------------------------------------------------------------------
	@Override
	public void signupWasSuccessful(final String username, String password) {
	}

	/**
	 * Login, signup and auth failures are ignored at this level; a subclass must override these to
	 * tell the user.
	 */
	@Override
	public void loginFailed() {
	}

	@Override
	public void signupFailed() {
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
	public void failedToGetEventList(DeviceObject device) {

	}

	@Override
	public void gotEventList(DeviceObject device,
			List<ResourceObject> resources) {

	}

	@Override
	public void gotRootResource(String resourceID, DeviceObject device) {

	}

	@Override
	public void gotRootResourceForSync(String resourceID) {

	}

	@Override
	public void failedToGetRootResource() {

	}

	/**
	 * Download results and progress are dropped here unless a subclass overrides them.
	 */
	@Override
	public void downloadedFile(RemoteResource resource) {

	}

	@Override
	public void failedToDownloadFile(RemoteResource resource) {

	}

	@Override
	public void failedToDownloadThumbnail(RemoteResource resource) {

	}

	@Override
	public void receivedDownloadProgressForFile(String filePath,
			float progress) {

	}

	@Override
	public void triggerLogout(boolean dueToFlowChange) {

	}

	/**
	 * Upload lifecycle callbacks do nothing here, so a subclass that queues uploads has to
	 * override them to update an upload's status and move its queue on.
	 */
	@Override
	public void uploadStarted(Upload upload) {

	}

	@Override
	public void uploadProgressed(Upload upload, float percentage) {

	}

	@Override
	public void uploadComplete(Upload upload) {
	}

	@Override
	public void folderCreated(String resourceID, String parentResource) {
	}

	@Override
	public void uploadFailed(Upload upload, boolean hasReachedQuota) {

	}

	@Override
	public void uploadCancelled(Upload upload) {
	}

	@Override
	public void deletedResource(ResourceObject resource) {
	}

	@Override
	public void failedToDeleteResource(ResourceObject resource) {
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
	public void gotAWSCredentials(AWSCredentialsObject creds) {

	}

	@Override
	public void failedToGetAWSCredentials() {

	}

	@Override
	public void gotUsage(DeviceObject object, UsageFlowResponse resp) {

	}

	/**
	 * Successful authentication is ignored here; the token and IDs passed in are not stored by
	 * this class.
	 */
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

	/**
	 * History and share callbacks report the outcome through a success flag instead of a separate
	 * failure callback, so an override should branch on that flag.
	 */
	@Override
	public void gotBackupHistory(boolean success,
			List<BackupObject> backupHistory) {

	}


	@Override
	public void gotShareList(boolean success, List<ShareObject> shareList) {

	}

	@Override
	public void gotSharedToList(boolean success, List<ShareObject> shareList) {

	}

	@Override
	public void removedShare(boolean success, ShareObject share) {

	}

	@Override
	public void gotMembersList(boolean success, List<ShareMemberObject> members) {

	}

}
