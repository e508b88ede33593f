/*
 * Runs a serial upload queue for camera-roll backup. addUploadToQueue adds uploads, and checkQueue
 * posts a runnable to a Handler that calls checkUploadQueue. That pass sorts uploads by status,
 * holds failed ones for 30 seconds before retrying them, and starts at most one pending upload
 * through the web client. The client's upload callbacks update each Upload's status and call
 * checkQueue, so the next pass removes or retries the upload; results go to the
 * BackupTransferListener.
 */
package com.norraria.lib.service;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.norraria.lib.Connectivity;
import com.norraria.lib.model.GCSCredentials;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupTransferManager extends AbsTransferManager {

	// ------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------
	private static int MAX_CONCURRENT_UPLOADS = 1;
	// 30 seconds
	private static int FAILED_UPLOAD_RETRY_RATE = 30 * 1000;

	// ------------------------------------------------------------------------
	// Properties
	// ------------------------------------------------------------------------
	private List<Upload> uploadQueue = new ArrayList<Upload>();
	private List<Upload> failedUploadQueue = new ArrayList<Upload>();
	/**
	 * Holds the credentials of failed uploads, keyed by local path, so that a re-added upload for
	 * that path can reuse them.
	 */
	private Map<String, GCSCredentials> cachedUploadCreds = new HashMap<String, GCSCredentials>();
	private Object mLock = new Object();

	private Context mContext;

	private BackupTransferListener mListener;

	private Runnable checkRunnable = new Runnable() {

		@Override
		public void run() {
			checkUploadQueue();
		}
	};

	/**
	 * Created with the object, so it posts to the looper of the thread that constructs this
	 * manager.
	 */
	private Handler queueCheckHandler = new Handler();
	private long nextScheduledCheck = System.currentTimeMillis();

	// ------------------------------------------------------------------------
	// Public API
	// ------------------------------------------------------------------------
	public BackupTransferManager(BackupTransferListener listener, Context context) {
		this.mListener = listener;
		this.mContext = context;

		if (this.mListener == null) {
			throw new IllegalArgumentException(
					"BackupTransferListener must not be null.");
		}
	}
	
	/**
	 * Empties both queues and removes any posted check; this does not call the web client for an
	 * upload already handed to it.
	 */
	public void cancel(){
		synchronized (mLock) {
			this.uploadQueue.clear();
			this.failedUploadQueue.clear();
		}		
		if (this.queueCheckHandler != null){
			this.queueCheckHandler.removeCallbacks(this.checkRunnable);
		}
	}

	public void checkQueue(long delay) {
		// Reschedules only if the new time is sooner than the posted one, or if the posted one has
		// already passed. For example, with a check due in 60 s, checkQueue(0) moves it to now,
		// while checkQueue(90000) leaves the 60 s check in place.
		if (System.currentTimeMillis() + delay < nextScheduledCheck
				|| nextScheduledCheck < System.currentTimeMillis()) {
			nextScheduledCheck = System.currentTimeMillis() + delay;
			this.queueCheckHandler.removeCallbacks(this.checkRunnable);
			this.queueCheckHandler.postDelayed(this.checkRunnable, delay);
		}
	}

	private void checkUploadQueue() {
		synchronized (mLock) {
			if (!WebSession.isOnline()) {
				checkQueue(30000);
				return;
			}

			// Turning camera-roll backup off empties both queues, so this same pass finds nothing
			// and reports the backup as completed.
			if (!WebSession.getInstance().shouldBackupCameraRoll()) {
				this.uploadQueue.clear();
				this.failedUploadQueue.clear();
			}

			int currentUploadCount = 0;
			ArrayList<Upload> completedUploads = new ArrayList<Upload>();
			ArrayList<Upload> pendingUploads = new ArrayList<Upload>();
			ArrayList<Upload> failedUploads = new ArrayList<Upload>();

			for (Upload upload : this.uploadQueue) {
				switch (upload.getStatus()) {
				case UploadStatusComplete:
				case UploadStatusCancelled:
					completedUploads.add(upload);
					break;

				case UploadStatusFailed:
					failedUploads.add(upload);
					break;

				case UploadStatusCreated:
					pendingUploads.add(upload);
					break;

				case UploadStatusUploading:
					currentUploadCount++;
					break;

				default:
					break;
				}
			}

			this.uploadQueue.removeAll(completedUploads);
			this.uploadQueue.removeAll(failedUploads);

			this.failedUploadQueue.addAll(failedUploads);

			final ArrayList<Upload> uploadsToRetry = new ArrayList<Upload>();
			for (Upload failedUpload : this.failedUploadQueue) {
				// An upload is retried once more than 30 s have passed since its failure. For
				// example, if it failed at t, a pass at t+45000 gives 45000 > 30000, so it is
				// reset to created and moved back to the main queue. It is not in this pass's
				// pending list, so it starts on a later pass.
				if (System.currentTimeMillis() - failedUpload.getFailedTime() > BackupTransferManager.FAILED_UPLOAD_RETRY_RATE) {
					ALog.out("failed diff "
							+ (System.currentTimeMillis() - failedUpload
									.getFailedTime()));
					failedUpload.setStatus(Upload.UploadStatus.UploadStatusCreated);
					uploadsToRetry.add(failedUpload);
				}
			}
			this.failedUploadQueue.removeAll(uploadsToRetry);

			this.uploadQueue.addAll(uploadsToRetry);

			ALog.out("queue :" + this.uploadQueue.toString());
			ALog.out("failedqueue :" + this.failedUploadQueue.toString());
			ALog.out("pendingqueue :" + pendingUploads.toString());

			if (currentUploadCount < BackupTransferManager.MAX_CONCURRENT_UPLOADS
					&& pendingUploads.size() > 0) {
				// With Wi-Fi-only sync and no Wi-Fi, a toast is shown and nothing starts; because
				// the queue is not empty, another pass is still scheduled in 60 seconds.
				if (WebSession.getInstance().wifiSyncOnly()
						&& !Connectivity.isConnectedOverWifi(this.mContext)) {
					Toast.makeText(this.mContext, "Waiting for WIFI",
							Toast.LENGTH_SHORT).show();
				} else {
					// Only the first pending upload starts per pass; marking it uploading before
					// the call keeps the next pass from starting it again.
					Upload nextUpload = pendingUploads.get(0);
					nextUpload.setStatus(Upload.UploadStatus.UploadStatusUploading);
					this.getApiClient().createUpload(nextUpload);
				}
			} else if (failedUploads.size() > 0) {
				// The failed uploads are still in one of the two queues, so the checkQueue(60000)
				// below also runs and, being sooner, replaces this 90 s schedule.
				checkQueue(90000);
				if (mListener != null) {
					mListener.backupHasErrored();
				}
			}

			if (this.uploadQueue.size() == 0
					&& this.failedUploadQueue.size() == 0
					&& pendingUploads.size() == 0) {
				ALog.out("Queue has completed");
				if (mListener != null) {
					mListener.backupHasCompleted();
				}
			} else {
				checkQueue(60000);
			}
		}
	}

	public void addUploadToQueue(Upload upload) {

		if (upload.getGoogleCredentials() == null
				&& this.cachedUploadCreds.containsKey(upload.getLocalPath())) {
			upload.setGoogleCredentials(this.cachedUploadCreds.get(upload
					.getLocalPath()));
		}

		// Duplicates are checked with isEqual against both the active and the failed queue, so an
		// upload waiting to retry is not queued a second time.
		boolean existsInQueue = false;
		for (final Upload existingUpload : this.uploadQueue) {
			if (existingUpload.isEqual(upload)) {
				existsInQueue = true;
				break;
			}
		}

		for (final Upload existingUpload : this.failedUploadQueue) {
			if (existingUpload.isEqual(upload)) {
				existsInQueue = true;
				break;
			}
		}

		if (existsInQueue) {
			// item is already in queue
			ALog.out("Upload already in queue - " + upload.toString());
		} else {
			// item is not
			ALog.out("Upload added to queue - " + upload.toString());
			this.uploadQueue.add(upload);

			checkQueue(0);
		}
	}

	/**
	 * Returns a new list with active and pending uploads first, then failed ones; the Upload
	 * objects themselves are shared with the queues.
	 */
	public List<Upload> getUploadQueue() {
		ArrayList<Upload> uploads = new ArrayList<Upload>();

		uploads.addAll(this.uploadQueue);
		uploads.addAll(this.failedUploadQueue);

		return uploads;
	}

	@Override
	public void uploadCancelled(Upload upload) {
		// Marking the upload cancelled lets the next pass drop it from the queue the same way as a
		// completed upload.
		upload.setStatus(Upload.UploadStatus.UploadStatusCancelled);
		ALog.out(upload.toString());
		checkQueue(0);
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

	// ------------------------------------------------------------------------
	// WebServiceClientListener Implementation
	// ------------------------------------------------------------------------
	@Override
	public void uploadStarted(Upload upload) {
		ALog.out(upload.toString());

		upload.setStatus(Upload.UploadStatus.UploadStatusUploading);
		upload.setFailedTime(0);
		upload.resetUploadedBytes();
	}

	@Override
	public void uploadProgressed(Upload upload, float percentage) {
		if (mListener != null) {
			mListener.backupUploadProgress(upload);
		}
	}

	@Override
	public void uploadComplete(Upload upload) {

		ALog.out(upload.toString());

		this.cachedUploadCreds.remove(upload.getLocalPath());
		upload.setStatus(Upload.UploadStatus.UploadStatusComplete);
		checkQueue(0);

		if (mListener != null) {
			mListener.backupHasProgressed(upload);
		}
	}

	@Override
	public void uploadFailed(Upload upload, boolean hasReachedQuota) {

		if (upload != null) {

			if (upload.getGoogleCredentials() != null) {
				this.cachedUploadCreds.put(upload.getLocalPath(),
						upload.getGoogleCredentials());
			}

			ALog.out(upload.toString());

			// On a quota error the listener is told, the status is left as it was, and no queue
			// check is scheduled from here; any other failure is marked failed, so the next pass
			// moves it to the retry list.
			if (hasReachedQuota) {
				if (mListener != null) {
					mListener.backupHasFailed(upload, hasReachedQuota);
				}
			} else {
				upload.setStatus(Upload.UploadStatus.UploadStatusFailed);
				checkQueue(0);
			}
		}
	}

	// ------------------------------------------------------------------------
	// Inner Interfaces
	// ------------------------------------------------------------------------
	public interface BackupTransferListener {

		public void backupHasProgressed(Upload upload);

		public void backupHasCompleted();

		public void backupHasErrored();

		public void backupUploadProgress(Upload upload);

		public void backupHasFailed(Upload upload, boolean hasReachedQuota);
	}
}
