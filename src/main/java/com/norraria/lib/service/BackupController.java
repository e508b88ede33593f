/*
 * Runs a camera-roll backup one media item at a time. Albums are fetched asynchronously and
 * sorted, and their selection is restored from shared preferences. For each selected album, the
 * controller makes sure a server folder exists and merges that folder's listing into an index of
 * names already uploaded. It then queues the next missing item with BackupTransferManager, whose
 * completion callback triggers the next scan, until the album and then the whole sorted list is
 * exhausted. State changes and progress go out as broadcast intents and as calls to the listener,
 * and the shared album list and name index link every step.
 */
package com.norraria.lib.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.norraria.lib.Connectivity;
import com.norraria.lib.model.BackupMediaItem;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.BusEvent;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.PhotoAlbum;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.service.ui.AlbumFetchAsync;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.flow.ResourceListFlowRequest;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives album results from AlbumFetchAsync and per-upload results from the
 * BackupTransferManager it creates, and keeps the backup loop going from those callbacks.
 */
public class BackupController extends AbsBackupController implements AlbumFetchAsync.OnAlbumFetchListener, BackupTransferManager.BackupTransferListener {
	/**
	 * Action strings for intents sent with sendBroadcast through postNotification; receivers must
	 * match these exact values.
	 */
	public static final String BROADCAST_ID_SYNC_START = "com.jdi.bc_id_sync_start";
	public static final String BROADCAST_ID_SYNC_UPDATED_LIST = "com.jdi.bc_id_sync_update";
	public static final String BROADCAST_ID_SYNC_COMPLETE = "com.jdi.bc_id_sync_comp";
	public static final String BROADCAST_ID_SYNC_UPLOAD_COMPLETE = "com.jdi.bc_id_upl_comp";
	public static final String BROADCAST_ID_SYNC_UPLOAD_FAILED = "com.jdi.bc_id_upl_failed";
	public static final String BROADCAST_ID_ALBUM_SCAN_START = "com.jdi.bc_id_album_start";
	public static final String BROADCAST_ID_ALBUM_SCAN_COMPLETE = "com.jdi.bc_id_album_complete";
	public static final String BROADCAST_ID_ALBUM_SCAN_PROGRESSED = "com.jdi.bc_id_album_progressed";

	/**
	 * Sent from setState whenever the state changes, and on every entry to the uploading state.
	 */
	public static final String BROADCAST_ID_STATUS_CHANGED = "com.jdi.bc_id_status_change";

	/**
	 * Sent from backupUploadProgress with the progress value under BROADCAST_EXTRA_UPLOAD, at most
	 * once per NOTIFICATION_THROTTLE.
	 */
	public static final String BROADCAST_ID_UPLOAD_PROGRESS_CHANGED = "com.jdi.bc_id_upload_progress_change";

	public static final String BROADCAST_EXTRA_UPLOAD = "com.jdi.bc_id_upload_extra";

	public static final String PHOTO_FOLDER_NAME = "Photos";

	/**
	 * startSync treats ParsingAssets, PreparingUpload and Uploading as a pass already running; the
	 * other values allow a new pass.
	 */
	public static enum BackupControllerState {
		BackupControllerStateParsingAssets, BackupControllerStatePreparingUpload, BackupControllerStateUploading, BackupControllerStateStopped, BackupControllerStateCompleted, BackupControllerStateFailed, BackupControllerStateOutOfSpace, BackupControllerStateLicenceExpired, BackupControllerStateLowBattery, BackupControllerStateWaitingForWifi
	}

	/**
	 * syncHasProgressed receives getRemainingUploadCount(); syncHasCompleted receives true only
	 * from pauseBackup.
	 */
	public interface BackupControllerListener {
		public void syncHasProgressed(int outstanding);

		public void syncHasCompleted(boolean backupPaused, int uploaded);

		public void syncHasErrored();

		public void syncHasFailed();

		public void syncWaitingForWifi();
	}

	/**
	 * Milliseconds between progress broadcasts: with a broadcast at time T, a callback at T+200 is
	 * dropped and one at T+600 is sent.
	 */
	private static long NOTIFICATION_THROTTLE = 500;

	private BackupControllerState mState = BackupControllerState.BackupControllerStateStopped;

	/**
	 * Replaced in place by gotAlbums, so references from getAlbums stay valid while their contents
	 * change.
	 */
	private List<PhotoAlbum> localAlbums = new ArrayList<PhotoAlbum>();

	/**
	 * Album being uploaded; nextAlbum continues from its index, null means start from the first
	 * album, and stopSync resets it.
	 */
	private PhotoAlbum currentBackupAlbum;
	private AlbumFetchAsync task;

	private Context mContext;
	private NotificationManager mNotificationManager;

	private Object mAlbumLock = new Object();
	/**
	 * Set by prepareToDestroy; both postNotification bodies then send nothing.
	 */
	private boolean isDestroyed = false;
	private BackupControllerListener mListener;
	/**
	 * While true, backupShouldProceed returns false, so each step of a running pass stops at its
	 * next check.
	 */
	private boolean pickingAlbums = false;
	/**
	 * Only startSync reads this; a pass already running is not affected.
	 */
	private boolean paused = false;
	private long lastUploadNotification = 0;

	// album path -> names of files already on the server
	private Map<String, Map<String, Boolean>> fileIndices = new HashMap<String, Map<String, Boolean>>();

	private BackupTransferManager backupManager;
	/**
	 * Set when an item is picked, read in backupHasProgressed to time it.
	 */
	private long currentItemStartTime;
	private long totalUploadTime;

	private BackupMediaItem currentUploadAsset;
	/**
	 * Counts finished uploads across albums until backupHasCompleted reports and resets it.
	 */
	private int uploadedCount;

	/**
	 * Preference file and key holding a JSON array of selected album paths.
	 */
	private static final String ALBUM_PREFERENCES = "albums.pref";
	private static final String ALBUM_PREF = "albums";

	public BackupController(Context context, BackupControllerListener listener) {
		mListener = listener;
		mContext = context;

		backupManager = new BackupTransferManager(this, mContext);
	}

	/**
	 * Returns the list object itself; the lock is held only while the reference is read.
	 */
	public List<PhotoAlbum> getAlbums() {
		synchronized (mAlbumLock) {
			return localAlbums;
		}
	}

	/**
	 * forceDBrefresh discards the cached albums, which sends this pass through a fresh album fetch
	 * instead of preScanAlbums.
	 */
	public void startSync(boolean forceDBrefresh) {
		ALog.out();

		// Besides returning false, this can switch the state to WaitingForWifi.
		if (backupShouldProceed() == false)
			return;

		// Calls made while a pass is parsing, preparing or uploading do nothing, so a second pass
		// is not started on top of the first.
		if (getState() != BackupControllerState.BackupControllerStateParsingAssets && getState() != BackupControllerState.BackupControllerStateUploading && getState() != BackupControllerState.BackupControllerStatePreparingUpload) {
			if (WebSession.getInstance().isLicenceExpired()) {
				WebSession.getInstance().requestAccountDialog(BusEvent.BusEventType.ExpiredUpload, null);
				setState(BackupControllerState.BackupControllerStateLicenceExpired);
				return;
			}

			if (isPaused() == true)
				return;

			getApiClient().initiateBackup();

			postNotification(BROADCAST_ID_SYNC_START);

			if (forceDBrefresh)
				localAlbums.clear();

			// With cached albums, the controller goes straight to indexing and uploading;
			// otherwise it fetches albums first, and the task is started with true here and with
			// false in refreshAlbums.
			if (localAlbums.size() > 0) {
				preScanAlbums();
			} else {
				if (getState() != BackupControllerState.BackupControllerStateParsingAssets) {
					setState(BackupControllerState.BackupControllerStateParsingAssets);
					task = new AlbumFetchAsync(this, mContext);
					task.execute(true);
				}
			}

		}
	}

	public void nudgeQueue() {
		ALog.out();
		backupManager.checkQueue(0);
	}

	public boolean isPickingAlbums() {
		return pickingAlbums;
	}

	public void setPickingAlbums(boolean pickingAlbums) {
		this.pickingAlbums = pickingAlbums;
	}

	/**
	 * Builds fileIndices from the children already cached under each selected album's server
	 * folder, without a network request. Only photos and movies whose state is "active" (any case)
	 * count, keyed by readable name. Albums with no folder, no file children or no matching files
	 * get no entry, so their items are not treated as backed up. The album walk then starts from
	 * currentBackupAlbum.
	 */
	private void preScanAlbums() {
		if (backupShouldProceed()) {
			setState(BackupControllerState.BackupControllerStateParsingAssets);

			synchronized (mAlbumLock) {
				for (PhotoAlbum album : localAlbums) {
					if (album.isSelected()) {
						DeviceObject device = WebSession.getInstance().getCurrentDeviceOrNull();
						if (device == null)
							continue;

						ResourceObject albumFolder = getFolderForAlbum(album);
						if (albumFolder == null) {
							// handle folder not existing, will create
							continue;
						}

						// A null result means the folder's children are not loaded, so the album
						// is skipped rather than indexed as empty.
						List<ResourceObject> resources = albumFolder.getChildrenOfType(BaseResourceObject.ResourceType.ResourceTypeFile);

						if (resources == null)
							continue;

						Map<String, Boolean> map = new HashMap<String, Boolean>();

						for (ResourceObject file : resources) {
							if (file.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto || file.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMovie) {
								if (file.readableName() != null && file.getState().equalsIgnoreCase("active"))
									map.put(file.readableName(), true);
							}
						}

						if (map.size() > 0) {
							fileIndices.put(album.getAlbumPath(), map);
						}
					}
				}
			}
			backupNextAlbum(false);
		}
	}

	/**
	 * Unselected albums are passed over by recursing, for example with A and C selected and B not,
	 * finishing A leads through B to C. Once nextAlbum returns null, the pass is stopped and
	 * completion is reported.
	 */
	private void backupNextAlbum(boolean foundAbortedItem) {
		if (backupShouldProceed()) {
			PhotoAlbum nextAlbum = nextAlbum();

			if (nextAlbum != null) {
				currentBackupAlbum = nextAlbum;

				if (currentBackupAlbum.isSelected()) {
					uploadAlbum(currentBackupAlbum);
				} else {
					backupNextAlbum(foundAbortedItem);
				}
			} else {
				// stopSync clears currentBackupAlbum so the next pass starts at the first album;
				// backupHasCompleted then sets Completed, which stopSync leaves in place.
				stopSync();
				backupHasCompleted();
			}
		}
	}

	/**
	 * If the album has no server folder, the controller only requests its creation; folderCreated
	 * re-lists the device root and calls back here, and the folder is then found. Otherwise the
	 * folder's contents are fetched, merged into the album's index and the first item is uploaded.
	 */
	private void uploadAlbum(final PhotoAlbum album) {
		if (album == null)
			return;

		if (backupShouldProceed() && getState() != BackupControllerState.BackupControllerStateStopped) {
			setState(BackupControllerState.BackupControllerStatePreparingUpload);
			// create folder on server

			// check if the folder on the server exists first, don't want to rely
			// on web session
			final ResourceObject res = getFolderForAlbum(album);

			if (res == null) {
				if (getCurrentDeviceRoot() != null)
					getApiClient().createFolder(getCurrentDeviceRoot(), album.getAlbumName());
			} else {
				try {
					getApiClient().getContentsOfResource(res, new ResourceListFlowRequest.FolderListCallback() {
						@Override
						public void gotFolderList(boolean success) {
							if (success) {
								Map<String, Boolean> map;

								// merge the folder listing into the map of
								// uploaded items
								map = fileIndices.get(album.getAlbumPath());
								if (map == null) {
									map = new HashMap<String, Boolean>();
									fileIndices.put(album.getAlbumPath(), map);
								}

								// Names are only added, so entries from preScanAlbums or earlier
								// uploads stay in the map.
								List<ResourceObject> resources = res.getChildrenNoSort();

								for (ResourceObject file : resources) {
									if (file.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto || file.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMovie) {
										if (file.readableName() != null && file.getState().equalsIgnoreCase("active")) {
											map.put(file.readableName(), true);
										}
									}
								}

								uploadNextAssetToAlbum(album);
							} else {
								stopSync();
								setState(BackupControllerState.BackupControllerStateFailed);
							}

						}
					});
				} catch (WebServiceClient.RequestNotValidException e) {
					e.printStackTrace();
					stopSync();
					setState(BackupControllerState.BackupControllerStateFailed);
				}
				// Logged as soon as the listing request is issued, before its callback runs.
				ALog.out("ready to actually upload! " + album.getAlbumName());
			}
		}
	}

	/**
	 * Searches the cached folder children of the device root for an exact, case-sensitive name
	 * match and returns the first one; it makes no request. It returns null when there is no
	 * device, root, child list or match.
	 */
	private ResourceObject getFolderForAlbum(PhotoAlbum album) {
		// check if the folder on the server exists first, don't want to rely on
		// web session
		DeviceObject device = WebSession.getInstance().getCurrentDeviceOrNull();
		if (device != null && device.getRootResource() != null) {
			List<ResourceObject> list = device.getRootResource().getChildrenOfType(BaseResourceObject.ResourceType.ResourceTypeFolder);

			if (list != null)
				for (ResourceObject object : list) {
					if (object != null && (album != null && object.readableName().equals(album.getAlbumName()))) {
						return object;
					}
				}
		}

		return null;
	}

	/**
	 * Walks albums by list position, for example with three albums and the current one at index 2,
	 * 3 is not below 3, so null ends the pass. If the current album is no longer in the list,
	 * indexOf gives -1 and null is also returned.
	 */
	private PhotoAlbum nextAlbum() {
		if (currentBackupAlbum != null) {
			int index = localAlbums.indexOf(currentBackupAlbum);
			if (index >= 0) {
				// we need to figure out next album in sequence
				if (index + 1 < localAlbums.size()) {
					return localAlbums.get(index + 1);
				}
			}
		} else {
			if (localAlbums.size() > 0) {
				return localAlbums.get(0);
			}
		}

		// end of the albums
		return null;
	}

	private ResourceObject getCurrentDeviceRoot() {
		DeviceObject deviceObject = WebSession.getInstance().getCurrentDeviceOrNull();
		if (deviceObject == null)
			return null;

		return deviceObject.getRootResource();
	}

	/**
	 * Scans on a new thread and queues at most one upload per call; the next call comes from
	 * backupHasProgressed. The first skipped, non-aborted item is held as a fallback, and aborted
	 * skipped items seen before it only set a flag. Once a fallback is held, the guard no longer
	 * matches, so a later skipped item is uploaded as a normal item. For example, with S1 and S2
	 * both skipped, S1 is held and S2 is uploaded.
	 */
	protected void uploadNextAssetToAlbum(final PhotoAlbum album) {
		ALog.out();
		if (backupShouldProceed() == false || getState() == BackupControllerState.BackupControllerStateStopped) {
			return;
		}

		// Lets the worker thread run the end-of-album step on the main thread.
		final Handler uiCaller = new Handler(Looper.getMainLooper());

		new Thread(new Runnable() {
			@Override
			public void run() {
				BackupMediaItem nextSkippedPhoto = null;
				boolean foundAsset = false;
				boolean foundAbortedAsset = false;

				List<BackupMediaItem> photos = album.getPhotos();

				for (BackupMediaItem photo : photos) {
					if (!photo.isExcluded() && !photoIsBackedUp(photo)) {
						if (photo.isSkipped() && nextSkippedPhoto == null) {
							if (photo.isAborted()) {
								foundAbortedAsset = true;
								continue;
							}
							nextSkippedPhoto = photo;
							continue;
						}

						foundAsset = true;

						currentItemStartTime = System.currentTimeMillis();

						String path = photo.getFilePath();

						DeviceObject dev = WebSession.getInstance().getCurrentDeviceOrNull();
						ResourceObject parent = getFolderForAlbum(album);

						// Queues the item only when the local path, current device and server
						// folder are all present.
						if (path != null && dev != null && parent != null) {
							ALog.out("uploading " + path);
							Upload ul = new Upload();
							ul.setLocalPath(path);
							ul.setDestinationIsDevice(true);
							ul.setParentResourceID(parent.getResourceID());
							ul.setResourceName(photo.getFilename());
							ul.setTargetDeviceID(dev.getComputerID());

							backupManager.addUploadToQueue(ul);
							// Entering Uploading broadcasts STATUS_CHANGED for every item, even
							// when the state is unchanged.
							setState(BackupControllerState.BackupControllerStateUploading);
						}

						// give the user some feedback as to which item we are
						// currently uploading
						setCurrentUploadAsset(photo);
						break;
					}
				}
				
				ALog.out();

				if (foundAsset == false) {
					if (nextSkippedPhoto != null) {
						currentItemStartTime = System.currentTimeMillis();

						String path = nextSkippedPhoto.getFilePath();
						DeviceObject dev = WebSession.getInstance().getCurrentDeviceOrNull();
						ResourceObject parent = getFolderForAlbum(album);

						if (path != null && dev != null && parent != null) {
							Upload ul = new Upload();
							ul.setLocalPath(path);
							ul.setDestinationIsDevice(true);
							ul.setParentResourceID(parent.getResourceID());

							// The name is cut from the path after the last slash, for example
							// "/sdcard/DCIM/IMG_1.jpg" gives "IMG_1.jpg"; with no slash,
							// lastIndexOf gives -1 and the whole path is used.
							ul.setResourceName(path.substring(path.lastIndexOf("/") + 1));
							ul.setTargetDeviceID(dev.getComputerID());

							backupManager.addUploadToQueue(ul);
							setState(BackupControllerState.BackupControllerStateUploading);
						}
						// give the user some feedback as to which item we are
						// currently uploading
						setCurrentUploadAsset(nextSkippedPhoto);
					} else {
						ALog.out("no more uploads found in this album");

						// Copied to a final local so the posted Runnable can read it.
						final boolean aborted = foundAbortedAsset;

						uiCaller.post(new Runnable() {
							@Override
							public void run() {
								try {
									// The listing result is ignored, and backupNextAlbum runs
									// right away without waiting for it.
									getApiClient().getContentsOfResource(getFolderForAlbum(currentBackupAlbum), new ResourceListFlowRequest.FolderListCallback() {
										@Override
										public void gotFolderList(boolean success) {

										}
									});
								} catch (WebServiceClient.RequestNotValidException e) {
									e.printStackTrace();
								}
								backupNextAlbum(aborted);
							}
						});
					}
				}
			}
		}).start();

	}

	private void setCurrentUploadAsset(BackupMediaItem photo) {
		ALog.out(photo.getFilePath());
		currentUploadAsset = photo;
	}

	public BackupMediaItem getCurrentUploadAsset() {
		return currentUploadAsset;
	}

	/**
	 * Looks up the map by photo.getFolder(), while maps are stored under album.getAlbumPath(), so
	 * a match needs these two strings to be equal. Only whether the name is present counts.
	 */
	protected boolean photoIsBackedUp(BackupMediaItem photo) {
		Map<String, Boolean> map = fileIndices.get(photo.getFolder());

		if (map != null && map.get(photo.getFilename()) != null) {
			// file already exists on server
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Called before each step, so turning off camera-roll backup or losing Wi-Fi with wifi-only
	 * set halts the pass at its next step. Only the Wi-Fi case records a state.
	 */
	private boolean backupShouldProceed() {
		if (isPickingAlbums() || WebServiceClient.isBlackberryAndroidRuntime() || !WebSession.getInstance().shouldBackupCameraRoll()) {
			return false;
		}

		if (WebSession.getInstance().wifiSyncOnly() && !Connectivity.isConnectedOverWifi(mContext)) {
			setState(BackupControllerState.BackupControllerStateWaitingForWifi);
			return false;
		}

		return true;
	}

	/**
	 * Cancels the album fetch and the transfers and forgets the current album and item.
	 * fileIndices and uploadedCount are kept. A Completed state is left as it is so the completion
	 * just reported stays visible.
	 */
	public void stopSync() {
		ALog.out();

		if (task != null) {
			task.cancel(true);
		}

		backupManager.cancel();
		currentUploadAsset = null;
		currentBackupAlbum = null;
		task = null;

		if (getState() != BackupControllerState.BackupControllerStateCompleted) {
			setState(BackupControllerState.BackupControllerStateStopped);
		}
	}

	/**
	 * Stops any pass and refetches albums with false passed to the task; it returns true in every
	 * case.
	 */
	public boolean refreshAlbums() {
		ALog.out();
		// want to cancel any current syncs and start the grab lookup again
		if (getState() != BackupControllerState.BackupControllerStateStopped) {
			stopSync();
		}

		ALog.out();

		localAlbums.clear();
		setState(BackupControllerState.BackupControllerStateParsingAssets);
		task = new AlbumFetchAsync(this, mContext);
		task.execute(false);
		return true;
	}

	public NotificationManager getNotificationManager() {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return mNotificationManager;
	}

	@Override
	public void folderCreated(String resourceID, String parentResource) {
		if (getCurrentDeviceRoot() != null && getCurrentDeviceRoot().getResourceID().equals(parentResource)) {
			try {
				getApiClient().getContentsOfResource(getCurrentDeviceRoot(), new ResourceListFlowRequest.FolderListCallback() {
					@Override
					public void gotFolderList(boolean success) {
						if (success) {
							uploadAlbum(currentBackupAlbum);
						} else {
							stopSync();
							setState(BackupControllerState.BackupControllerStateFailed);
						}
					}
				});
			} catch (WebServiceClient.RequestNotValidException e) {
				e.printStackTrace();
				stopSync();
				setState(BackupControllerState.BackupControllerStateFailed);
			}
		}
	}

	/**
	 * ****************************************************
	 * ALBUM FETCH ASYNC CALLBACKS *
	 * *****************************************************
	 */
	@Override
	public void startedFetchingAlbums() {
		ALog.out();
		postNotification(BROADCAST_ID_ALBUM_SCAN_START);
	}

	/**
	 * Drops the result when the state is Stopped, which stopSync sets when it cancels a fetch.
	 * Otherwise it replaces the albums and sorts them by lowercased name, for example "beach",
	 * "Camera", "album" become "album", "beach", "Camera". This path does not run preScanAlbums,
	 * so indexes come from uploadAlbum's listings.
	 */
	@Override
	public void gotAlbums(List<PhotoAlbum> albums, boolean startBackup) {

		ALog.out(albums.toString());

		if (getState() == BackupControllerState.BackupControllerStateStopped) {
			// if we are now in stopped state we have been cancelled! Just bail
			// out
			return;
		}

		synchronized (mAlbumLock) {
			localAlbums.clear();
			localAlbums.addAll(albums);

			// sort albums by name, case-insensitive
			Collections.sort(localAlbums, new Comparator<PhotoAlbum>() {
				@Override
				public int compare(PhotoAlbum lhs, PhotoAlbum rhs) {
					return lhs.getAlbumName().toLowerCase().compareTo(rhs.getAlbumName().toLowerCase());
				}
			});
		}

		ALog.out(localAlbums.toString());

		// Must follow the replacement because it sets flags on the new album objects.
		restoreAlbumSelection();

		if (startBackup) {
			backupNextAlbum(false);
		} else {
			stopSync();
		}

		postNotification(BROADCAST_ID_ALBUM_SCAN_COMPLETE);
	}

	/**
	 * Only ever sets albums as selected and never clears a flag. A stored ["/a","/c"] selects /a
	 * and /c, and /b keeps its current flag. A stored empty array changes nothing, while a missing
	 * key selects every album.
	 */
	public void restoreAlbumSelection() {
		ALog.out();

		SharedPreferences albumPrefs = mContext.getSharedPreferences(ALBUM_PREFERENCES, Context.MODE_PRIVATE);
		// fetch from shared prefs any previously saved albums
		String albumsArray = albumPrefs.getString(ALBUM_PREF, null);

		if (albumsArray != null) {
			Gson gson = new Gson();
			String[] albumPaths = gson.fromJson(albumsArray, String[].class);

			if (albumPaths.length > 0) {
				List<String> albumPathsList = Arrays.asList(albumPaths);
				synchronized (mAlbumLock) {
					for (PhotoAlbum album : localAlbums) {
						if (albumPathsList.contains(album.getAlbumPath())) {
							// it was previously selected
							album.setSelected(true);
						}
					}
				}
			}
		} else {
			// there are no previously stored albums just select all
			synchronized (mAlbumLock) {
				for (PhotoAlbum album : localAlbums) {
					album.setSelected(true);
				}
			}
		}

		ALog.out(localAlbums.toString());
	}

	/**
	 * Saves the selected paths as a JSON array with a synchronous commit. An empty selection is
	 * stored as "[]", which restoreAlbumSelection treats as nothing to select rather than as
	 * select all.
	 */
	public void persistAlbumSelection() {
		List<String> albumPaths = new ArrayList<String>();
		synchronized (mAlbumLock) {
			for (PhotoAlbum album : localAlbums) {
				if (album.isSelected()) {
					albumPaths.add(album.getAlbumPath());
				}
			}
		}

		Gson gson = new Gson();

		String output = gson.toJson(albumPaths);

		SharedPreferences albumPrefs = mContext.getSharedPreferences(ALBUM_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = albumPrefs.edit();
		edit.putString(ALBUM_PREF, output);

		edit.commit();
	}

	/**
	 * *************************************************************
	 * Backup Manager Delegate
	 ***************************************************************/
	// callback from backup manager
	public void backupHasProgressed(Upload upload) {
		// Called once per finished file. It records the upload's readable name in the current
		// album's index so photoIsBackedUp skips that item, queues the next item and reports the
		// remaining count. The name must equal the item's filename for the skip to work.
		ALog.out();
		if (getState() == BackupControllerState.BackupControllerStateStopped) {
			return;
		}
		// upload has been complete, push along to next item
		// signifies upload for single file completion, upward we move to next
		// item
		ALog.out();

		upload.setStatus(Upload.UploadStatus.UploadStatusComplete);

		long uploadTime = System.currentTimeMillis() - currentItemStartTime;

		// Zero or negative durations, for example after a clock change, are not added.
		if (uploadTime > 0) {
			totalUploadTime += uploadTime;
		}

		uploadedCount++;

		ALog.out();
		if (currentBackupAlbum != null) {
			// add in our dictionary
			Map<String, Boolean> map = fileIndices.get(currentBackupAlbum.getAlbumPath());
			if (map == null) {
				map = new HashMap<String, Boolean>();
				fileIndices.put(currentBackupAlbum.getAlbumPath(), map);
			}
			ALog.out();
			map.put(upload.readableName(), true);

			postNotification(BROADCAST_ID_SYNC_UPLOAD_COMPLETE);

			// check if there are any more uploads in this album, if not
			// proceed to next album
			uploadNextAssetToAlbum(currentBackupAlbum);
			ALog.out();
			if (mListener != null) {
				mListener.syncHasProgressed(getRemainingUploadCount());
			}
		}
	}

	/**
	 * Drops callbacks while stopped and throttles the rest by NOTIFICATION_THROTTLE.
	 */
	public void backupUploadProgress(Upload upload) {
		if (getState() == BackupControllerState.BackupControllerStateStopped) {
			return;
		}

		// will fire at most once per NOTIFICATION_THROTTLE

		if (System.currentTimeMillis() - lastUploadNotification > NOTIFICATION_THROTTLE) {
			postNotification(BROADCAST_ID_UPLOAD_PROGRESS_CHANGED, upload.getProgress());
			lastUploadNotification = System.currentTimeMillis();
		}
	}

	public void backupHasErrored() {
		if (mListener != null) {
			mListener.syncHasErrored();
		}
	}

	/**
	 * Returns early after an out-of-space or expired-licence stop so those states are not replaced
	 * by Completed. Otherwise it broadcasts, reports the count to the server and the listener,
	 * resets the count and sets Completed.
	 */
	public void backupHasCompleted() {
		ALog.out();

		if (getState() == BackupControllerState.BackupControllerStateOutOfSpace || getState() == BackupControllerState.BackupControllerStateLicenceExpired) {
			return;
		}

		postNotification(BROADCAST_ID_SYNC_COMPLETE);
		getApiClient().completeBackup(WebSession.getInstance().getBackupID(), uploadedCount);

		if (mListener != null) {
			mListener.syncHasCompleted(false, uploadedCount);
		}
		uploadedCount = 0;

		setState(BackupControllerState.BackupControllerStateCompleted);
	}

	/**
	 * stopSync runs first because it would otherwise overwrite the failure state with Stopped. An
	 * out-of-space failure stamps the upload five minutes ahead; other failures stamp the current
	 * time.
	 */
	public void backupHasFailed(Upload onUpload, boolean dueToSpace) {

		onUpload.setStatus(Upload.UploadStatus.UploadStatusFailed);
		stopSync();

		if (dueToSpace) {
			setState(BackupControllerState.BackupControllerStateOutOfSpace);
			onUpload.setFailedTime(System.currentTimeMillis() + (5 * 60 * 1000)); // 5
																					// min

			getApiClient().displayOutOfSpaceError();

		} else {
			setState(BackupControllerState.BackupControllerStateFailed);
			onUpload.setFailedTime(System.currentTimeMillis());
		}

		if (mListener != null) {
			mListener.syncHasErrored();
		}
	}

	/**
	 * For each selected album that has an index, this counts the selected items minus the indexed
	 * names, floored at zero. For example, 120 selected and 100 indexed gives 20, and 90 selected
	 * and 100 indexed gives 0. Albums without an index add nothing.
	 */
	public int getRemainingUploadCount() {
		int count = 0;

		for (PhotoAlbum album : getAlbums()) {
			if (album.isSelected()) {
				Map<String, Boolean> map = fileIndices.get(album.getAlbumPath());
				if (map != null) {
					count += Math.max(album.getSelectedTotalCount() - map.size(), 0);
				}
			}
		}

		return count;
	}

	/**
	 * Counts only selected albums that already have an index, matching getRemainingUploadCount.
	 */
	public int getTotalUploadCount() {
		int count = 0;

		for (PhotoAlbum album : getAlbums()) {
			if (album.isSelected()) {
				Map<String, Boolean> map = fileIndices.get(album.getAlbumPath());
				if (map != null) {
					count += album.getSelectedTotalCount();
				}
			}
		}

		return count;
	}

	public PhotoAlbum getCurrentBackupAlbum() {
		return currentBackupAlbum;
	}

	public BackupControllerState getState() {
		return mState;
	}

	/**
	 * Broadcasts on a real change and on every Uploading. WaitingForWifi calls the listener each
	 * time it is set, even when repeated.
	 */
	private void setState(BackupControllerState state) {
		ALog.out("" + state);

		boolean shouldPost = false;

		if (state != mState || state == BackupControllerState.BackupControllerStateUploading) {
			shouldPost = true;
		}

		mState = state;

		if (shouldPost) {
			postNotification(BROADCAST_ID_STATUS_CHANGED);
		}

		if (state == BackupControllerState.BackupControllerStateWaitingForWifi) {
			if (mListener != null) {
				mListener.syncWaitingForWifi();
			}
		}
	}
	
	private void postNotification(String notificationAction) {
		// A null argument cannot be a float, so this resolves to the Parcelable overload, which
		// then adds no extra.
		postNotification(notificationAction, null);
	}

	private void postNotification(String notificationAction, float intentExtra) {
		if (mContext != null && isDestroyed == false) {
			Intent intent = new Intent(notificationAction);
			intent.putExtra(BROADCAST_EXTRA_UPLOAD, intentExtra);
			mContext.sendBroadcast(intent);
		}
	}

	private void postNotification(String notificationAction, Parcelable intentParcel) {
		if (mContext != null && isDestroyed == false) {
			Intent intent = new Intent(notificationAction);
			if (intentParcel != null) {
				intent.putExtra(BROADCAST_EXTRA_UPLOAD, intentParcel);
			}
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * stopSync runs before the flag is set, so the stop status broadcast still goes out.
	 */
	public void prepareToDestroy() {
		stopSync();
		isDestroyed = true;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	/**
	 * Reports a paused completion with zero uploads. It does not set the paused flag; that is done
	 * through setPaused.
	 */
	public void pauseBackup() {
		stopSync();
		ALog.out();
		if(mListener != null) {
			ALog.out();
			mListener.syncHasCompleted(true, 0);
		}
	}

	public void updatedDevice(String devicePushID) {
		
	}

	public void validatedUser(String username, String password, String partnerID) {

	}

	public void validateUserFailed() {
		
	}

	public void gotResellerInfo() {

	}

	public void getResellerInfoFailed() {

	}

	public void gotVersion(String version, String updateUrl) {

	}
	
	public void initiatedBackup(boolean success, String backupId) {
		
	}

	public void completedBackup(boolean success) {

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

	public void updatedName(boolean success) {

	}

	public void gotDownloadLink(ResourceObject resource, String link) {

	}
}
