/*
 * Provides a concrete, do-nothing implementation of every WebServiceClientListener callback plus a
 * lazily created web client, as the base for upload managers. getApiClient builds the client on
 * first use from the session singleton and registers this object as its listener, so the client's
 * results arrive at these methods. A subclass such as the backup transfer manager overrides the
 * upload callbacks and inherits the empty bodies for the rest. Besides the account, device,
 * resource and upload callbacks, it also covers device update, user validation, reseller, version,
 * backup start and completion, download link and share edit events.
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
 * Not abstract, so it can be created as a listener that ignores every event; each method here does
 * nothing until overridden.
 */
public class AbsTransferManager implements WebServiceClientListener {

    // ------------------------------------------------------------------------
    // Properties
    // ------------------------------------------------------------------------
    private WebServiceClient apiClient;

    // ------------------------------------------------------------------------
    // Getters
    // ------------------------------------------------------------------------
    public WebServiceClient getApiClient() {
        // Built once, on the first call; the field is null before that, so subclasses should call
        // this getter rather than read the field.
        if (this.apiClient == null) {
            this.apiClient = new WebServiceClient(WebSession.getInstance());
            // This registration is what routes the client's results into these callbacks and into
            // any subclass overrides of them.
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
     * Auth and signup failures are ignored here; no state changes.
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
     * Download completion and progress are dropped at this level.
     */
    @Override
    public void downloadedFile(RemoteResource resource) {

    }

    @Override
    public void failedToDownloadFile(RemoteResource resource) {

    }

    @Override
    public void receivedDownloadProgressForFile(String filePath,
                                                float progress) {

    }

    @Override
    public void triggerLogout(boolean dueToFlowChange) {

    }

    /**
     * The upload lifecycle callbacks leave the Upload untouched, so a subclass that runs a queue
     * must override them or nothing here will change an upload's status.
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
     * Successful authentication is ignored; the token and IDs are not saved by this class.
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

    @Override
    public void gotBackupHistory(boolean success,
                                 List<BackupObject> backupHistory) {

    }

    @Override
    public void failedToDownloadThumbnail(RemoteResource resource) {

    }

    /**
     * Device update, user validation and reseller callbacks are ignored here; a subclass has to
     * override them to act on the result.
     */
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

    /**
     * The version and update link are discarded unless a subclass overrides this.
     */
    @Override
    public void gotVersion(String version, String updateUrl) {

    }

    /**
     * Backup start and completion report the outcome through a success flag; the backup ID passed
     * on start is not kept by this class.
     */
    @Override
    public void initiatedBackup(boolean success, String backupID) {

    }

    @Override
    public void completedBackup(boolean success) {

    }

    @Override
    public void gotDownloadLink(ResourceObject resource, String link) {

    }

    /**
     * Share list, share edit and member callbacks all carry a success flag rather than a separate
     * failure method, so an override should branch on it.
     */
    @Override
    public void gotShareList(boolean success, List<ShareObject> shareList) {

    }

    @Override
    public void gotSharedToList(boolean success, List<ShareObject> shareList) {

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
    public void gotMembersList(boolean success, List<ShareMemberObject> members) {

    }

    @Override
    public void updatedName(boolean success) {

    }

}
