/*
 * Gives every WebServiceClientListener callback an empty body, so a subclass overrides only the
 * results it cares about and the rest are silently ignored. Because the class is not abstract, it
 * must supply a body for each method the interface declares. An instance used directly drops every
 * web-service result.
 */
package com.norraria.lib.fragment;

import com.norraria.lib.model.AWSCredentialsObject;
import com.norraria.lib.model.BackupObject;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.Upload;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.BackupHistoryResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceInfoFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceLicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.LicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.UsageFlowResponse;

import java.util.List;

public class AbstractThumbnailManager implements WebServiceClientListener {

	/**
	 * The account callbacks come as success and failure pairs, like most of the callbacks below; a
	 * subclass that overrides only the success half gets no signal when a request fails.
	 */
	public void signupWasSuccessful(String username, String password) {}

	public void authWasSuccessful(String token, String userID, String deviceID, String email) {}

	public void loginFailed() {}

	public void signupFailed() {}

	public void authFailed() {}

	public void gotDevicesList(List<DeviceObject> devices) {}

	public void getDevicesFailed() {}

	public void failedToGetEventList(DeviceObject device) {}

	public void gotEventList(DeviceObject device, List<ResourceObject> eventList) {}

	public void gotRootResource(String id, DeviceObject device) {}
	
	public void gotRootResourceForSync(String id) {}

	public void failedToGetRootResource() {}

	/**
	 * A thumbnail failure arrives here, and a subclass that leaves this empty will simply show
	 * nothing for that resource.
	 */
	public void failedToDownloadThumbnail(RemoteResource resource) {}

	/**
	 * The flag carries whether the logout was caused by a flow change; the empty body ignores both
	 * cases.
	 */
	public void triggerLogout(boolean dueToFlowChange) {}

	/**
	 * Upload progress arrives as a float percentage per Upload. Start, progress, completion,
	 * failure and cancellation each have their own callback, so an override of one does not see
	 * the others.
	 */
	public void uploadStarted(Upload upload) {}
	public void uploadProgressed(Upload upload, float progressPercentage) {}
	public void folderCreated(String resourceID, String parentResource) {}
	/**
	 * The storageLimitReached flag is the only way a listener can tell a quota failure from
	 * another upload failure.
	 */
	public void uploadFailed(Upload upload, boolean storageLimitReached) {}
	
	public void deletedResource(ResourceObject res) {}
	@Override
  public void failedToDeleteResource(ResourceObject res) {}
	
	/**
	 * The device-scoped callbacks receive the DeviceObject the request was made for, which lets
	 * one listener serve several devices.
	 */
	public void gotUsage(DeviceObject deviceID, UsageFlowResponse usageResponse) {}
	@Override
  public void failedToGetDeviceUsage(DeviceObject deviceID) {}
	
	public void gotLastBackupInfo(BackupObject backup) {}
	public void failedToGetBackupInfo() {}
	public void gotAWSCredentials(AWSCredentialsObject creds) {}
	public void failedToGetAWSCredentials() {}
	
	/**
	 * The download callbacks are keyed by RemoteResource, or by ResourceObject for the link;
	 * progress is keyed by file path, so a listener matching progress to a download needs the
	 * path.
	 */
	public void downloadedFile(RemoteResource resource) {}
	public void gotDownloadLink(ResourceObject resource, String downloadUrl) {}
	public void failedToDownloadFile(RemoteResource resource) {}
	public void uploadComplete(Upload u) {}
	public void uploadCancelled(Upload upload) {}
	public void gotResellerInfo() {}
	public void getResellerInfoFailed() {}
	public void gotAccountLicence(LicenceFlowResponse license) {}
	public void failedToGetAccountLicence() {}
	public void gotDeviceLicence(DeviceObject deviceID, DeviceLicenceFlowResponse license) {}
	public void failedToGetDeviceLicence(DeviceObject deviceID) {}
	public void gotDeviceInfo(DeviceObject deviceID, DeviceInfoFlowResponse deviceInfo) {}
	public void failedToGetDeviceInfo(DeviceObject deviceID) {}
	public void validatedUser(String username, String password, String partnerId) {}
	public void validateUserFailed() {}
	public void updatedDevice(String devicePushID) {}
	public void updatedName(boolean success) {}
	public void receivedDownloadProgressForFile(String filePath, float progressPercentage) {}
	public void gotVersion(String version, String updateUrl) {}
	
	/**
	 * Unlike the earlier pairs, the backup and share callbacks report success through a boolean
	 * argument rather than a separate failure method.
	 */
	@Override
  public void initiatedBackup(boolean success, String backupId) {}
	@Override
  public void completedBackup(boolean success) {}
	@Override
	public void gotBackupHistory(boolean success, List<BackupObject> backups) {}
	
	
	/**
	 * The list arguments arrive together with the success flag, so an override should check the
	 * flag before using the list.
	 */
	@Override
	public void gotShareList(boolean success, List<ShareObject> shares) {}
	@Override
	public void gotSharedToList(boolean success, List<ShareObject> shares) {}
	@Override
	public void updatedShare(boolean success, ShareObject share) {}
	@Override
	public void removedMember(boolean success, String email) {}
	@Override
	public void removedShare(boolean success, ShareObject share) {}
	@Override
	public void gotMembersList(boolean success, List<ShareMemberObject> members) {}

	/**
	 * Like every other method here, this empty body does nothing with the list it receives.
	 */
	@Override
	public void gotResourceList(List<ResourceObject> resources) {
		
	}

	@Override
	public void failedToGetResourceList(ResourceObject folder) {
		
	}
	
	
}
