/*
 * Base activity that lazily owns a WebServiceClient with itself as listener. It gives the
 * WebServiceClientListener callbacks empty bodies, so subclasses override only those they need.
 * triggerLogout is the one callback with behavior: it shows a session-expired toast unless the
 * logout came from a flow change, then logs out through WebSession. It also records the pause time
 * in GridApplication, asks for the passcode on resume when the gap exceeds PASSCODE_TIMEOUT, and
 * clears the client in onStop.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.norraria.GridApplication;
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

public class BaseAPIActivity extends JDIFragmentActivity implements WebServiceClientListener {

	/**
	 * Created on the first getApiClient call, not in onCreate, so code should go through the
	 * getter to ensure the listener is set.
	 */
	private WebServiceClient apiClient;
	
	public WebServiceClient getApiClient() {
		if(apiClient == null){
			 apiClient = new WebServiceClient(WebSession.getInstance());
			 // With the listener set here, results from this client arrive at this activity's
			 // callback methods.
			 apiClient.setListener(this);
		}			
		return apiClient;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		GridApplication app = ((GridApplication)getApplication());
		// The stamp lives on the application object, so the next activity's onResume compares
		// against it even when a different screen was paused.
		app.setTimeOfLastPause(System.currentTimeMillis());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GridApplication app = ((GridApplication)getApplication());
		ALog.out("timediff " + (System.currentTimeMillis() - app.getTimeOfLastPause()));
		// The comparison is strict. A gap of exactly PASSCODE_TIMEOUT shows no passcode, while one
		// millisecond more does.
		if(System.currentTimeMillis() - app.getTimeOfLastPause() > GridApplication.PASSCODE_TIMEOUT) {
			app.presentPassCode(this);
		}
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Going through getApiClient here creates a client if none existed before clearing it.
		getApiClient().clear();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public void finish() {		
		super.finish();
	}
	
	/**
	 * Overrides Activity.startActivity without the annotation and only delegates.
	 */
	public void startActivity(Intent intent) {				
		super.startActivity(intent);
	}	
	
	@Override 
	public void startActivityForResult(Intent intent, int requestCode) {			
		super.startActivityForResult(intent, requestCode);
	}
	
	
	/**
	 * Empty defaults like this leave failure handling to subclasses that override them.
	 */
	@Override
	public void loginFailed() {
	
	}

	@Override
	public void authFailed() {
	
	}

	@Override
	public void getDevicesFailed() {
	
	}

	@Override
	public void gotDevicesList(List<DeviceObject> devices) {
		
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
	public void receivedDownloadProgressForFile(String filePath, float pct) {
		
	}

	@Override
	public void downloadedFile(RemoteResource file) {
		
		
	}

	@Override
	public void failedToDownloadFile(RemoteResource file) {
		
	}

	@Override
	public void triggerLogout(boolean dueToFlowChange) {
	
		// A logout caused by a flow change is silent. Any other logout tells the user the session
		// expired before logging out.
		if(!dueToFlowChange) {
			Toast.makeText(this, R.string.session_has_expired, Toast.LENGTH_LONG).show();
		}	
		WebSession.getInstance().logout(this, dueToFlowChange);	
	}
	
	@Override
	public void uploadStarted(Upload upload) {
		
		
	}

	@Override
	public void uploadProgressed(Upload upload, float pctComplete) {
		
	}

	@Override
	public void uploadComplete(Upload upload) {
		
		
	}

	@Override
	public void uploadFailed(Upload upload, boolean storageLimitReached) {
		
		
	}
	
	@Override
	public void deletedResource (ResourceObject resource) {
		
	}
	
	@Override
	public void failedToDeleteResource (ResourceObject resource) {
		
	}
	
	public void uploadCancelled(Upload upload) {
		
	}
	
	@Override
	public void failedToGetDeviceUsage(DeviceObject device) {
			
	}
	
	@Override
	public void gotLastBackupInfo(BackupObject info) {
			
	}
	
	@Override
	public void failedToGetBackupInfo() {
			
	}

	
	@Override
	public void failedToGetEventList(DeviceObject device) {
		
	}
	
	@Override
	public void failedToGetRootResource() {
		
	}
	
	@Override
	public void gotAWSCredentials(AWSCredentialsObject cred) {
		
		
	}

	@Override
	public void failedToGetAWSCredentials() {
		
	}
	
	@Override
	public void gotUsage(DeviceObject device, UsageFlowResponse response) {
			
	}
	
	@Override
	public void authWasSuccessful(String token, String userID, String deviceID, String email) {
		
		
	}

	@Override
	public void gotAccountLicence(LicenceFlowResponse licenceInfo) {
			
	}

	@Override
	public void failedToGetAccountLicence() {
		
	}
	
	@Override
	public void gotDeviceLicence(DeviceObject device, DeviceLicenceFlowResponse licenceInfo) {
			
	}
		
	@Override
	public void failedToGetDeviceLicence(DeviceObject device) {
	
	}
	
	@Override
	public void gotDeviceInfo(DeviceObject device, DeviceInfoFlowResponse deviceInfo) {
		
	}
	
	@Override
	public void failedToGetDeviceInfo(DeviceObject device) {
		
	}
	
	@Override
	public void gotEventList(DeviceObject device, List<ResourceObject> resource) {
		
	}

	@Override
	public void signupWasSuccessful(String email, String password) {
		
		
	}

	@Override
	public void signupFailed() {
		
	}
	
	@Override
	public void folderCreated(String folderID, String parentResourceID) {
		
		
	}
	
	@Override
	public void failedToDownloadThumbnail(RemoteResource file) {
		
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
	
	public void gotVersion(String version, String updateUrl) {
		
	}
	
	public void initiatedBackup(boolean success, String backupId) {
		
	}
	
	public void completedBackup(boolean success) {
	
	}
	
	public void gotBackupHistory(boolean success, List<BackupObject> history) {
		
	}

	@Override
	public void gotShareList(boolean success, List<ShareObject> objects) {
		
	}
	
	@Override
	public void gotSharedToList(boolean success, List<ShareObject> object) {
		
	}
	
	@Override
	public void updatedShare(boolean success, ShareObject object) {
		
	}
	
	@Override
	public void removedMember(boolean success, String email) {
		
	}
	
	@Override
	public void removedShare(boolean success, ShareObject object) {
	
	}
	
	@Override
	public void gotMembersList(boolean success, List<ShareMemberObject> object) {
		
	}
	
	@Override
	public void updatedName(boolean success) {
		
		}
	
	@Override
	public void gotDownloadLink(ResourceObject resource, String url){
		
	}
}
