/*
 * Acts as an Android Service that refuses binding and serves as the listener for a web service
 * client. getClient builds one client on the shared WebSession the first time it is called and
 * registers this service to receive its callbacks. Requests go out through that client, and
 * results come back through the handler methods below. Every handler here has an empty body, so
 * results are dropped unless a subclass overrides the handlers it needs.
 */
package com.norraria.lib.service.proxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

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

public class BaseAPIService extends Service implements WebServiceClientListener {

    /**
     * Stays null until the first getClient call. After that, the same client is returned for the
     * life of the service.
     */
    private WebServiceClient mClient;

    /**
     * Returning null tells Android this service cannot be bound, so it can only be started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Lazily creates the web service client and registers this service as its listener.
     *
     * @return WebServiceClient - returns the object instance of the client
     */
    public WebServiceClient getClient() {
        // The listener is registered only here, at creation. Each response from this one client is
        // therefore delivered to this service and to no other listener set through this method.
        if (mClient == null) {
            mClient = new WebServiceClient(WebSession.getInstance());
            mClient.setListener(this);
        }
        return mClient;
    }

    /**
     * Auth result with the session token and the user, device and email it belongs to; ignored
     * here.
     */
    @Override
    public void authWasSuccessful(String token, String userID, String deviceID, String email) {

    }

    @Override
    public void authFailed() {

    }

    @Override
    public void gotDevicesList(List<DeviceObject> backupList) {

    }

    @Override
    public void getDevicesFailed() {

    }

    @Override
    public void gotResourceList(List<ResourceObject> resourceList) {

    }

    @Override
    public void failedToGetResourceList(ResourceObject parent) {

    }

    @Override
    public void failedToGetEventList(DeviceObject deviceObject) {

    }

    @Override
    public void gotEventList(DeviceObject device, List<ResourceObject> resourceList) {

    }

    @Override
    public void gotRootResource(String rootResourceId, DeviceObject backup) {

    }

    @Override
    public void gotRootResourceForSync(String rootResourceId) {

    }

    @Override
    public void failedToGetRootResource() {

    }

    @Override
    public void downloadedFile(RemoteResource resource) {

    }

    @Override
    public void gotDownloadLink(ResourceObject item, String url) {

    }

    @Override
    public void failedToDownloadFile(RemoteResource resource) {

    }

    @Override
    public void failedToDownloadThumbnail(RemoteResource resource) {

    }

    @Override
    public void receivedDownloadProgressForFile(String onPath, float progress) {

    }

    @Override
    public void loginFailed() {

    }

    /**
     * The flag says whether logout was caused by a flow change, which lets an override react
     * differently in that case.
     */
    @Override
    public void triggerLogout(boolean dueToFlowChange) {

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
    public void folderCreated(String resourceID, String parentResource) {

    }

    /**
     * The flag separates a failure caused by the storage limit from other upload failures.
     */
    @Override
    public void uploadFailed(Upload upload, boolean storageLimitReached) {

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
    public void failedToGetDeviceUsage(DeviceObject deviceObject) {

    }

    @Override
    public void gotLastBackupInfo(BackupObject lastCompletedBackup) {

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
    public void gotUsage(DeviceObject deviceObject, UsageFlowResponse info) {

    }

    @Override
    public void signupWasSuccessful(String username, String password) {

    }

    @Override
    public void signupFailed() {

    }

    public void validatedUser(String username, String password, String partnerID) {

    }

    public void validateUserFailed() {

    }

    public void gotResellerInfo() {

    }

    public void getResellerInfoFailed() {

    }

    public void gotAccountLicence(LicenceFlowResponse info) {

    }

    public void failedToGetAccountLicence() {

    }

    public void gotDeviceLicence(DeviceObject object, DeviceLicenceFlowResponse info) {

    }

    public void failedToGetDeviceLicence(DeviceObject object) {

    }


    public void gotDeviceInfo(DeviceObject object, DeviceInfoFlowResponse info) {

    }

    public void failedToGetDeviceInfo(DeviceObject object) {

    }


    public void updatedDevice(String devicePushID) {

    }

    @Override
    public void updatedName(boolean success) {

    }

    @Override
    public void gotVersion(String version, String url) {

    }

    /**
     * Reports whether starting a backup succeeded, and its backupId.
     */
    public void initiatedBackup(boolean success, String backupId) {

    }

    public void completedBackup(boolean success) {

    }

    /**
     * Like the share and member handlers below, this receives a success flag alongside the result,
     * so an override should check the flag before trusting the list.
     */
    public void gotBackupHistory(boolean success, List<BackupObject> changeList) {

    }

    public void gotShareList(boolean success, List<ShareObject> shares) {

    }

    public void gotSharedToList(boolean success, List<ShareObject> shares) {

    }

    public void updatedShare(boolean success, ShareObject share) {

    }

    public void removedMember(boolean success, String email) {

    }

    public void removedShare(boolean success, ShareObject share) {

    }

    public void gotMembersList(boolean success, List<ShareMemberObject> members) {

    }
}
