/*
 * Queues file uploads and drives them one at a time through a WebServiceClient, posting a
 * status-bar notification and a BROADCAST_ID_UPLOAD broadcast at each stage. addUploadToQueue
 * appends new work and calls checkQueue. checkQueue debounces requests onto a Handler that runs
 * checkUploadQueue. That pass sorts uploadQueue by status, parks failed uploads in
 * failedUploadQueue, moves them back once their retry delay has passed, and starts the first
 * Created upload when none is Uploading. The upload callbacks set each Upload's status and call
 * checkQueue(0), so the next pass reacts to the change, and the UploadControllerListener is told
 * when both queues are empty.
 */
package com.norraria.lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.norraria.GridApplication;
import com.norraria.lib.R;
import com.norraria.lib.activity.ResourceActivity;
import com.norraria.lib.activity.Settings;
import com.norraria.lib.model.AWSCredentialsObject;
import com.norraria.lib.model.BackupObject;
import com.norraria.lib.model.BusEvent;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.SkinManager;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements WebServiceClientListener so that the client built in getApiClient reports upload
 * events back to this controller; most of the interface's callbacks are left empty.
 */
public class UploadController implements WebServiceClientListener {

	/**
	 * Action of the broadcast sent, with no extras, on every cancel, start, progress, completion
	 * and failure.
	 */
	public static final String BROADCAST_ID_UPLOAD = "com.jdi.bc_id_upl";
	/**
	 * At most this many uploads may be UploadStatusUploading before checkUploadQueue starts
	 * another; with 1, uploads run strictly one after another.
	 */
	private static int MAX_CONCURRENT_UPLOADS = 1;
	/**
	 * Milliseconds a failed upload must wait, measured from its failed time, before a non-debug
	 * pass puts it back into uploadQueue.
	 */
	private static int FAILED_UPLOAD_RETRY_RATE = 30000;
	private WebServiceClient apiClient;
	private Context mContext;
	/**
	 * Holds uploads that are created, uploading, or just finished or failed until the next pass
	 * sorts them; failedUploadQueue holds failed uploads waiting for their retry time.
	 */
	private List<Upload> uploadQueue = new ArrayList<Upload>();
	private List<Upload> failedUploadQueue = new ArrayList<Upload>();
	private UploadControllerListener mListener;
	private NotificationManager mNotificationManager;
	/**
	 * Time of the last progress notification, compared against in uploadProgressed.
	 */
	private long mLastProgressNotification = 0;

	/**
	 * Held for the whole of checkUploadQueue, so two passes never interleave.
	 */
	private Object mLock = new Object();
	/**
	 * Time the pending queue check is due; checkQueue compares new requests against it to decide
	 * whether they replace the pending one.
	 */
	private long nextScheduledCheck = System.currentTimeMillis();

	/**
	 * checkQueue removes and re-posts this same instance, which keeps at most one check pending.
	 */
	private Runnable checkRunnable = new Runnable() {

		@Override
		public void run() {
			checkUploadQueue();
		}
	};
	/**
	 * Created with the no-argument constructor, so it posts to the Looper of the thread that
	 * builds this controller, and checks run on that thread.
	 */
	private Handler queueCheckHandler = new Handler();

	/**
	 * Returns a new list with active uploads first, then failed ones; the Upload objects
	 * themselves are shared with the queues.
	 */
	public List<Upload> getUploadQueue() {
		ArrayList<Upload> allUploads = new ArrayList<Upload>();
		allUploads.addAll(uploadQueue);
		allUploads.addAll(failedUploadQueue);
		return allUploads;
	}

	/**
	 * Builds the client on first use and registers this controller as its listener, so the upload
	 * callbacks below come back here.
	 */
	public WebServiceClient getApiClient() {
		if (apiClient == null) {
			apiClient = new WebServiceClient(WebSession.getInstance());
			apiClient.setListener(this);
		}
		return apiClient;
	}

	public UploadController(Context context, UploadControllerListener listener) {
		mListener = listener;
		mContext = context;
	}

	/**
	 * Marks the upload cancelled, then replaces its notification with a dismissable one; the pass
	 * started by checkQueue(0) then drops it from uploadQueue.
	 */
	@Override
	public void uploadCancelled(Upload uploadContainer) {
		uploadContainer.setStatus(Upload.UploadStatus.UploadStatusCancelled);

		ALog.out(uploadContainer.toString());
		mContext.sendBroadcast(new Intent(UploadController.BROADCAST_ID_UPLOAD));

		Intent i = new Intent(mContext, ResourceActivity.class);
		i.putExtra("res_key", uploadContainer.getParentResourceID());

		// The notification ID doubles as the request code, so each upload keeps its own
		// PendingIntent, and FLAG_UPDATE_CURRENT only refreshes that upload's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, uploadContainer.getNotificationID(),
				i, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				mContext);
		builder.setSmallIcon(R.drawable.notif_upload)
				.setContentIntent(contentIntent)
				.setLargeIcon(
						BitmapFactory.decodeResource(mContext.getResources(),
								R.drawable.ic_launcher))
				.setTicker(mContext.getString(R.string.upload_cancelled))
				.setAutoCancel(true)
				.setContentTitle(
						String.format(
								mContext
										.getString(R.string.product_upload_cancelled),
								SkinManager.getProductName(mContext)))
				.setContentText(uploadContainer.getResourceName());

		Notification notification = builder.getNotification();
		getNotificationManager().notify(uploadContainer.getNotificationID(),
				notification);

		checkQueue(0);
	}

	/**
	 * Clears the failed time and byte count so a retried upload starts from zero, then shows an
	 * ongoing notification with auto-cancel off.
	 */
	@Override
	public void uploadStarted(Upload uploadContainer) {
		ALog.out(uploadContainer.toString());
		uploadContainer.setStatus(Upload.UploadStatus.UploadStatusUploading);
		uploadContainer.setFailedTime(0);
		uploadContainer.resetUploadedBytes();
		Intent i = new Intent(mContext, ResourceActivity.class);
		i.putExtra("res_key", uploadContainer.getParentResourceID());

		PendingIntent contentIntent = PendingIntent.getActivity(mContext, uploadContainer.getNotificationID(),
				i, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				mContext);
		builder.setSmallIcon(R.drawable.notif_upload)
				.setContentIntent(contentIntent)
				.setLargeIcon(
						BitmapFactory.decodeResource(mContext.getResources(),
								R.drawable.ic_launcher))
				.setTicker(mContext.getString(R.string.upload_started))
				.setAutoCancel(false)
				.setContentTitle(
						String
								.format(mContext
										.getString(R.string.product_uploading),
										SkinManager.getProductName(mContext)))
				.setContentText(
						uploadContainer.getResourceName()
								+ " ("
								+ ((int) (uploadContainer.getProgress() * 100))
								+ "%)");

		Notification notification = builder.getNotification();
		mContext.sendBroadcast(new Intent(BROADCAST_ID_UPLOAD));
		getNotificationManager().notify(uploadContainer.getNotificationID(),
				notification);
	}

	/**
	 * Broadcasts on every progress event, but only rebuilds the notification when the throttle
	 * allows; the notification text reads uploadContainer.getProgress(), while the progress
	 * argument is only logged.
	 */
	@Override
	public void uploadProgressed(Upload uploadContainer, float progress) {
		mContext.sendBroadcast(new Intent(UploadController.BROADCAST_ID_UPLOAD));
		// throttle notification updates to one every 5 seconds
		if ((System.currentTimeMillis() - mLastProgressNotification) > 5000) {
			mLastProgressNotification = System.currentTimeMillis();
			ALog.out(progress + "");
			Intent i = new Intent(mContext, ResourceActivity.class);
			i.putExtra("res_key", uploadContainer.getParentResourceID());

			PendingIntent contentIntent = PendingIntent.getActivity(mContext, uploadContainer.getNotificationID(),
					i, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					mContext);
			// Percent is truncated rather than rounded: a progress of 0.457 gives 45.7, shown as
			// 45%.
			builder.setSmallIcon(R.drawable.notif_upload)
					.setContentIntent(contentIntent)
					.setLargeIcon(
							BitmapFactory.decodeResource(
									mContext.getResources(),
									R.drawable.ic_launcher))
					.setAutoCancel(false)
					.setContentTitle(
							String.format(
									mContext.getString(R.string.product_uploading),
									SkinManager.getProductName(mContext)))
					.setContentText(
							uploadContainer.getResourceName()
									+ " ("
									+ ((int) (uploadContainer.getProgress() * 100))
									+ "%)");

			Notification notification = builder.getNotification();
			getNotificationManager().notify(
					uploadContainer.getNotificationID(), notification);
		}
	}

	/**
	 * On success, broadcasts, asks the parent folder to refresh and shows a dismissable
	 * notification. Only then does it mark the upload complete, so the checkQueue(0) pass removes
	 * it.
	 */
	@Override
	public void uploadComplete(Upload uploadContainer) {

		ALog.out(uploadContainer.toString());
		mContext.sendBroadcast(new Intent(UploadController.BROADCAST_ID_UPLOAD));
		// notify whoever needs to know about it...

		String broadcastID = uploadContainer.getParentResourceID();

		// If the parent is known, its last-updated time is cleared; a sync-root parent sends the
		// refresh to the sync tab's ID instead of the parent ID.
		ResourceObject parent = DataEngine.getEngine().resourceForID(
				uploadContainer.getParentResourceID());
		if (parent != null) {
			parent.setLastUpdated(0);
			if (parent.isSyncRoot()) {
				broadcastID = mContext.getString(R.string.sync_tab);
			}
		}
		// request folder to be refreshed
		Intent refreshIntent = new Intent("com.norraria.refreshreq");
		// Receivers choose what to reload from this extra: the parent resource ID, or the sync tab
		// string for a sync root.
		refreshIntent.putExtra("com.norraria.refreshreq.id", broadcastID);
		mContext.sendBroadcast(refreshIntent);

		Intent i = new Intent(mContext, ResourceActivity.class);
		i.putExtra("res_key", uploadContainer.getParentResourceID());
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, uploadContainer.getNotificationID(),
				i, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				mContext);
		builder.setSmallIcon(R.drawable.notif_upload)
				.setContentIntent(contentIntent)
				.setLargeIcon(
						BitmapFactory.decodeResource(mContext.getResources(),
								R.drawable.ic_launcher))
				.setTicker(mContext.getString(R.string.upload_complete))
				.setAutoCancel(true)
				.setContentTitle(
						String.format(
								mContext.getString(R.string.product_upload_complete),
								SkinManager.getProductName(mContext)))
				.setContentText(uploadContainer.getResourceName());

		Notification notification = builder.getNotification();
		getNotificationManager().notify(uploadContainer.getNotificationID(),
				notification);
		uploadContainer.setStatus(Upload.UploadStatus.UploadStatusComplete);
		checkQueue(0);
	}

	/**
	 * Storage-limit failures link to Settings, show the quota message and open the OutOfSpace
	 * account dialog; other failures link to the parent folder and show the file name.
	 */
	@Override
	public void uploadFailed(Upload uploadContainer, boolean storageLimitReached) {
		ALog.out(uploadContainer.toString());
		mContext.sendBroadcast(new Intent(UploadController.BROADCAST_ID_UPLOAD));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				mContext);
		PendingIntent contentIntent;
		Intent i;
		if (storageLimitReached) {
			// goto settings
			i = new Intent(mContext, Settings.class);
		} else {
			i = new Intent(mContext, ResourceActivity.class);
			i.putExtra("res_key", uploadContainer.getParentResourceID());
		}
		contentIntent = PendingIntent.getActivity(mContext, uploadContainer.getNotificationID(), i, PendingIntent.FLAG_UPDATE_CURRENT);
		if (storageLimitReached) {
			builder.setSmallIcon(R.drawable.notif_upload)
					.setContentIntent(contentIntent)
					.setLargeIcon(
							BitmapFactory.decodeResource(
									mContext.getResources(),
									R.drawable.ic_launcher))
					.setTicker(mContext.getString(R.string.upload_error))
					.setAutoCancel(true)
					.setContentTitle(
							String.format(
									mContext.getString(R.string.product_upload_error),
									SkinManager.getProductName(mContext)))
					.setContentText(mContext.getString(R.string.storage_quota_has_been_reached));

			// delay the retry by 5 minutes
			uploadContainer.setFailedTime(System.currentTimeMillis()
					+ 300000L);
			// The failed time is set 300000 ms ahead, so the release check in checkUploadQueue
			// (now minus failed time over 30000) first passes about 330 seconds after this
			// failure, and the debug check about 301 seconds after it.
			WebSession.getInstance().requestAccountDialog(BusEvent.BusEventType.OutOfSpace, null);
		} else {

			builder.setSmallIcon(R.drawable.notif_upload)
					.setContentIntent(contentIntent)
					.setLargeIcon(
							BitmapFactory.decodeResource(
									mContext.getResources(),
									R.drawable.ic_launcher))
					.setTicker(mContext.getString(R.string.upload_error))
					.setAutoCancel(true)
					.setContentTitle(
							String.format(
									mContext.getString(R.string.product_upload_error),
									SkinManager.getProductName(mContext)))
					.setContentText(uploadContainer.getResourceName());
			// Ordinary failures start the retry clock now, so a release build retries just over 30
			// seconds later.
			uploadContainer.setFailedTime(System.currentTimeMillis());
		}

		Notification notification = builder.getNotification();
		getNotificationManager().notify(uploadContainer.getNotificationID(),
				notification);
		// mark as failed, the queue check moves it into the failed queue
		uploadContainer.setStatus(Upload.UploadStatus.UploadStatusFailed);
		checkQueue(0);
	}

	/**
	 * This and the other empty WebServiceClientListener callbacks do nothing here; only the upload
	 * callbacks above change queue state.
	 */
	@Override
	public void loginFailed() {
	}

	@Override
	public void gotDevicesList(List<DeviceObject> devices) {
	}

	@Override
	public void getDevicesFailed() {
	}

	@Override
	public void authFailed() {
	}

	@Override
	public void gotResourceList(List<ResourceObject> resources) {
	}

	@Override
	public void failedToGetResourceList(ResourceObject parentResource) {
	}

	@Override
	public void gotRootResource(String rootResourceID, DeviceObject device) {
	}

	@Override
	public void gotRootResourceForSync(String rootResourceID) {
	}

	@Override
	public void downloadedFile(RemoteResource object) {
	}

	@Override
	public void failedToDownloadFile(RemoteResource object) {
	}

	@Override
	public void failedToDownloadThumbnail(RemoteResource object) {
	}

	@Override
	public void receivedDownloadProgressForFile(String localPath, float progress) {
	}

	@Override
	public void triggerLogout(boolean flowRedirect) {
	}

	@Override
	public void deletedResource(ResourceObject res) {
	}

	@Override
	public void failedToDeleteResource(ResourceObject resource) {
	}

	/**
	 * Drops the upload when isEqual matches anything in either queue, so sending the same upload
	 * again while it is active or waiting to retry has no effect; otherwise it is appended and the
	 * queue is checked at once.
	 */
	public void addUploadToQueue(Upload uploadContainer) {

		// check if this is already in queue
		boolean existsInQueue = false;
		Iterator<Upload> uploadIterator = uploadQueue.iterator();
		while (uploadIterator.hasNext()) {
			Upload upload = uploadIterator.next();
			if (upload.isEqual(uploadContainer)) {
				existsInQueue = true;
				break;
			}
		}
		// check in the failed queue too
		uploadIterator = failedUploadQueue.iterator();
		while (uploadIterator.hasNext()) {
			Upload upload = uploadIterator.next();
			if (upload.isEqual(uploadContainer)) {
				existsInQueue = true;
				break;
			}
		}
		if (existsInQueue) {
			ALog.out("Upload already in queue - " + uploadContainer.toString());
		} else {
			ALog.out("Upload added to queue - " + uploadContainer.toString());
			uploadQueue.add(uploadContainer);
			checkQueue(0);
		}
	}

	/**
	 * Delay 0 always reschedules at once. A positive delay replaces the pending check only if it
	 * would run sooner, or if the pending one is already past due. Example: after
	 * checkQueue(20000) sets nextScheduledCheck to now+20000, a following checkQueue(60000)
	 * changes nothing, so the 20-second retry stands.
	 */
	public void checkQueue(long delay) {
		// called frequently from many places,
		// for certain delay values, do not process if checkqueue is called too
		// frequently
		if (delay == 0 || System.currentTimeMillis() + delay < nextScheduledCheck
				|| nextScheduledCheck < System.currentTimeMillis()) {
			nextScheduledCheck = System.currentTimeMillis() + delay;
			// Removing first keeps a single pending run of checkRunnable.
			queueCheckHandler.removeCallbacks(checkRunnable);
			queueCheckHandler.postDelayed(checkRunnable, delay);
		}
	}

	/**
	 * One scheduling pass. Status decides each upload's bucket: Cancelled and Complete are
	 * removed, Failed moves to failedUploadQueue, Uploading counts against MAX_CONCURRENT_UPLOADS,
	 * and Created becomes a start candidate.
	 */
	private void checkUploadQueue() {
		synchronized (mLock) {
			// Offline only schedules a recheck and ends this pass.
			if (!WebSession.isOnline()) {
				// offline: schedule another check
				if (GridApplication.currentApp().isDebugging()) {
					// Debug builds poll every 5 seconds while offline; the queues are left
					// untouched.
					checkQueue(5 * 1000);
				} else {
					// The pass ends here, so no later request in this pass replaces this retry.
					checkQueue(30 * 1000);
				}
				return;
			}

			int currentUploadCount = 0;
			ArrayList<Upload> completeUploads = new ArrayList<Upload>();
			ArrayList<Upload> uploadCreated = new ArrayList<Upload>();
			ArrayList<Upload> uploadFailed = new ArrayList<Upload>();
			// arrange into queues
			Iterator<Upload> it = uploadQueue.iterator();
			while (it.hasNext()) {
				Upload upload = it.next();
				switch (upload.getStatus()) {
				case UploadStatusCreated:
					uploadCreated.add(upload);
					break;
				case UploadStatusCancelled:
					completeUploads.add(upload);
					break;
				case UploadStatusComplete:
					completeUploads.add(upload);
					break;
				case UploadStatusFailed:
					uploadFailed.add(upload);
					break;
				case UploadStatusUploading:
					currentUploadCount++;
					break;
				}
			}
			// Failures from this pass join failedUploadQueue before the retry scan, so they are
			// judged by their failed time along with older failures.
			uploadQueue.removeAll(completeUploads);
			uploadQueue.removeAll(uploadFailed);

			// check to see if any failed uploads needs to be re-uploaded, if
			// yes
			// then move into the back of the main queue
			failedUploadQueue.addAll(uploadFailed);
			ArrayList<Upload> reUploadQueue = new ArrayList<Upload>();
			it = failedUploadQueue.iterator();
			while (it.hasNext()) {
				Upload upload = it.next();
				// Debug builds retry after 1 second instead of FAILED_UPLOAD_RETRY_RATE; either
				// way the upload is reset to Created and goes to the back of uploadQueue.
				if (GridApplication.currentApp().isDebugging()) {
					if ((System.currentTimeMillis() - upload.getFailedTime()) > 1000) {
						ALog.out("failed diff "
								+ (System.currentTimeMillis() - upload
										.getFailedTime()));
						upload.setStatus(Upload.UploadStatus.UploadStatusCreated);
						reUploadQueue.add(upload);
					}
				} else {
					if ((System.currentTimeMillis() - upload.getFailedTime()) > (FAILED_UPLOAD_RETRY_RATE)) {
						ALog.out("failed diff "
								+ (System.currentTimeMillis() - upload
										.getFailedTime()));
						upload.setStatus(Upload.UploadStatus.UploadStatusCreated);
						reUploadQueue.add(upload);
					}
				}
			}
			failedUploadQueue.removeAll(reUploadQueue);
			// uploadCreated was filled before this step, so re-queued uploads can start no sooner
			// than the next pass.
			uploadQueue.addAll(reUploadQueue);

			ALog.out("queue :" + uploadQueue.toString());
			ALog.out("failedqueue :" + failedUploadQueue.toString());

			// Starts only the first Created upload in queue order, and marks it Uploading before
			// handing it to the client so later passes count it as running.
			if (currentUploadCount < MAX_CONCURRENT_UPLOADS
					&& uploadCreated.size() > 0) {
				// upload!!
				Upload nextUpload = uploadCreated.get(0);
				nextUpload.setStatus(Upload.UploadStatus.UploadStatusUploading);
				getApiClient().createUpload(nextUpload);

				if (mListener != null) {
					// Reports how many uploads were Created at the start of this pass, including
					// the one just started: three waiting gives 3.
					mListener.queueHasProgressed(uploadCreated.size());
				}
			} else if (uploadFailed.size() > 0) {
				// nothing to start now, check again soon to retry the failed
				// uploads
				if (GridApplication.currentApp().isDebugging()) {
					checkQueue(5 * 1000);
				} else {
					checkQueue(20 * 1000);
				}
			}

			// check to see if our queue is complete
			if (uploadQueue.size() == 0 && failedUploadQueue.size() == 0) {
				ALog.out("Queue has completed");
				if (mListener != null) {
					mListener.queueHasCompleted();
				}
			} else {
				// uploads pending, check in 1min
				checkQueue(60 * 1000);
			}
		}
	}

	@Override
	public void gotAWSCredentials(AWSCredentialsObject c) {
	}

	@Override
	public void failedToGetAWSCredentials() {
	}

	@Override
	public void updatedDevice(String response) {
	}

	@Override
	public void failedToGetDeviceUsage(DeviceObject device) {
	}

	@Override
	public void gotUsage(DeviceObject device, UsageFlowResponse response) {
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
	public void gotEventList(DeviceObject device, List<ResourceObject> resources) {
	}

	@Override
	public void signupWasSuccessful(String session, String userID) {
	}

	@Override
	public void signupFailed() {
	}

	@Override
	public void gotAccountLicence(LicenceFlowResponse licenceResponse) {
	}

	@Override
	public void failedToGetAccountLicence() {
	}

	@Override
	public void gotDeviceLicence(DeviceObject device,
			DeviceLicenceFlowResponse licenceResponse) {
	}

	@Override
	public void failedToGetDeviceLicence(DeviceObject device) {
	}

	@Override
	public void authWasSuccessful(String session, String userID,
			String userName, String deviceID) {
	}

	@Override
	public void gotDeviceInfo(DeviceObject device,
			DeviceInfoFlowResponse deviceInfoFlowResponse) {}

	@Override
	public void failedToGetDeviceInfo(DeviceObject device) {
	}

	@Override
	public void folderCreated(String resourceID, String folderName) {
	}

	// notification related stuff
	public NotificationManager getNotificationManager() {
		// Looked up from the context once, then cached for all later notifications.
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return mNotificationManager;
	}

	/**
	 * Implemented by UploadService. queueHasProgressed follows each started upload, and
	 * queueHasCompleted follows every pass that finds both queues empty.
	 */
	public interface UploadControllerListener {
		public void queueHasProgressed(int remainingUploads);

		public void queueHasCompleted();
	}

	@Override
	public void validatedUser(String token, String userName, String deviceID) {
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
	public void gotVersion(String version, String url) {
	}

	@Override
	public void initiatedBackup(boolean status, String message) {
	}

	@Override
	public void completedBackup(boolean status) {
	}

	@Override
	public void gotBackupHistory(boolean status, List<BackupObject> backups) {
	}

	@Override
	public void gotShareList(boolean status, List<ShareObject> shares) {
	}

	@Override
	public void gotSharedToList(boolean status, List<ShareObject> shares) {
	}

	@Override
	public void gotDownloadLink(ResourceObject resource, String buffer) {
	}

	@Override
	public void updatedShare(boolean status, ShareObject share) {
	}

	@Override
	public void removedMember(boolean status, String email) {
	}

	@Override
	public void removedShare(boolean status, ShareObject share) {
	}

	@Override
	public void gotMembersList(boolean status, List<ShareMemberObject> members) {
	}

	@Override
	public void updatedName(boolean status) {
	}
}
