/*
 * Builds and queues the app's web-service calls and runs uploads of file data to the Google
 * storage endpoint. Each public call method fills a request payload, wraps it in a RequestWrapper,
 * creates the matching flow request and hands it to addRequestToQueue. bumpQueue starts waiting
 * requests, but only those within the first MAX_CONCURRENT_CONNECTIONS queue positions, and
 * requestDidComplete removes finished ones and bumps again. An upload passes through createUpload
 * (signature and checksum), then the flow requests that have this client as their upload listener,
 * then uploadDataToGoogle on a worker thread. That thread reports back through gcsHandler
 * messages, and a success leads to completeGCSUpload.
 */
package com.norraria.lib.web;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.norraria.GridApplication;
import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.activity.JDIFragmentActivity;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.BusEvent;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.service.Upload;
import com.norraria.lib.web.flow.AWSCredsFlowRequest;
import com.norraria.lib.web.flow.AccountLicenceFlowRequest;
import com.norraria.lib.web.flow.AccountUsageFlowRequest;
import com.norraria.lib.web.flow.ApplicationVersionFlowRequest;
import com.norraria.lib.web.flow.AuthFlowRequest;
import com.norraria.lib.web.flow.BackupCompleteRequest;
import com.norraria.lib.web.flow.BackupHistoryRequest;
import com.norraria.lib.web.flow.BackupInitiateRequest;
import com.norraria.lib.web.flow.CreateFolderFlowRequest;
import com.norraria.lib.web.flow.CreateRootFlowRequest;
import com.norraria.lib.web.flow.DataCheckFlowRequest;
import com.norraria.lib.web.flow.DeviceInfoFlowRequest;
import com.norraria.lib.web.flow.DeviceLicenceFlowRequest;
import com.norraria.lib.web.flow.DevicePollFlowRequest;
import com.norraria.lib.web.flow.DeviceUpdateRequest;
import com.norraria.lib.web.flow.DeviceUsageFlowRequest;
import com.norraria.lib.web.flow.DevicesFlowRequest;
import com.norraria.lib.web.flow.DownloadFlowRequest;
import com.norraria.lib.web.flow.DownloadLinkFlowRequest;
import com.norraria.lib.web.flow.FileCreateFlowRequest;
import com.norraria.lib.web.flow.FileRemoveFlowRequest;
import com.norraria.lib.web.flow.GoogleUploadCompleteFlowRequest;
import com.norraria.lib.web.flow.LoginValidateFlowRequest;
import com.norraria.lib.web.flow.ResellerSkinFlowRequest;
import com.norraria.lib.web.flow.ResourceDataFlowRequest;
import com.norraria.lib.web.flow.ResourceListFlowRequest;
import com.norraria.lib.web.flow.SignupFlowRequest;
import com.norraria.lib.web.flow.StartUploadFlowRequest;
import com.norraria.lib.web.flow.ThumbnailLinkFlowRequest;
import com.norraria.lib.web.flow.UploadCompleteFlowRequest;
import com.norraria.lib.web.flow.sharing.ShareListRequest;
import com.norraria.lib.web.flow.sharing.ShareMemberRemoveRequest;
import com.norraria.lib.web.flow.sharing.ShareMembersIndexRequest;
import com.norraria.lib.web.flow.sharing.ShareRemoveRequest;
import com.norraria.lib.web.flow.sharing.ShareUpdateRequest;
import com.norraria.lib.web.flow.sharing.SharedToListRequest;
import com.norraria.lib.web.webmodel.ApplicationVersionPayload;
import com.norraria.lib.web.webmodel.AuthPayload;
import com.norraria.lib.web.webmodel.AuthRequestPayload;
import com.norraria.lib.web.webmodel.BackupCompletePayload;
import com.norraria.lib.web.webmodel.BackupHistoryPayload;
import com.norraria.lib.web.webmodel.BackupInitiatePayload;
import com.norraria.lib.web.webmodel.CreateFileRequestPayload;
import com.norraria.lib.web.webmodel.CreateFolderRequestPayload;
import com.norraria.lib.web.webmodel.DataCheckRequestPayload;
import com.norraria.lib.web.webmodel.DeleteFileRequestPayload;
import com.norraria.lib.web.webmodel.DeviceInfoRequestPayload;
import com.norraria.lib.web.webmodel.DevicePollPayload;
import com.norraria.lib.web.webmodel.DeviceUpdatePayload;
import com.norraria.lib.web.webmodel.DevicesRequestPayload;
import com.norraria.lib.web.webmodel.DownloadLinkRequestPayload;
import com.norraria.lib.web.webmodel.GoogleUploadCompleteRequestPayload;
import com.norraria.lib.web.webmodel.LoginValidateRequestPayload;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.ResellerSkinRequestPayload;
import com.norraria.lib.web.webmodel.ResourceDataRequestPayload;
import com.norraria.lib.web.webmodel.ResourceListRequestPayload;
import com.norraria.lib.web.webmodel.ShareMemberRemovePayload;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.ShareUpdateRequestPayload;
import com.norraria.lib.web.webmodel.SignupRequestPayload;
import com.norraria.lib.web.webmodel.StartUploadRequestPayload;
import com.norraria.lib.web.webmodel.ThumbnailLinkRequestPayload;
import com.norraria.lib.web.webmodel.UploadCompleteRequestPayload;
import com.norraria.lib.web.webmodel.responses.flow.ShareRemovePayload;
import com.norraria.util.ALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import rdiff.RDiff;

/**
 * Acts both as the request listener for every queued BaseHttpRequest and as the
 * UploadRequestListener for the upload-related flow requests. All results are forwarded to a
 * single WebServiceClientListener.
 */
public class WebServiceClient implements BaseHttpRequest.BaseHttpRequestListener, UploadRequestListener
{
	/**
	 * Cached result of isBlackberryAndroidRuntime; it is only meaningful once checkedBB is true.
	 */
	private static boolean blackberry = false;
	private static boolean checkedBB = false;
	/**
	 * The app key is sent in login and validate payloads and mixed into the signup hash. The
	 * secret is only used inside the md5 password hashes and is never sent as its own field.
	 */
	public static final String APP_KEY = "APP_KEY_PLACEHOLDER";
	private static final String APP_SECRET = "APP_SECRET_PLACEHOLDER";
	/**
	 * Caps how far into requestQueue bumpQueue will look for requests to start; see bumpQueue for
	 * how the position count works.
	 */
	private static final int MAX_CONCURRENT_CONNECTIONS = 8;

	/**
	 * Message.what codes posted by the upload worker thread to gcsHandler. Each code picks a
	 * branch in getGCSHandler's handleMessage.
	 */
	private static final int HANDLER_KEY_CANCELLED=3;
	private static final int HANDLER_KEY_PROGRESS=2;
	private static final int HANDLER_KEY_FAILURE=1;
	private static final int HANDLER_KEY_SUCCESS=0;
	private static final int HANDLER_KEY_RETRY=4;
	
	/**
	 * Holds requests in the order they were added. A request stays in the queue while it runs and
	 * is only removed in requestDidComplete.
	 */
	LinkedList<BaseHttpRequest> requestQueue;
	
	/**
	 * Receives every result. Several call sites use getListener() without a null check, so upload
	 * and handler paths expect a listener to be set before they run.
	 */
	private WebServiceClientListener listener = null; 
	private WebSession session;
	/**
	 * Source of request IDs. Each queued request gets the current value, and the counter then goes
	 * up by one, so the IDs are 0, 1, 2, … in queue order.
	 */
	private int requestCounter = 0;
	/**
	 * Created lazily by getGCSHandler and then reused for every upload this client runs.
	 */
	private Handler gcsHandler;
	
	/**
	 * Three-state flag used by updateOrCreateShare for password protection. Keep tells the share
	 * request to leave the current setting unchanged.
	 */
	public enum WebSetting {
		Off,
		On,
		Keep
	}
	
	/**
	 * The queue starts empty. The handler and listener are set later, through getGCSHandler and
	 * setListener.
	 */
	public WebServiceClient(WebSession inSession){
		session = inSession;
		requestQueue = new LinkedList<BaseHttpRequest>();
	}

	/**
	 * Uses the no-argument Handler constructor, so the handler is bound to the Looper of whichever
	 * thread first calls this method. uploadDataToGoogle calls it before starting its worker
	 * thread for that reason: messages then run on the caller's looper thread, not on the worker
	 * thread.
	 */
	private Handler getGCSHandler(){
		if(gcsHandler==null){			
			gcsHandler = new Handler(){
	            public void handleMessage(Message inputMessage) {
	                // Every message carries its Upload in obj. A message with a null obj is
	                // ignored.
	                Upload u = (Upload) inputMessage.obj;
	                if(u!=null){
		                if(inputMessage.what == HANDLER_KEY_SUCCESS){
		                	completeGCSUpload(u);
		                }else if(inputMessage.what == HANDLER_KEY_FAILURE){
		                	getListener().uploadFailed(u, false);
		                }else if(inputMessage.what == HANDLER_KEY_PROGRESS){
		                	getListener().uploadProgressed(u, u.getProgress());
		                }else if(inputMessage.what == HANDLER_KEY_CANCELLED){
		                	getListener().uploadCancelled(u);
		                }else if(inputMessage.what == HANDLER_KEY_RETRY){
		                	// A retry asks the server for a fresh resumable upload URL instead of
		                	// reusing the one that returned an error.
		                	getResumableUploadURL(u);
		                }
	                }
	            }
			};
		}
		return gcsHandler;
	}
	
	public WebServiceClientListener getListener() {
		return listener;
	}

	public void setListener(WebServiceClientListener inListener) {
		this.listener = inListener;
	}
	
	public WebSession getWebSession() {
		return session;
	}
	
    /**
     * The message is stored only in errorMessage and is not passed to the Exception constructor,
     * so toString carries the text while getMessage does not.
     */
    public class RequestNotValidException extends Exception 
    {
		private static final long serialVersionUID = 1L;
		private String errorMessage = "Unspecified error";
        
        public RequestNotValidException(String msg) {
            errorMessage = msg;
        }
        
        public String toString() {
            return errorMessage;
        }
    }

//Listeners/Generic handlers -------------------------------------------------------------------
	
	public void displayRequestError(String message, boolean force, JDIFragmentActivity context){
		ALog.out();
		// A null message shows the generic error instead. A non-null message is shown only if the
		// session's frequency check allows it or force is true, and showing it updates that
		// frequency record.
		if(message == null){
			//something vague happened 
			displayGenericRequestError(context);
		}else{
			if(getWebSession().shouldShowErrorMessage() || force){
				WebSession.getInstance().requestAlertDialog(WebSession.getSessionContext().getString(R.string.error), message);
				
				getWebSession().updateErrorMessageFrequency();
			}
		}
	}
	
	/**
	 * Unlike the other display methods, this one is not gated by shouldShowErrorMessage; it always
	 * asks for the OutOfSpace account dialog.
	 */
	public void displayOutOfSpaceError(){
		ALog.out();
		//display the dialog with options for upgrade/view account/etc.
		WebSession.getInstance().requestAccountDialog(BusEvent.BusEventType.OutOfSpace, null);
	}
	
	public void displayNetworkError(){
		ALog.out();
		//check to see if we should show the error message (they may be doing a batch backup)
		if(getWebSession().shouldShowErrorMessage()){
			// Shows a short toast rather than a dialog, and updates the frequency record only when
			// the toast was actually shown.
			Toast.makeText(WebSession.getSessionContext(), R.string.network_unavailable_please_try_again_later, Toast.LENGTH_SHORT).show();
			getWebSession().updateErrorMessageFrequency(); 
		}
		
		//we don't do anything other than alert the user
	}

	public void displayGenericRequestError(JDIFragmentActivity context){
		ALog.out();
		//check to see if we should show the error message (they may be doing a batch backup)
		if(getWebSession().shouldShowErrorMessage()){
			// Shown only when the session's frequency check allows it. The context parameter is
			// not used; the text comes from the session context.
			WebSession.getInstance().requestAlertDialog(WebSession.getSessionContext().getString(R.string.error), WebSession.getSessionContext().getString(R.string.there_was_an_error_with_the_request_please_try_again_));
			
			getWebSession().updateErrorMessageFrequency();
		}
	}
	
	/**
	 * Calls cancel on each queued request. clear itself removes nothing from requestQueue.
	 */
	public void clear(){
		for (BaseHttpRequest request : requestQueue) {
			request.cancel();
		}
	}//end clear

//Web call functions		
	/**
	 * Authenticates the user with the given credentials
	 * 
	 * @param inUsername
	 * @param inPassword
	 */
	public void loginWithCreds(String inUsername, String inPassword){
		ALog.out();
		
		ALog.out();
		// The stored secret is cleared first and then replaced by a newly generated session ID.
		// That same ID is also sent inside the auth payload, so the persisted value and the value
		// sent to the server match.
		WebSession.getInstance().persistSecret(null);
		String sessionId = SessionIdentifierGenerator.nextSessionId();
		WebSession.getInstance().persistSecret(sessionId);
		// The password field is md5(APP_SECRET + username + md5(password)). The same formula is
		// used in getPartnerID.
		AuthRequestPayload reqPayload = new AuthRequestPayload(inUsername, Utils.md5(APP_SECRET + inUsername + Utils.md5(inPassword)), APP_KEY, sessionId);
		reqPayload.setPartner_id(WebSession.getPartnerID());
		String deviceName = Build.MODEL;
		
		//truncate long model names
		if(deviceName.length() > 34){
			// Model names longer than 34 characters are cut to their first 33. A 40-character
			// model becomes 33 characters, and a 34-character model is kept whole.
			deviceName = deviceName.substring(0, 33);
		}
		
		// The device type sent is "blackberry" when isBlackberryAndroidRuntime reports the QNX
		// runtime, and "android" otherwise.
		if(isBlackberryAndroidRuntime()){
			reqPayload.setNewDevice(reqPayload.new DevicePayload(deviceName, "blackberry", WebSession.getUDID(), "blanketyblank", WebSession.getInstance().getVersion()));
		}else{
			reqPayload.setNewDevice(reqPayload.new DevicePayload(deviceName, "android", WebSession.getUDID(), "blanketyblank", WebSession.getInstance().getVersion()));
		}
		
		RequestWrapper payload = new RequestWrapper();
		payload.setPayload(reqPayload);
		// Login uses an AuthPayload with empty strings and type 0. signupWithCreds uses type 1
		// instead.
		AuthPayload auth = new AuthPayload("", "", 0);
		payload.setAuth(auth);
		AuthFlowRequest request = new AuthFlowRequest(this.getWebSession(), this, false, payload, inUsername);
		this.addRequestToQueue(request);
	}//end loginWithCreds    
	
	/**
	 * The os.name check runs only once. After that the cached static answer is returned; a null or
	 * non-"qnx" value counts as not BlackBerry.
	 */
	public static boolean isBlackberryAndroidRuntime(){
		if(!checkedBB){
			String osName = System.getProperty("os.name");
			if(osName == null || !osName.equals("qnx")) {
			    blackberry = false;
			} else {
				blackberry = true;
			}
			checkedBB = true;
		}
		
		return blackberry;
	}//end isBlackberryAndroidRuntime
	
	//checks whether the device manufacturer is Amazon
	public static boolean isKindleDevice(){
		// The null test is on Build.MODEL, but the result is decided by a case-insensitive
		// comparison of Build.MANUFACTURER with "Amazon".
		if (Build.MODEL != null) {
			return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
		} else {
			return false;
		}
	}//end isKindleDevice
	
	/**
	 * Signs the user up with the given credentials
	 * 
	 * @param inUsername
	 * @param inPassword
	 * @param inFullname
	 */
	public void signupWithCreds(String inUsername, String inPassword, String inFullname){
		// Before hashing, the fields are joined as key-1:fullname#username=password. For full name
		// "Ann", user "a@b" and password "pw" the middle reads "-1:Ann#a@b=pw". The plain password
		// is also passed to the payload separately.
		String hashed = String.format("%s-%s:%s#%s=%s", APP_KEY, 1, inFullname, inUsername, inPassword);
		SignupRequestPayload reqPayload = new SignupRequestPayload(inUsername, Utils.md5(hashed), WebSession.getPartnerID(), inPassword, inFullname); 		
		RequestWrapper payload = new RequestWrapper();
		payload.setPayload(reqPayload);
		//set this type as 'signup' for the auth (this will be different than the normal login request)
		AuthPayload auth = new AuthPayload("", "", 1);
		payload.setAuth(auth);
		SignupFlowRequest request = new SignupFlowRequest(this.getWebSession(), this, false, payload, inUsername, inPassword, inFullname);	
		this.addRequestToQueue(request);
	}//end signupWithCreds    
	
	/**
	 * Gets the usage information either for the entire account or for the particular device given
	 * 
	 * @param inDevice the device to get usage for (this will get usage for the entire account if it's null)
	 */
	public void getDeviceUsage(DeviceObject inDevice){
		// A null device selects the account-wide usage request, which is sent with an empty
		// wrapper. Otherwise the device's computer ID goes into the payload, and the device object
		// travels with the request.
		if(inDevice == null){
			RequestWrapper payload = new RequestWrapper();
			AccountUsageFlowRequest request = new AccountUsageFlowRequest(this.getWebSession(), this, false, payload);
			this.addRequestToQueue(request);
		}else{
			DeviceInfoRequestPayload reqPayload = new DeviceInfoRequestPayload(); 
			reqPayload.setDevice_id(inDevice.getComputerID());
			RequestWrapper payload = new RequestWrapper();
			payload.setPayload(reqPayload);
			
			DeviceUsageFlowRequest request = new DeviceUsageFlowRequest(this.getWebSession(), this, false, payload, inDevice);
			this.addRequestToQueue(request);
		}
	}//end getDeviceUsage
	
	/**
	 * Requests the device info (hostname and other information) for the given device
	 * @param inDevice
	 */
	public void getDeviceInfo(DeviceObject inDevice){
		// inDevice must not be null. This builds the same payload as getRecentEvents; the only
		// difference is the final false flag on the flow request.
		DeviceInfoRequestPayload reqPayload = new DeviceInfoRequestPayload();
		reqPayload.setDevice_id(inDevice.getComputerID());
		RequestWrapper payload = new RequestWrapper();
		payload.setPayload(reqPayload);
		
		DeviceInfoFlowRequest request = new DeviceInfoFlowRequest(this.getWebSession(), this, false, payload, inDevice, false);
		this.addRequestToQueue(request);
	}//end getDeviceInfo

	/**
	 * Identical to getDeviceInfo except that the DeviceInfoFlowRequest is given true as its last
	 * argument.
	 */
	public void getRecentEvents(DeviceObject inDevice){
		DeviceInfoRequestPayload reqPayload = new DeviceInfoRequestPayload();
		reqPayload.setDevice_id(inDevice.getComputerID());
		RequestWrapper payload = new RequestWrapper();
		payload.setPayload(reqPayload);
		
		DeviceInfoFlowRequest request = new DeviceInfoFlowRequest(this.getWebSession(), this, false, payload, inDevice, true);
		this.addRequestToQueue(request);
	}//end getRecentEvents

	/**
	 * Sends one path that contains exactly one folder. withParent must not be null, because it is
	 * dereferenced for the dataset, the log line and the resource ID.
	 */
	public void createFolder(ResourceObject withParent, String newFolderName){
		CreateFolderRequestPayload reqPayload = new CreateFolderRequestPayload();
		List<CreateFolderRequestPayload.Path> paths = new ArrayList<CreateFolderRequestPayload.Path>();
		CreateFolderRequestPayload.Path p = reqPayload.new Path();
		// The dataset is "sync" for parents inside the sync area and "backup" for everything else.
		// deleteResource uses the same split.
		if(withParent.isWithinSync()){
			reqPayload.setDataset("sync");
		}else{
			reqPayload.setDataset("backup");
		}
		
		ALog.out(withParent.toString());
		String rootPath = ResourceObject.getDerivedPath(withParent);
		ALog.out(rootPath);
		
		// When the parent has no derived path, an empty string is sent rather than a null path.
		if(rootPath != null){
			p.setPath(rootPath);
		}else{
			p.setPath("");			
		}
		
		List<CreateFolderRequestPayload.Folder> folders = new ArrayList<CreateFolderRequestPayload.Folder>();
		CreateFolderRequestPayload.Folder f = reqPayload.new Folder();
		f.setFolder_name(newFolderName);
		folders.add(f);
		p.setFolders(folders);
		paths.add(p);
		reqPayload.setPaths(paths);
		
		RequestWrapper payload = new RequestWrapper();
		payload.setPayload(reqPayload);
		CreateFolderFlowRequest request = new CreateFolderFlowRequest(this.getWebSession(), this, false, payload, withParent.getResourceID());
		this.addRequestToQueue(request);
	}//end createFolder
	
	/**
	 * Three separate exits, checked in order, stop an upload. An expired licence shows the
	 * ExpiredUpload dialog and cancels the upload, a cancellation before signing is reported at
	 * once, and a cancellation seen after hashing stops before any request is queued.
	 */
	public void createUpload(final Upload upload)
	{		
		ALog.out(upload.getLocalPath());
		
		// The listener is null-checked here, but the cancelled branch below calls getListener()
		// directly.
		if(getWebSession().isLicenceExpired()){
			getWebSession().requestAccountDialog(BusEvent.BusEventType.ExpiredUpload, null);
			if(listener!=null){
				listener.uploadCancelled(upload);
			}
		}else{
			RDiff rdiff1 = new RDiff();
			final File f = new File(upload.getLocalPath()); 
			// The file size is recorded before signing, so that createFile and completeUpload can
			// send it later.
			upload.setFileSize(f.length());
			
			if(upload.isCancelled()){
				getListener().uploadCancelled(upload);
			}else{
				// The rdiff signature is computed first, and the MD5 checksum is only computed
				// inside gotSignature. The DataCheck request is therefore queued only when both
				// values exist.
				rdiff1.getSignatureForFile(f, new RDiff.SignatureListener(){
					public void gotSignature(String inSignature){
						try {
							// A fresh File is opened inside the callback, from the upload's local
							// path, to compute the checksum.
							File f = new File(upload.getLocalPath());
							FileInputStream fis = new FileInputStream(f);
							
							String checksum = Utils.MD5fromInputStream(fis);
							
							
							// Cancellation is checked a second time because signing and hashing
							// can take time. A cancelled upload does not set its checksum or queue
							// anything.
							if(upload.isCancelled()){
								getListener().uploadCancelled(upload);
							}else{
								ALog.out("starting upload "+upload.getLocalPath()+" md5:"+checksum+"  hash:"+inSignature);
								upload.setChecksum(checksum);
								upload.setSigHash(inSignature);
								DataCheckRequestPayload reqPayload = new DataCheckRequestPayload(upload.getDataKey()); 
								RequestWrapper payload = new RequestWrapper();
								payload.setPayload(reqPayload);
								DataCheckFlowRequest request = new DataCheckFlowRequest(WebServiceClient.this.getWebSession(), WebServiceClient.this, false, payload, upload);
								request.setUploadListener(WebServiceClient.this);
								WebServiceClient.this.addRequestToQueue(request);
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							
							// If the file is missing when the checksum is computed, the upload is
							// reported as failed with false as the second argument.
							if(getListener()!=null){
								getListener().uploadFailed(upload, false);
							}
						}
					}//end gotSignature
			
					// If signing fails, the upload is reported as failed in the same way, with
					// false, when a listener is set.
					public void signatureError(){
						if(getListener()!=null){
							getListener().uploadFailed(upload, false);
						}
					}
				});//end rdiffsignature
			}
		}
	}//end createUpload
	
	/**
	 * sends a request to delete the file resource refered to by the passed-in object
	 * 
	 * @param inResource	Resource that is to be deleted
	 */
	public void deleteResource(ResourceObject inResource)
	{
		// The folder flag is true only when the resource type is ResourceTypeFolder. All other
		// types are deleted as files.
		DeleteFileRequestPayload filePayload = new DeleteFileRequestPayload(inResource.getResourceID(), inResource.getResourceType() == BaseResourceObject.ResourceType.ResourceTypeFolder);
		
		if(inResource.isWithinSync()){
			filePayload.setDataset("sync");
		}else{
			filePayload.setDataset("backup");
		}
		
		RequestWrapper payload = new RequestWrapper();
		payload.setPayload(filePayload);
		FileRemoveFlowRequest request = new FileRemoveFlowRequest(this.getWebSession(), this, false, payload, inResource);
		this.addRequestToQueue(request);
	}//end deleteResource
	
	/**
	 * Reached only through uploadCreateFileForUpload, which the upload flow requests call on this
	 * client.
	 */
	private void createFile(Upload upload){
		// When the destination is a device, the dataset is "backup"; otherwise it is "sync".
		CreateFileRequestPayload filePayload = new CreateFileRequestPayload(upload.isDestinationIsDevice()?"backup":"sync", new ArrayList<CreateFileRequestPayload.File>());
		
		// Sends one file entry built from the size, checksum and signature hash stored on the
		// Upload by createUpload. The literal "a1" is passed as the entry's first argument.
		filePayload.getFiles().add(filePayload.new File("a1", upload.getResourceName(), upload.getParentResourceID(), upload.getFileSize(), upload.getChecksum(), upload.getSigHash()));
												
		RequestWrapper payload = new RequestWrapper();
		payload.setPayload(filePayload);
		
		FileCreateFlowRequest request = new FileCreateFlowRequest(this.getWebSession(), this, false, payload, upload);
		this.addRequestToQueue(request);
	}//end createFile
	
	/**
	 * Completes the upload using the method that supports multiple objects
	 * 
	 * @param upload the object holding upload state information
	 */
	public void completeUpload(Upload upload) 
	{
		// The payload takes a list, but this always sends a single entry. The dataset follows the
		// same device-gives-backup rule as createFile.
		UploadCompleteRequestPayload filePayload = new UploadCompleteRequestPayload(new ArrayList<UploadCompleteRequestPayload.Upload>());
		filePayload.setDataset(upload.isDestinationIsDevice()?"backup":"sync");
		
		// Uses the bucket from the upload credentials, so this path expects those credentials to
		// be set. completeGCSUpload uses the Google credentials instead.
		filePayload.getUploads().add(filePayload.new Upload(upload.getDataKey(), upload.getUploadCredentials().getUpload_bucket(), upload.getFileSize(), upload.getChecksum()));
														
		RequestWrapper payload = new RequestWrapper();
		payload.setPayload(filePayload);
		UploadCompleteFlowRequest request = new UploadCompleteFlowRequest(this.getWebSession(), this, false, payload, upload);
		// Registering this client as the upload listener lets the completion request call back
		// into the upload path.
		request.setUploadListener(this);
		this.addRequestToQueue(request);
	}//end completeUpload

	/**
	 * Similar to completeUpload but for google upload complete requests
	 * 
	 * @param upload the upload value object holding upload state information
	 */
	public void completeGCSUpload(Upload upload) 
	{
		// Called by the handler after the worker thread reports status 200 or 201 from the storage
		// endpoint.
		GoogleUploadCompleteRequestPayload filePayload = new GoogleUploadCompleteRequestPayload(new ArrayList<GoogleUploadCompleteRequestPayload.Upload>());
		filePayload.setDataset(upload.isDestinationIsDevice()?"backup":"sync");
		// Sends the upload key and bucket from the Google credentials, together with the recorded
		// size and checksum.
		GoogleUploadCompleteRequestPayload.Upload ul = filePayload.new Upload(upload.getDataKey(), upload.getGoogleCredentials().getUpload_key(), upload.getGoogleCredentials().getBucket(), upload.getFileSize(), upload.getChecksum());
		filePayload.getUploads().add(ul);
														
		RequestWrapper payload = new RequestWrapper();
		payload.setPayload(filePayload);
		GoogleUploadCompleteFlowRequest request = new GoogleUploadCompleteFlowRequest(this.getWebSession(), this, false, payload, upload);
		request.setUploadListener(this);
		this.addRequestToQueue(request);
	}//end completeGCSUpload
	
	
	/**
	 * makes a call to get the list of devices (including roots) for this account
	 */
	public void getDevicesList(){
		// Always asks for roots to be included with the devices.
		DevicesRequestPayload payload = new DevicesRequestPayload(); 
		payload.setInclude_roots(true);
		RequestWrapper wrapper = new RequestWrapper();
		wrapper.setPayload(payload);
		DevicesFlowRequest request = new DevicesFlowRequest(this.getWebSession(), this, false, wrapper);
		this.addRequestToQueue(request);
	}//end getDevicesList

	/**
	 * The request carries an empty wrapper, because the account is implied by the session.
	 */
	public void getAccountLicences(){
		RequestWrapper payload = new RequestWrapper();
		AccountLicenceFlowRequest request = new AccountLicenceFlowRequest(this.getWebSession(), this, false, payload);
		this.addRequestToQueue(request);
	}//end getAccountLicences
		
	/**
	 * The wrapper is empty; the device is given only to the flow request.
	 */
	public void getDeviceLicences(DeviceObject inDevice){
		RequestWrapper payload = new RequestWrapper();
		DeviceLicenceFlowRequest request = new DeviceLicenceFlowRequest(this.getWebSession(), this, false, payload, inDevice);
		this.addRequestToQueue(request);
	}//end getDeviceLicences
	
	/**
	 * makes a call to get the contents of the resource that's passed in (this method populates resources in a lazy fashion, so the data may not already be present)
	 * 
	 * @param inResource the folder or device to get the contents of
	 * @throws RequestNotValidException if no resource or resource ID was given
	 */
	public void getContentsOfResource(ResourceObject inResource) throws RequestNotValidException
	{
		// A null resource, a null ID or an empty ID is rejected before anything is queued, so the
		// queue never holds a listing with no folder ID.
		if (inResource == null || inResource.getResourceID() == null || inResource.getResourceID().length() == 0)
            throw new RequestNotValidException("Resource not specified");
		ResourceListRequestPayload payload = new ResourceListRequestPayload();
		payload.setInclude_detail(true);
		payload.setFolder_id(inResource.getResourceID());
		RequestWrapper wrapper = new RequestWrapper();
		wrapper.setPayload(payload);
		ResourceListFlowRequest request = new ResourceListFlowRequest(this.getWebSession(), this, false, wrapper, inResource);
		this.addRequestToQueue(request);
	}//end getContentsOfResource
	
	/**
	 * makes a call to get the contents of the resource that's passed in (this method populates resources in a lazy fashion, so the data may not already be present)
	 * 
	 * @param inResource the folder or device to get the contents of
	 * @param callback the callback to notify when the listing finishes
	 * @throws RequestNotValidException if no resource or resource ID was given
	 */
	public void getContentsOfResource(ResourceObject inResource, ResourceListFlowRequest.FolderListCallback callback) throws RequestNotValidException
	{
		// Same validation and payload as the one-argument overload. The only addition is attaching
		// the callback before queueing.
		if (inResource == null || inResource.getResourceID() == null || inResource.getResourceID().length() == 0)
            throw new RequestNotValidException("Resource not specified");
		ResourceListRequestPayload payload = new ResourceListRequestPayload();
		payload.setInclude_detail(true);
		payload.setFolder_id(inResource.getResourceID());
		RequestWrapper wrapper = new RequestWrapper();
		wrapper.setPayload(payload);
		ResourceListFlowRequest request = new ResourceListFlowRequest(this.getWebSession(), this, false, wrapper, inResource);
		// The callback is set before queueing because addRequestToQueue may start the request
		// immediately.
		request.setCallback(callback);
		this.addRequestToQueue(request);
	}//end getContentsOfResource
	
	/**
	 * Only the IDs from inResources are sent, and only the device reaches the flow request.
	 * forResource and ignoreState are not used here.
	 */
	public void getResourceDetails(DeviceObject inDevice, ResourceObject forResource, List<BaseResourceObject> inResources, boolean ignoreState){
		List<String> ids = new ArrayList<String>();
		for (BaseResourceObject baseResourceObject : inResources) {
			ids.add(baseResourceObject.getResourceID());
		}
		ResourceDataRequestPayload payload = new ResourceDataRequestPayload(); 
		payload.setResource_ids(ids);
		RequestWrapper wrapper = new RequestWrapper();
		wrapper.setPayload(payload);
		ResourceDataFlowRequest request = new ResourceDataFlowRequest(this.getWebSession(), this, false, wrapper, inDevice);
		this.addRequestToQueue(request);		
	}//end getResourceDetails
	
	//reports the current app version to the server
	public void postVersionUpdate(){
		// Sends the current app version as a device poll.
		DevicePollPayload payload = new DevicePollPayload();			
		payload.setApp_version(WebSession.getInstance().getVersion());
		RequestWrapper wrapper = new RequestWrapper();
		wrapper.setPayload(payload);
		DevicePollFlowRequest request = new DevicePollFlowRequest(this.getWebSession(), this, false, wrapper);
		this.addRequestToQueue(request);
	}//end postVersionUpdate
	
	/**
	 * 	Gets the member index (a list of all members that have shares with this account owner) 
	 */
	public void getMemberIndex(){
		RequestWrapper wrapper = new RequestWrapper();
		ShareMembersIndexRequest request = new ShareMembersIndexRequest(this.getWebSession(), this, false, wrapper);
		this.addRequestToQueue(request);
	}//end getMemberIndex
	
	/**
	 * gets list of shares the currently authorized user has
	 */
	public void getShares(){
		RequestWrapper wrapper = new RequestWrapper();
		ShareListRequest request = new ShareListRequest(this.getWebSession(), this, false, wrapper);
		this.addRequestToQueue(request);
	}//end getShares
	
	public void getSharedToList(){
		RequestWrapper wrapper = new RequestWrapper();
		SharedToListRequest request = new SharedToListRequest(this.getWebSession(), this, false, wrapper);
		this.addRequestToQueue(request);
	}//end getSharedToList

	/**
	 * removes the share from the current user's list as well as from the site
	 * 
	 * @param inShare share to remove
	 */
	public void removeShare(ShareObject inShare){
		ShareRemovePayload payload = new ShareRemovePayload(inShare.getShare_key());
		RequestWrapper wrapper = new RequestWrapper();
		wrapper.setPayload(payload);
		ShareRemoveRequest request = new ShareRemoveRequest(this.getWebSession(), this, false, wrapper, inShare);
		this.addRequestToQueue(request);
	}//end removeShare
	
	/**
	 * creates or updates an existing share record
	 * 
	 * @param inShareID	ID of share to update, or null to create a new one
	 * @param inDirectory the directory or file to be shared 
	 * @param inPub indicator of public or not
	 * @param inClean indicator of private or not
	 * @param inProt is the share password protected, using the WebSetting enum, which 
	 * 		 represent the possible values of on, off, and keep, for not changing the current value of protected
	 * @param inPwd password for share (if it's protected) 
	 * @param inMembers list of members to share with
	 * @param inShouldEmail	indicator of whether or not to email members added to share 
	 */
	public void updateOrCreateShare(String inShareID, ResourceObject inDirectory,
			boolean inPub, boolean inClean, WebSetting inProt, String inPwd, List<String> inMembers, boolean inShouldEmail){
		
		// members is null when inMembers is null or empty, and an empty list otherwise. A null
		// directory sends a null ID and a null name. Protection is true only for WebSetting.On, so
		// both Off and Keep send false.
		ShareUpdateRequestPayload payload = new ShareUpdateRequestPayload(inDirectory != null ? inDirectory.getResourceID() : null, inDirectory != null ? inDirectory.readableName() : null, inPwd, inShareID, inClean, inPub, inProt==WebSetting.On, (inMembers == null || inMembers.size() <= 0) ? null : new ArrayList<ShareUpdateRequestPayload.ShareMember>());
		
		// This loop runs only when the list was created above, so a null or empty inMembers adds
		// no members. Every member shares the same email flag.
		if(payload.getMembers() != null){
			for (String member : inMembers) {
				payload.getMembers().add(payload.new ShareMember(member, inShouldEmail));
			}
			
		}
		RequestWrapper wrapper = new RequestWrapper();
		wrapper.setPayload(payload);
		// A new share is made only when there is no share ID and a directory was given. For
		// example, (null, folder) creates a share, while ("abc", folder) or (null, null) send an
		// update. The last argument tells the request whether protection is Keep.
		if(inShareID == null && inDirectory != null){
			ShareUpdateRequest request = new ShareUpdateRequest(this.getWebSession(), this, false, wrapper, true, inProt == WebSetting.Keep);
			this.addRequestToQueue(request);
		}else{
			ShareUpdateRequest request = new ShareUpdateRequest(this.getWebSession(), this, false, wrapper, false, inProt==WebSetting.Keep);
			this.addRequestToQueue(request);
		}
	}//end updateOrCreateShare
	
	/**
	 * The share key and the member's email go into the payload. Only the email is handed to the
	 * flow request.
	 */
	public void removeMemberFromShare(ShareObject inShare, String inMemberEmail){
		ShareMemberRemovePayload payload = new ShareMemberRemovePayload(inShare.getShare_key(), inMemberEmail);
		RequestWrapper wrapper = new RequestWrapper();
		wrapper.setPayload(payload);
		ShareMemberRemoveRequest request = new ShareMemberRemoveRequest(this.getWebSession(), this, false, wrapper, inMemberEmail);
		this.addRequestToQueue(request);
	}//end removeMemberFromShare
	
	public void initiateBackup(){
		// Nothing is sent while the session already holds a backup ID, so a second call during a
		// running backup is ignored.
		if(getWebSession().getBackupID() == null){
			BackupInitiatePayload payload = new BackupInitiatePayload();
			RequestWrapper wrapper = new RequestWrapper();
			wrapper.setPayload(payload);
			BackupInitiateRequest request = new BackupInitiateRequest(this.getWebSession(), this, false, wrapper);
			this.addRequestToQueue(request);
		}
	}//end initiateBackup
	
	public void completeBackup(String backupID, int finishedWith){
		// A null backupID is ignored, so nothing is queued for it.
		if(backupID != null){
			BackupCompletePayload payload = new BackupCompletePayload(backupID, finishedWith);
			RequestWrapper wrapper = new RequestWrapper();
			wrapper.setPayload(payload);
			BackupCompleteRequest request = new BackupCompleteRequest(this.getWebSession(), this, false, wrapper);
			this.addRequestToQueue(request);
		}
	}//end completeBackup
	
	/**
	 * Sends the given device ID; it is not checked here.
	 */
	public void getBackupHistory(String inDeviceID){
		BackupHistoryPayload payload = new BackupHistoryPayload(inDeviceID);
		RequestWrapper wrapper = new RequestWrapper();
		wrapper.setPayload(payload);
		BackupHistoryRequest request = new BackupHistoryRequest(this.getWebSession(), this, false, wrapper);
		this.addRequestToQueue(request);
	}//getBackupHistory
	
	public void getApplicationVersion(){
		// The version check runs only when the reseller skin is disabled. With the skin on,
		// nothing is queued.
		if(SkinManager.enableResellerSkin(GridApplication.getGlobalContext())==false){
			ApplicationVersionPayload payload = new ApplicationVersionPayload();
			payload.setApplication("android");
			payload.setPartner_id(WebSession.getPartnerID());
			RequestWrapper wrapper = new RequestWrapper();
			wrapper.setPayload(payload);
			ApplicationVersionFlowRequest request = new ApplicationVersionFlowRequest(this.getWebSession(), this, false, wrapper);
			this.addRequestToQueue(request);
		}
	}//getApplicationVersion

	/**
	 * 	Creates roots for the current user
	 */
	public void getRoots(){
		// Despite the method name, it queues a CreateRootFlowRequest with an empty wrapper.
		ALog.out();
		RequestWrapper wrapper = new RequestWrapper();
		CreateRootFlowRequest request = new CreateRootFlowRequest(this.getWebSession(), this, false, wrapper);
		this.addRequestToQueue(request);
	}//end getRoots

	/**
	 * Same as getResourceDownloadLink with linkOnly false and streaming false.
	 */
	public void getResource(ResourceObject resource){
		getResourceDownloadLink(resource, false);
	}
	
	/**
	 * Queues an AWSCredsFlowRequest with an empty wrapper.
	 */
	public void getS3Credentials(){
		RequestWrapper wrapper = new RequestWrapper();
		AWSCredsFlowRequest request = new AWSCredsFlowRequest(this.getWebSession(), this, false, wrapper);
		this.addRequestToQueue(request);
	}//end getS3Credentials
	
	/**
	 * Asks the server for an upload URL keyed by the upload's data key. The handler's retry branch
	 * also comes here to start over with a fresh URL.
	 */
	public void getResumableUploadURL(Upload upload){
		StartUploadRequestPayload reqPayload = new StartUploadRequestPayload(upload.getDataKey());		
		RequestWrapper payload = new RequestWrapper();
		payload.setPayload(reqPayload);
		StartUploadFlowRequest request = new StartUploadFlowRequest(this.getWebSession(), this, false, payload, upload);
		// As with the other upload requests, this client is set as the upload listener so the flow
		// request can call back into it.
		request.setUploadListener(this);
		this.addRequestToQueue(request);
	}//end getResumableUploadURL
	
	/**
	 * Uploads data only when the Google credentials already hold an upload URL. Otherwise it
	 * requests one first.
	 */
	public void uploadDataToResumableUpload(final Upload upload){
		if(upload.getGoogleCredentials()!=null && upload.getGoogleCredentials().getUpload_url()!=null){
			uploadDataToGoogle(upload);
		}else{
			getResumableUploadURL(upload);
		}
	}
	
	/**
	 * Runs on a new thread for each call and reports back only through gcsHandler messages. The
	 * listener is never called directly from the worker thread.
	 */
	private void uploadDataToGoogle(final Upload upload) {	
		// Creates the handler on the calling thread before the worker starts. Creating it inside
		// run would bind it to a thread that has no Looper.
		getGCSHandler();
		// The worker has two steps. If the credentials are marked resumable, it first asks the
		// server how many bytes it already holds; then it PUTs the file from startOffset.
		Thread t = new Thread(new Runnable(){
			public void run() {
				long startOffset = 0;

				// A first attempt never takes this branch. The resumable flag is set to true just
				// before the data PUT further down, so this status query runs only on later
				// attempts.
				if(upload.getGoogleCredentials()!=null && upload.getGoogleCredentials().isResumable()){
					ALog.out("trying for upload resume");
					HttpPut req = new HttpPut(upload.getGoogleCredentials().getUpload_url());		
		            req.setHeader("Content-Range", String.format("bytes */%d", upload.fileSize()));
					
		            //send an empty body with the status query
					try {
						StringEntity dummyEntity = new StringEntity("");
						req.setEntity(dummyEntity);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					
		    		// The status query uses its own client with 30-second connect and read
		    		// timeouts.
		    		DefaultHttpClient client = (DefaultHttpClient) WebMethodHttpClient.newInstance(true);
		    		
		    		HttpParams httpParameters = new BasicHttpParams();
		    		// Set the timeout in milliseconds until a connection is established.
		    		int timeoutConnection = 30000;
		    		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    		// Set the default socket timeout (SO_TIMEOUT) 
		    		// in milliseconds which is the timeout for waiting for data.
		    		int timeoutSocket = 30000;
		    		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		    		client.setParams(httpParameters);
		    		
		    		
		            ALog.out(upload.getGoogleCredentials().getUpload_url());
		    		ALog.out("Request Headers");
		    		ALog.out("-------------------------------------------");
		    		
		    		Header[] headers = req.getAllHeaders();
		    		for(int i=0;i<headers.length;i++)
		    		{
		    			Header header = headers[i];
		    			ALog.out(header.getName()+"="+header.getValue());
		    		}
		    		ALog.out("-------------------------------------------");
		    		
		    		try
		    		{
		    			ALog.out();
		    			HttpResponse response = client.execute(req);
		    			ALog.out();
		    			int statusCode = response.getStatusLine().getStatusCode();
		    			ALog.out("Status Code: "+statusCode);
		    			ALog.out("Status Code: "+response.getStatusLine().getReasonPhrase());
		    			
		    			ALog.out("Response Headers");
		    			ALog.out("-------------------------------------------");
		    			Header[] respheaders = response.getAllHeaders();
		    			for(int i=0;i<respheaders.length;i++)
		    			{
		    				Header header = respheaders[i];
		    				ALog.out(header.getName()+"="+header.getValue());
		    			}
		    			ALog.out("-------------------------------------------");
		    			
		    			// 200 or 201 means the server already has the whole file, so the upload
		    			// goes straight to completion. 400 or higher discards the URL and asks for
		    			// a new one. Any other code, or an exception, falls through to the data
		    			// PUT.
		    			if(statusCode == 200 || statusCode == 201){
							Message m = getGCSHandler().obtainMessage(HANDLER_KEY_SUCCESS);
							m.obj = upload;
							getGCSHandler().sendMessage(m);
							return;
		    			}else if(statusCode>=400){
	    					//we had an error with the resumable upload, so retry by requesting a new upload URL
	    					Message m = getGCSHandler().obtainMessage(HANDLER_KEY_RETRY);
							m.obj = upload;
							getGCSHandler().sendMessage(m);
							return;
		    			}else if(statusCode == 308){
		    				//resume incomplete; continue after the last byte the server has
		    				Header h = response.getFirstHeader("Range");
		    				// Without a Range header, startOffset stays 0 and the whole file is
		    				// sent again.
		    				if(h!=null){
		    					String offset = h.getValue();
		    					String [] contents = offset.split("-");
		    					if(contents.length>0){
		    						try {
		    							// The offset is the last byte the server holds, plus one.
		    							// A Range of "bytes=0-1023" splits to "bytes=0" and
		    							// "1023", so the upload resumes at 1024. A value that
		    							// can't be parsed leaves startOffset at 0.
		    							startOffset = Long.parseLong(contents[contents.length-1])+1;
		    						} catch (NumberFormatException e) {
		    							//start from the beginning of the file;
		    						}
		    					}
		    				}
		    			}
		    		
		    		
		    		}catch(ClientProtocolException e1){
		    			ALog.out(e1.getMessage());
		    			e1.printStackTrace();
		    		}catch(IOException e2){
		    			ALog.out(e2.toString());
		    			e2.printStackTrace();
		    		}
				}
				

        		ALog.out("starting upload");
				// The data PUT goes to the same upload URL as the status query.
				HttpPut req = new HttpPut(upload.getGoogleCredentials().getUpload_url());
								
				// Each progress callback adds the transferred bytes to the upload and posts a
				// PROGRESS message, so the listener sees progress on the handler's thread.
				ProgressiveFileEntity entity = new ProgressiveFileEntity(new File(upload.getLocalPath()), "", new UploadProgressListener(){
					public void uploadProgressed(long bytesTransferred) {
						upload.addUploadedBytes(bytesTransferred);
						Message m = getGCSHandler().obtainMessage(HANDLER_KEY_PROGRESS);
						m.obj = upload;
						getGCSHandler().sendMessage(m);
					}
				} , startOffset);
				
				
				req.setEntity(entity);
				
				if(startOffset>0){
					// When resuming, the bytes the server already holds are counted up front, so
					// the progress total includes them.
					upload.addUploadedBytes(startOffset);
					// For a 5000-byte file resumed at 1024, the header reads "bytes
					// 1024-4999/5000". The end is always fileSize minus 1.
					req.setHeader("Content-Range", String.format("bytes %d-%d/%d", startOffset, upload.fileSize()-1, upload.fileSize()));
				}
				
				
        		// A separate client with the same 30-second timeouts. This one's connection
        		// manager is shut down in the finally block.
        		DefaultHttpClient client = (DefaultHttpClient) WebMethodHttpClient.newInstance(true);
        		
        		HttpParams httpParameters = new BasicHttpParams();
        		// Set the timeout in milliseconds until a connection is established.
        		int timeoutConnection = 30000;
        		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        		// Set the default socket timeout (SO_TIMEOUT) 
        		// in milliseconds which is the timeout for waiting for data.
        		int timeoutSocket = 30000;
        		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        		client.setParams(httpParameters);

        		
	            ALog.out(upload.getGoogleCredentials().getUpload_url());

	            try
	    		{
	                // The credentials are marked resumable before the PUT runs. A retry with the
	                // same credentials will then begin with the status query and can resume
	                // part-way.
	                upload.getGoogleCredentials().setResumable(true);
	    			
	    			HttpResponse response = client.execute(req);
	    			
	    			int statusCode = response.getStatusLine().getStatusCode();
	    			ALog.out("Status Code: "+statusCode);
	    			ALog.out("Status Code: "+response.getStatusLine().getReasonPhrase());
	    			
	    			
	    			if(statusCode == 200 || statusCode == 201){
						Message m = getGCSHandler().obtainMessage(HANDLER_KEY_SUCCESS);
						m.obj = upload;
						getGCSHandler().sendMessage(m);
	    			}else{
						// Any other status, and either exception below, posts FAILURE. The handler
						// then reports uploadFailed with false.
						Message m = getGCSHandler().obtainMessage(HANDLER_KEY_FAILURE);
						m.obj = upload;
						getGCSHandler().sendMessage(m);
	    			}
	    		}catch(ClientProtocolException e1){
					Message m = getGCSHandler().obtainMessage(HANDLER_KEY_FAILURE);
					m.obj = upload;
					getGCSHandler().sendMessage(m);
	    		}catch(IOException e2){
	    			Message m = getGCSHandler().obtainMessage(HANDLER_KEY_FAILURE);
					m.obj = upload;
					getGCSHandler().sendMessage(m);
	    		}finally{
	    			// Runs on every exit from the data PUT, after the result message has been
	    			// posted.
	    			client.getConnectionManager().shutdown();
	    		}
	            
			}});
			
		// The method returns at once, and the outcome arrives later through the handler.
		t.start();							
	}//end uploadDataToGoogle
	
	/**
	 * Defaults streaming to false.
	 */
	public void getResourceDownloadLink(ResourceObject inResource, boolean linkOnly){
		getResourceDownloadLink(inResource, linkOnly, false);
	}//end getResourceDownloadLink

	public void getResourceDownloadLink(ResourceObject inResource, boolean linkOnly, boolean streaming){
		// With an expired licence, the listener is told the download failed, then the
		// ExpiredAccess dialog is requested, and no request is queued.
		if(getWebSession().isLicenceExpired()){
			//the licence has expired; report the failure and prompt the user
			if(listener!=null){
				listener.failedToDownloadFile(inResource);
			}
			getWebSession().requestAccountDialog(BusEvent.BusEventType.ExpiredAccess, null);
			ALog.out();
		}else if(inResource.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto){
			//photos are fetched as a thumbnail link sized to the screen
			WindowManager wm = (WindowManager) WebSession.getSessionContext().getSystemService(Context.WINDOW_SERVICE);
			// Photos take a thumbnail link sized to the default display and fitted to it, so
			// linkOnly and streaming are not used on this branch.
			Display display = wm.getDefaultDisplay();
			
			// The width and height are the display's pixel size, and fit is true.
			// getResourceThumbnailLink uses a fixed 100×100 with fit false.
			ThumbnailLinkRequestPayload reqPayload = new ThumbnailLinkRequestPayload(inResource.getResourceID());
			reqPayload.setWidth(display.getWidth());
			reqPayload.setHeight(display.getHeight());
			reqPayload.setFit(true);
			RequestWrapper payload = new RequestWrapper();
			payload.setPayload(reqPayload);
			ThumbnailLinkFlowRequest request = new ThumbnailLinkFlowRequest(this.getWebSession(), this, false, payload, inResource, true);
			this.addRequestToQueue(request);	
		}else{
			// All non-photo files take a download link, and the streaming flag is passed on in the
			// payload.
			DownloadLinkRequestPayload reqPayload = new DownloadLinkRequestPayload(inResource.getResourceID());
			reqPayload.setStreaming(streaming);
			RequestWrapper payload = new RequestWrapper();
			payload.setPayload(reqPayload);			
			DownloadLinkFlowRequest request = new DownloadLinkFlowRequest(this.getWebSession(), this, false, payload, inResource, linkOnly);
			this.addRequestToQueue(request);
		}
	}//end getResourceDownloadLink
	
	/**
	 * Queues a fixed 100×100 thumbnail with fit off. The flow request's last flag is false here,
	 * and true in the photo path of getResourceDownloadLink.
	 */
	public void getResourceThumbnailLink(RemoteResource inFileResource){
		ThumbnailLinkRequestPayload reqPayload = new ThumbnailLinkRequestPayload(inFileResource.getResourceID());
		reqPayload.setWidth(100);
		reqPayload.setHeight(100);
		reqPayload.setFit(false);
		RequestWrapper payload = new RequestWrapper();
		payload.setPayload(reqPayload);
		ThumbnailLinkFlowRequest request = new ThumbnailLinkFlowRequest(this.getWebSession(), this, false, payload, inFileResource, false);
		this.addRequestToQueue(request);	
	}//getResourceThumbnailLink
	
	/**
	 * Unlike the other calls, this one takes no RequestWrapper; the flow request is given the link
	 * directly.
	 */
	public void downloadFileAtLink(RemoteResource inFileResource, String inLink, boolean inThumbnail){
		DownloadFlowRequest request = new DownloadFlowRequest(this.getWebSession(), this, false, inFileResource, inLink, inThumbnail);
		this.addRequestToQueue(request);	
	}//end downloadFileAtLink
	
	/**
	 * This is the only way requests enter the queue, and every call method ends here.
	 */
	private void addRequestToQueue(BaseHttpRequest inRequest){
		inRequest.setParentClient(this);
		// The ID is assigned before bumpQueue, because bumpQueue may start this request at once.
		inRequest.setRequestID(requestCounter);
		requestQueue.addLast(inRequest);
		
		bumpQueue();
		
		// The counter moves on only after the request is queued and bumped, so IDs follow
		// insertion order.
		requestCounter++;
	}//end addRequestToQueue
	
	/**
	 * Walks the whole queue on each call, so requests that finish early never leave a stale slot.
	 */
	private void bumpQueue(){
		//don't save this; we should iterate again if this gets removed for some reason
		Iterator<BaseHttpRequest> it = requestQueue.iterator();
		// Counts queue positions, not running requests.
		int runningRequestCount = 0;
		
		while (it.hasNext()) {
			// The count goes up for every entry, whether or not it is running. A waiting request
			// is started only if it sits within the first 8 positions; the first waiting request
			// at position 9 or later ends the scan.
			runningRequestCount++;
			BaseHttpRequest nextRequest = it.next();
			if(nextRequest != null){
				if(!nextRequest.isRunning()){
					if(runningRequestCount > MAX_CONCURRENT_CONNECTIONS){
						//only allow a certain number of concurrent connections to the web service
						break;
					}else{
						nextRequest.start();
					}
				}
			}
		}
	}//end bumpQueue
	
	/**
	 * Called when a request finishes. Removing it moves later requests up by one position, and the
	 * bump that follows can then start the next waiting one.
	 */
	@Override
	public void requestDidComplete(BaseHttpRequest inRequest){
		requestQueue.remove(inRequest);
		//send the request to the iteration method in case there's more to be done
		bumpQueue();
	}	
	
	/**
	 * Returns the current listener to the request, so the request delivers its own parsed result.
	 * The value is null if no listener has been set.
	 */
	@Override
	public WebServiceClientListener requestSucceededWithResult(BaseHttpRequest inRequest, String inResult){
		return this.listener;
	}//end requestSucceededWithResult
	
	/**
	 * Like the other callbacks, it just hands back the current listener, which may be null.
	 */
	public WebServiceClientListener requestStarted(BaseHttpRequest inRequest){
		return this.listener;
	}//end requestStarted
	
	/**
	 * Logs the request and the error, then returns the listener so the request can report the
	 * failure.
	 */
	@Override
	public WebServiceClientListener requestFailedWithError(BaseHttpRequest inRequest, String inError){
		ALog.out(inRequest.toString()+":: error "+inError);
		return this.listener;
	}//end requestFailedWithError
	
	/**
	 * Forwards the download progress for a file to the listener
	 */
	public void downloadProgressUpdated(String inFilename, final float inProgress){
		// Logs every progress update, and forwards it only when a listener is set.
		ALog.out("file:"+inFilename+" progress: "+inProgress);
		if(listener!=null){
			listener.receivedDownloadProgressForFile(inFilename, inProgress);
		}
	}//end downloadProgressUpdated
	
	/**
	 * The notification key is sent as the device's unique ID. The device name is the stored
	 * override, or the model when there is none. The type follows the same BlackBerry check as
	 * login.
	 */
	public void registerForPushNotifications(String inNotificationKey){
		DeviceUpdatePayload devicePayload = new DeviceUpdatePayload();
		devicePayload.setUnique_id(inNotificationKey);
		String device = WebSession.getInstance().getDeviceNameOverride();
		
		if(device==null){
			device=Build.MODEL;
		}
		
		devicePayload.setDevice_name(device);
		
		if(isBlackberryAndroidRuntime()){
			devicePayload.setDevice_type("blackberry");
		}else{
			devicePayload.setDevice_type("android");
		}
		RequestWrapper payload = new RequestWrapper();
		payload.setPayload(devicePayload);
		// The key goes to the flow request together with false. updateDeviceName passes null and
		// true instead.
		DeviceUpdateRequest request = new DeviceUpdateRequest(this.getWebSession(), this, false, payload, inNotificationKey, false);
		this.addRequestToQueue(request);
	}//end registerForPushNotifications
	
	/**
	 * Sends only the device name, with no type or unique ID. The name is the override, or the
	 * model when there is none.
	 */
	public void updateDeviceName(){
		DeviceUpdatePayload devicePayload = new DeviceUpdatePayload();
		String device = WebSession.getInstance().getDeviceNameOverride();
		
		if(device==null){
			device=Build.MODEL;
		}
		
		devicePayload.setDevice_name(device);
		
		RequestWrapper payload = new RequestWrapper();
		payload.setPayload(devicePayload);
		DeviceUpdateRequest request = new DeviceUpdateRequest(this.getWebSession(), this, false, payload, null, true);
		this.addRequestToQueue(request);
	}//end updateDeviceName

	/**
	 * Called back by upload flow requests registered with this client, and leads into createFile.
	 */
	@Override
	public void uploadCreateFileForUpload(Upload inUpload) {
		this.createFile(inUpload);
	}//end uploadCreateFileForUpload
	
	
	public void getPartnerID(String inUsername, String inPassword){		
		// The hashed password uses the same formula as loginWithCreds, but this sends no session
		// ID or device payload.
		LoginValidateRequestPayload reqPayload = new LoginValidateRequestPayload(inUsername, Utils.md5(APP_SECRET + inUsername + Utils.md5(inPassword)), APP_KEY);
		RequestWrapper payload = new RequestWrapper();
		payload.setPayload(reqPayload);
		
		AuthPayload auth = new AuthPayload("", "", 0);
		payload.setAuth(auth);
				
		LoginValidateFlowRequest request = new LoginValidateFlowRequest(this.getWebSession(), this, false, payload, inUsername, inPassword);
		this.addRequestToQueue(request);
	}//end getPartnerID    
	
	/**
	 * Like login, this sends an AuthPayload with empty strings and type 0, since no session is
	 * assumed yet.
	 */
	public void getResellerSettings(String inPartnerID){
		ResellerSkinRequestPayload reqPayload = new ResellerSkinRequestPayload();
		reqPayload.setPartner_id(inPartnerID);
		RequestWrapper payload = new RequestWrapper();
		payload.setPayload(reqPayload);
		
		AuthPayload auth = new AuthPayload("", "", 0);
		payload.setAuth(auth);
				
		ResellerSkinFlowRequest request = new ResellerSkinFlowRequest(this.getWebSession(), this, false, payload);
		this.addRequestToQueue(request);
	}//end getResellerSettings  

}//end WebServiceClient
