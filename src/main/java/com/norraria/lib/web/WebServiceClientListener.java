/*
 * Callback interface through which the web service client reports the result of each request to
 * its caller. Most operations have a pair of methods, one for success carrying the parsed data and
 * one for failure carrying the object the request was about. Share, backup-history and name-update
 * calls instead report through a single method with a boolean success flag. Upload lifecycle
 * events run from started through progress to complete, failed or cancelled. An implementation has
 * to provide every method, even for requests it never makes.
 */
package com.norraria.lib.web;

import com.norraria.lib.model.AWSCredentialsObject;
import com.norraria.lib.model.BackupObject;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.Upload;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.BackupHistoryResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceInfoFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceLicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.LicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.UsageFlowResponse;

import java.util.List;

public interface WebServiceClientListener {
	public void loginFailed();
	public void signupFailed();
	public void authFailed();
	public void validateUserFailed();
	/**
	 * Carries the validated credentials and partner ID back to the caller.
	 */
	public void validatedUser(String username, String password, String partnerID);
	public void getDevicesFailed();
	/**
	 * Success flag and backup ID arrive together; completedBackup reports only the outcome.
	 */
	public void initiatedBackup(boolean success, String backupId);
    public void completedBackup(boolean success);
	public void gotLastBackupInfo(BackupObject object);
	public void failedToGetRootResource();
	public void failedToGetBackupInfo();
	/**
	 * Token expiry arrives as a String and is passed on unparsed.
	 */
	public void authWasSuccessful(String userId,
			String accessToken, String refreshToken,
			String expiresIn);
	public void signupWasSuccessful(String accessToken,
			String refreshToken);
    public void gotResourceList(List<ResourceObject> resources);
	/**
	 * Delivers the root resource together with the device it belongs to; gotRootResourceForSync
	 * carries only the resource.
	 */
	public void gotRootResource(String resource, DeviceObject deviceObject);

    public void gotRootResourceForSync(String resource);
	public void failedToGetResourceList(ResourceObject resourceObject);
	public void gotDevicesList(List<DeviceObject> deviceList);
	public void gotDownloadLink(ResourceObject resourceObject, String link);
	public void gotEventList(DeviceObject deviceObject, List<ResourceObject> evnets);
	public void failedToGetEventList(DeviceObject deviceObject);
	/**
	 * The retry flag is passed through from the client unchanged.
	 */
	public void triggerLogout(boolean retry);
	public void deletedResource(ResourceObject targetResource);
	public void failedToDeleteResource(ResourceObject targetResource);
	public void failedToDownloadFile(RemoteResource remoteResource);
	/**
	 * Progress is a float keyed by the resource ID string, not by the RemoteResource object.
	 */
	public void receivedDownloadProgressForFile(String id, float progress);
	public void downloadedFile(RemoteResource remoteResource);
	public void folderCreated(String id, String folderName);
	/**
	 * A new upload has started
	 */
	public void uploadStarted(Upload upload);
	/**
	 * An upload failed
	 */
	public void uploadFailed(Upload upload, boolean retry);
	/**
	 * An upload completed successfully
	 */
	public void uploadComplete(Upload upload);
	
	/**
	 * Upload Progress was made
	 */
	public void uploadProgressed(Upload upload, float progress);
	
	/**
	 * An upload was cancelled
	 */
	
	public void uploadCancelled(Upload upload);
    public void failedToGetAWSCredentials();
    public void gotAWSCredentials(AWSCredentialsObject awsCredentialsObject);
	public void updatedDevice(String deviceRID);
	public void updatedName(boolean success);

    public void gotShareList(boolean success, List<ShareObject> shareObjects);
    /**
     * Failure is reported with the resource so the listener knows which thumbnail is missing.
     */
    public void failedToDownloadThumbnail(RemoteResource resource);

    public void gotDeviceInfo(DeviceObject device, DeviceInfoFlowResponse response);
    public void failedToGetDeviceInfo(DeviceObject device);

    public void gotDeviceLicence(DeviceObject device, DeviceLicenceFlowResponse response);
    public void failedToGetDeviceLicence(DeviceObject device);

    public void gotAccountLicence(LicenceFlowResponse response);
    public void failedToGetAccountLicence();

    public void gotUsage(DeviceObject deviceObject, UsageFlowResponse usageFlowResponse);
    public void failedToGetDeviceUsage(DeviceObject device);

    /**
     * The history list holds the same model BackupObject type that gotLastBackupInfo receives.
     */
    public void gotBackupHistory(boolean success, List<BackupObject> history);

    /**
     * The final modifier on releaseNotes has no effect on implementers, who may declare the
     * parameter either way.
     */
    public void gotVersion(String version, final String releaseNotes);

    /**
     * Carries no data; the reseller details are fetched separately, such as from SkinManager once
     * populateFromSkin has stored them.
     */
    public void gotResellerInfo();

    public void getResellerInfoFailed();
    
    public void gotSharedToList(boolean success, List<ShareObject> sharedToObjects);

    public void gotMembersList(boolean success, List<ShareMemberObject> shareMembers);

    /**
     * Reports the outcome together with the email of the member concerned.
     */
    public void removedMember(boolean success,String memberEmail);

    public void updatedShare(boolean success, ShareObject updateObject);

    public void removedShare(boolean success, ShareObject removeObject);
}
