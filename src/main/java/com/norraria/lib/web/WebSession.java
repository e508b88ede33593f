/*
 * Holds the app's signed-in session as a process-wide singleton. It keeps the login token, user
 * and device IDs, licence state, passcode and settings in one private SharedPreferences file.
 * Server calls go through a lazily built WebServiceClient, whose replies come back here through
 * the WebServiceClientListener methods. A request that waits for a reply stores its listener in a
 * field, and the matching callback fires that listener and then clears it. Dialog requests are
 * posted as sticky BusEvents, which the display methods show one at a time per kind. Share lists
 * are cached in indexes and announced by posting string events. setSharedSession must run before
 * any static helper, because those helpers reach the Context through sSession.
 */
package com.norraria.lib.web;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.norraria.GridApplication;
import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.activity.BackupActivity;
import com.norraria.lib.activity.JDIFragmentActivity;
import com.norraria.lib.activity.LoginActivity;
import com.norraria.lib.fragment.AlertDialogFragment;
import com.norraria.lib.fragment.UpdateDialogFragment;
import com.norraria.lib.fragment.UpgradeDialogFragment;
import com.norraria.lib.model.AWSCredentialsObject;
import com.norraria.lib.model.BackupObject;
import com.norraria.lib.model.BusEvent;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.PushMessage;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.SyncService;
import com.norraria.lib.service.Upload;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.BackupHistoryResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceInfoFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceLicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.LicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.UsageFlowResponse;
import com.norraria.util.ALog;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebSession implements WebServiceClientListener {
	/**
	 * Set only by setSharedSession. getSessionContext, getUDID, isOnline and getPartnerID
	 * dereference it, so calling them before it is set throws NullPointerException.
	 */
	private static WebSession sSession;

	public static final String UPGRADE_ENDPOINT = "android-upgrade";
	public static final String SHARE_UPDATED_EVENT = "sharesUpdated";
	public static final String SHARED_TO_UPDATED_EVENT = "sharesInUpdated";
	public static final String SHARE_MEMBER_INDEX_EVENT = "sharemembersUpdated";

	public static final String GLOBAL_PREFS = "globalPrefs";
	public static final String INTENT_BROADCAST_LICENCE_STATE_CHANGED = "com.norraria.lib.web.websession.licence.change";

	private static final String PREF_USER_ID = "userID";
	private static final String PREF_EMAIL = "email";
	private static final String PREF_PUSH_ID = "pushID";
	private static final String PREF_ACCESS_TOKEN = "accTok";
	private static final String PREF_SESSION_IDENT = "sessionID";
	private static final String PREF_DEVICE_ID = "deviceID";
	private static final String PREF_PASSCODE_VAL = "passcodePref";
	private static final String PREF_POWERED_BY = "poweredBY";
	private static final String PREF_BACKUP_ID = "currentBackupID";
	private static final String PREF_SORT_TYPE = "sortPref";
	private static final String PREF_VID_UPLOAD_QUAL = "vidUp";
	private static final String PREF_PHOTO_UPLOAD_QUAL = "photoUp";
	private static final String PREF_DEVICE_NAME_OVERRIDE = "devicenameOverride";
	private static final String PREF_CAMERA_BACKUP_ENABLED = "camBackupEnabled";
	private static final String PREF_SYNC_OVER_WIFI = "wifiSync";
	private static final String PREF_LICENCE_EXPIRED = "licenceExpired";
	private static final String PREF_LICENCE_TYPE = "licenceType";

	public enum SortType {
		NameAsc, NameDesc, DateAsc, DateDesc, SizeAsc, SizeDesc, KindAsc, KindDesc
	};

	/**
	 * shouldShowErrorMessage compares the current time against lastErrorMessage. Because
	 * lastErrorMessage starts at 0, the first check passes; after updateErrorMessageFrequency,
	 * checks within the next 5000 ms return false.
	 */
	private static final long ERROR_MESSAGE_FREQUENCY = 5000;
	private long lastErrorMessage = 0;

	/**
	 * Cached credentials, reused until their expiry time has passed and replaced by
	 * gotAWSCredentials.
	 */
	private AWSCredentialsObject mCredentials;
	/**
	 * Each of these three fields holds the caller waiting on an outstanding request, and the
	 * matching callback clears it after firing. A later device-root or sync-folder request
	 * overwrites the waiting listener, while awsListener chains the waiting callers.
	 */
	private DeviceRootListener deviceListener;
	private SyncFolderListener syncListener;
	private AWSCredsListener awsListener;
	private WebServiceClient internalClient;
	private String apiEndpoint;
	private Context context;
	private boolean backupInProgress;
	private boolean networkActive;
	private EventBus eventBus = EventBus.getDefault();

	/**
	 * Each flag is set when its dialog is shown and stops a second dialog of that kind from
	 * showing. The alert flag is cleared by the dialog callbacks; the expired and update flags are
	 * cleared only through their setters, which this class never calls with false.
	 */
	private boolean displayingExpiredDialog = false;
	private boolean displayingUpdateDialog = false;
	private boolean displayingAlertDialog = false;
	private WebSessionListener listener;

	/**
	 * These counts cap reseller icon and logo downloads at three attempts each within one
	 * gotResellerInfo cycle, and they are reset to 0 when that cycle ends in loginSuccess.
	 */
	private int resellerIconRetryCount = 0;
	private int resellerLogoRetryCount = 0;

	/**
	 * getRequestCount increments this before returning it, so the first call returns 1.
	 */
	private int requestCount;
	private String currentBackupID;
	/**
	 * Holds the first passcode entry until storePassCode receives a matching confirmation.
	 */
	private String tmpPasscode;

	public void checkCameraRollForChanges() {
	}

	/**
	 * Reads Settings.Secure.ANDROID_ID through the shared session's Context, so setSharedSession
	 * must have run first.
	 */
	public static String getUDID() {
		String android_id = Settings.Secure.getString(getSessionContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		return android_id;
	}

	public static Context getSessionContext() {
		return sSession.context;
	}

	/**
	 * Returns false when there is no active network. Otherwise it reports true for a network that
	 * is connected or still connecting.
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSessionContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	/**
	 * The constructor does not register this instance as the shared session, so callers must also
	 * pass it to setSharedSession. The date format is set here because its field has no
	 * initialiser.
	 */
	public WebSession(String endpoint, Context context) {
		super();
		this.context = context;
		setApiEndpoint(endpoint);
		requestCount = 0;
		networkActive = false;
		setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	}

	public static void setSharedSession(WebSession session) {
		sSession = session;
	}

	/**
	 * Shows the upgrade dialog for an account event, with the message and confirm button chosen by
	 * event type. A Renew button is the default. OutOfSpace switches the button to Upgrade, and a
	 * Notification carrying a push message uses the push body with a Resolve now button.
	 */
	public void displayAccountDialog(final JDIFragmentActivity displayContext,
			BusEvent event) {
		ALog.out("showing:" + isDisplayingExpiredDialog() + " - "
				+ displayContext.toString());

		// If a dialog of this kind is already showing or there is no activity, the else branch
		// marks the event consumed instead of stacking a second dialog.
		if (!isDisplayingExpiredDialog() && displayContext != null) {
			setDisplayingExpiredDialog(true);

			String actionString = null;
			String confirmString = displayContext
					.getString(R.string.renew);

			switch (event.getEventType()) {
				case OutOfSpace:
					actionString = displayContext
								.getString(R.string.you_are_out_of_space_please_upgrade_to_backup_more_files);
					confirmString = displayContext
								.getString(R.string.upgrade);
					break;
				case ExpiredUpload:
					actionString = displayContext
								.getString(R.string.account_has_expired_please_renew_now_to_backup);
					break;
				case ExpiredAccess:
					actionString = displayContext
								.getString(R.string.account_has_expired_please_renew_now_to_restore);
					break;
				case Notification:
					// A Notification without a push message keeps actionString null and the Renew
					// label, and the dialog is still shown.
					if (event.getPush() != null) {
						actionString = event.getPush().getBody();
						confirmString = displayContext
									.getString(R.string.resolve_now);
					}
					break;
				default:
					break;

			}

			UpgradeDialogFragment
					.show(displayContext,
							displayContext
									.getString(R.string.account_error),
							actionString,
							confirmString,
							displayContext.getString(R.string.cancel),
							event);

		} else {
			// The event is flagged consumed here whenever no dialog is shown for it.
			event.setConsumed(true);
		}
	}

	public boolean isDisplayingExpiredDialog() {
		return displayingExpiredDialog;
	}

	public void setDisplayingExpiredDialog(boolean displayingExpiredDialog) {
		this.displayingExpiredDialog = displayingExpiredDialog;
	}

	/**
	 * Alert events show a dialog with only an OK button. EnableBackup events add a Not now button,
	 * and accepting opens BackupActivity with the enable-and-choose action. Both of these dialog
	 * callbacks clear the alert flag so the next alert can show.
	 */
	public void displayAlertDialog(final JDIFragmentActivity displayContext,
			BusEvent event) {
		ALog.out("showing:" + isDisplayingAlertDialog() + " - "
				+ displayContext.toString());

		if (!isDisplayingAlertDialog() && displayContext != null) {
			setDisplayingAlertDialog(true);

			switch (event.getEventType()) {
				case Alert:

					String title = event.getCustomTitle();
					String message = event.getCustomMessage();

					AlertDialogFragment.show(displayContext, title, message,
							displayContext.getString(R.string.ok),
							null, event,
							new AlertDialogFragment.AlertDialogListener() {

								@Override
								public void dialogCancelled(int requestCode) {

									setDisplayingAlertDialog(false);
								}

								@Override
								public void dialogAccepted(int requestCode) {
									setDisplayingAlertDialog(false);
								}
							});
					break;

				case EnableBackup:
					String Atitle = event.getCustomTitle();
					String Amessage = event.getCustomMessage();

					AlertDialogFragment.show(displayContext, Atitle, Amessage,
							displayContext.getString(R.string.ok),
							displayContext.getString(R.string.not_now),
							event,
							new AlertDialogFragment.AlertDialogListener() {

								@Override
								public void dialogCancelled(int requestCode) {
									setDisplayingAlertDialog(false);
								}

								@Override
								public void dialogAccepted(int requestCode) {
									setDisplayingAlertDialog(false);
									Intent i = new Intent(displayContext,
											BackupActivity.class);
									i.setAction(BackupActivity.INTENT_ACTION_ENABLE_AND_CHOOSE_BACKUP);
									displayContext.startActivity(i);

								}
							});
					break;

				default:
					break;

			}

		} else {
			event.setConsumed(true);
		}
	}

	public boolean isDisplayingAlertDialog() {
		return displayingAlertDialog;
	}

	public void setDisplayingAlertDialog(boolean displayingAlertDialog) {
		this.displayingAlertDialog = displayingAlertDialog;
	}

	public void displayUpdateDialog(final JDIFragmentActivity displayContext,
			BusEvent event) {
		ALog.out("showing:" + isDisplayingUpdateDialog() + " - "
				+ displayContext.toString());

		if (!isDisplayingUpdateDialog() && displayContext != null) {
			setDisplayingUpdateDialog(true);

			// The update URL travels in the event's extra data, where requestUpdateDialog puts it.
			final String url = event.getExtraData();

			switch (event.getEventType()) {
				case Update:

					String updatemessage = displayContext
							.getString(R.string.there_is_a_new_update_available_);

					UpdateDialogFragment.show(displayContext, displayContext
							.getString(R.string.update), updatemessage,
							displayContext.getString(R.string.update),
							displayContext.getString(R.string.cancel), event,
							url);
					break;
				default:
					break;

			}
		} else {
			event.setConsumed(true);
		}
	}

	public boolean isDisplayingUpdateDialog() {
		return displayingUpdateDialog;
	}

	public void setDisplayingUpdateDialog(boolean displayingUpdateDialog) {
		this.displayingUpdateDialog = displayingUpdateDialog;
	}

	/**
	 * Builds a signed query URL for an endpoint from the stored IDs, the current Unix time in
	 * seconds, the partner ID and hashes. With userID "120", deviceID "40" and time 1000, hash_num
	 * is 120+40-16 = 144 and num is 144000. The v value is then Utils.md5 of "144000" followed by
	 * the salt text and the endpoint. Integer.parseInt throws NumberFormatException when either ID
	 * is null or not numeric, so this works only after login.
	 */
	public String generateEndpointUrl(String enpoint) {
		final long app_time = System.currentTimeMillis() / 1000;
		final long hash_num = (Integer.parseInt(getUserID()) + Integer
				.parseInt(getDeviceID())) - 16;
		final long num = hash_num * app_time;
		final String validation = num
				+ "SALT_PLACEHOLDER" + enpoint;
		final String ident = getUserID() + ";" + getDeviceID()
				+ ";" + app_time + ";" + getPartnerID();

		// The parameters are i=userID;deviceID;time;partner, v=the validation hash, t=the client
		// tag followed by ";" and the md5 of the access token, and p=the raw endpoint name.
		String getString = String
				.format("i=%s&v=%s&t=%s;%s&p=%s", ident,
						Utils.md5(validation), "jdi_"
								+ "droid",
						Utils.md5(getAccessToken()), enpoint);
		String sharingUrl = "http://ep.cloudstore.example/?" + getString;
		ALog.out(sharingUrl);
		return sharingUrl;
	}

	/**
	 * Like the device ID and access token below, this stays null until setLoggedIn stores it, and
	 * logout clears it.
	 */
	public String getUserID() {
		String userID = getPrefs().getString(PREF_USER_ID, null);
		return userID;
	}

	public String getDeviceID() {
		return getPrefs().getString(PREF_DEVICE_ID, null);
	}

	public String getAccessToken() {
		return getPrefs().getString(PREF_ACCESS_TOKEN, null);
	}

	public String getApiEndpoint() {
		return apiEndpoint;
	}

	public void setApiEndpoint(String apiEndpoint) {
		this.apiEndpoint = apiEndpoint;
	}

	/**
	 * currentBackupID lives only in memory, while getBackupID and setBackupID use a separate
	 * persisted preference; the two are not kept in sync.
	 */
	public String getCurrentBackupID() {
		return currentBackupID;
	}

	public void setCurrentBackupID(String currentBackupID) {
		this.currentBackupID = currentBackupID;
	}

	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(SimpleDateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getBackupID() {
		ALog.out("getting backupID", getPrefs().getString(PREF_BACKUP_ID, null));
		return getPrefs().getString(PREF_BACKUP_ID, null);
	}

	/**
	 * Passing null removes the stored key rather than storing a null value.
	 */
	public void setBackupID(String backupID) {
		ALog.out("setting backupID", backupID);
		SharedPreferences.Editor editor = getPrefs().edit();
		if (backupID != null)
			editor.putString(PREF_BACKUP_ID, backupID);
		else
			editor.remove(PREF_BACKUP_ID);
		editor.commit();
	}

	public String getEmailAddress() {
		return getPrefs().getString(PREF_EMAIL, null);
	}

	/**
	 * A saved override takes priority. Without one, this falls back to the current device's
	 * computer name from DataEngine, or to null when no device matches.
	 */
	public String getDeviceNameOverride() {
		DeviceObject obj = getInstance().getCurrentDeviceOrNull();

		String name = null;
		if (obj != null) {
			name = obj.getComputerName();
		}

		return getPrefs().getString(PREF_DEVICE_NAME_OVERRIDE, name);
	}

	/**
	 * A null name is ignored, so this method cannot clear a saved override.
	 */
	public void setDeviceNameOverride(String deviceName) {
		if (deviceName != null) {
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putString(PREF_DEVICE_NAME_OVERRIDE, deviceName);
			editor.commit();
		}
	}

	/**
	 * Does a linear scan of DataEngine's devices and returns the first one whose computer ID
	 * equals the stored device ID, ignoring case. Devices with a null ID are skipped.
	 */
	public DeviceObject getCurrentDeviceOrNull() {
		List<DeviceObject> devices = DataEngine.getEngine().getDevices();
		for (DeviceObject object : devices) {
			if (object.getComputerID() != null) {
				if (object.getComputerID().equalsIgnoreCase(getDeviceID())) {
					return object;
				}
			}
		}
		return null;
	}

	/**
	 * When no session is set, this only logs and returns null.
	 */
	public static WebSession getInstance() {
		if (sSession == null)
			ALog.out("Shared web session unset");
		return sSession;
	}

	/**
	 * Reuses cached credentials while they are unexpired. Otherwise every call sends a new
	 * credentials request and chains its listener after any waiting one. For example, if A is
	 * waiting when B arrives, awsListener becomes a wrapper that calls A and then B. The first
	 * reply or failure fires the whole chain, and gotAWSCredentials or failedToGetAWSCredentials
	 * then clears it.
	 */
	public void getOrFetchCredentials(final AWSCredsListener credListener) {

		if (mCredentials != null)
			ALog.out(mCredentials.getExpiry().toString());
		if (mCredentials == null
				|| mCredentials.getExpiry().before(new Date())) {
			ALog.out("creds null or expired");
			final AWSCredsListener previous = awsListener;
			if (previous == null) {
				awsListener = credListener;
			} else {
				awsListener = new AWSCredsListener() {
					@Override
					public void gotCreds(AWSCredentialsObject data) {
						previous.gotCreds(data);
						credListener.gotCreds(data);
					}

					@Override
					public void failedToGetCreds() {
						previous.failedToGetCreds();
						credListener.failedToGetCreds();
					}
				};
			}
			getInternalClient().getS3Credentials();
		} else {
			ALog.out("already got valid creds");
			credListener.gotCreds(mCredentials);
		}
	}

	/**
	 * A cached device counts only if it has a non-empty root resource ID. Otherwise the listener
	 * waits for gotRootResource or failedToGetRootResource after a roots request.
	 */
	public void getOrFetchCurrentDevice(
			WebSession.DeviceRootListener listener) {
		DeviceObject currentDevice = getCurrentDeviceOrNull();

		if (currentDevice != null && currentDevice.getRootResourceID() != null
				&& currentDevice.getRootResourceID().length() != 0) {
			listener.gotDeviceRoot(currentDevice);
		} else {
			deviceListener = listener;
			getInternalClient().getRoots();
		}
	}

	public String getPoweredBy() {
		return getPrefs().getString(PREF_POWERED_BY, null);
	}

	public void setPoweredBy(String powered_by) {
		if (powered_by != null) {
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putString(PREF_POWERED_BY, powered_by);
			editor.commit();
		}
	}

	public int getRequestCount() {
		return ++requestCount;
	}

	/**
	 * The sort choice is stored as an enum ordinal. Any stored value at or past the number of
	 * constants, such as 9 with the current 8, falls back to NameAsc.
	 */
	public SortType getSort() {
		int sort = getPrefs().getInt(PREF_SORT_TYPE, SortType.NameAsc.ordinal());

		return sort < SortType.values().length ? SortType.values()[sort]
				: SortType.NameAsc;
	}

	public void setSort(SortType sort) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt(PREF_SORT_TYPE, sort.ordinal());
		editor.commit();
	}

	public interface SyncFolderListener {
		void gotSyncFolder(ResourceObject syncFolder);

		void failedToGetSyncFolder();
	}

	/**
	 * With no cached sync folder, the listener waits for gotRootResourceForSync or
	 * failedToGetRootResource, which the same roots request as device lookup answers.
	 */
	public void getSyncFolder(SyncFolderListener syncListener) {
		ResourceObject sync = DataEngine.getEngine().getSyncFolder();

		if (sync == null) {
			this.syncListener = syncListener;
			getInternalClient().getRoots();
		} else {
			syncListener.gotSyncFolder(sync);
		}
	}

	public interface DeviceRootListener {
		void gotDeviceRoot(DeviceObject data);

		void failedToGetDeviceRoot();
	}

	public interface AWSCredsListener {
		void gotCreds(AWSCredentialsObject data);

		void failedToGetCreds();
	}

	/**
	 * Returns true only when an access token is stored and no secret is stored. A missing token or
	 * a present secret both give false.
	 */
	public boolean hasChangedFlow() {
		ALog.out();
		ALog.out("access token set: " + (getAccessToken() != null));
		ALog.out("secret set: " + (getSecret() != null));

		return getAccessToken() == null || getSecret() != null ? false : true;
	}

	public String getSecret() {
		String encrypted = getPrefs().getString(PREF_SESSION_IDENT, null);

		return encrypted != null ? encrypted : null;
	}

	/**
	 * Returns true only when the expired flag is false, a licence type is stored, and that type is
	 * none of trial, free, free-biz or mobile, compared ignoring case. A stored type of "pro", for
	 * example, gives true, while no stored type gives false.
	 */
	public boolean hasValidLicence() {
		ALog.out();
		if (!isLicenceExpired()) {
			ALog.out();
			String licenceType = getLicenceType();
			if (licenceType != null) {
				ALog.out(licenceType);
				if (licenceType.equalsIgnoreCase("trial")
						|| licenceType.equalsIgnoreCase("free")
						|| licenceType.equalsIgnoreCase("free-biz")
						|| licenceType.equalsIgnoreCase("mobile")) {
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isLicenceExpired() {

		return getPrefs().getBoolean(PREF_LICENCE_EXPIRED, false);

	}

	/**
	 * The licence-change broadcast is sent only when the stored flag actually flips, and the value
	 * is committed first so receivers read the new state.
	 */
	public void setLicenceExpired(boolean licenceExpired) {
		boolean change = isLicenceExpired() != licenceExpired;

		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean(PREF_LICENCE_EXPIRED, licenceExpired);
		editor.commit();

		if (change) {
			Intent intent = new Intent(
					INTENT_BROADCAST_LICENCE_STATE_CHANGED);
			getSessionContext().sendBroadcast(intent);
		}
	}

	public String getLicenceType() {

		return getPrefs().getString(PREF_LICENCE_TYPE, null);

	}

	/**
	 * A change is assumed unless both the old and new types are non-null and equal ignoring case.
	 * So the first value ever stored, or a null argument, still broadcasts. A null argument leaves
	 * the stored type unchanged.
	 */
	public void setLicenceType(String licenceType) {
		boolean change = true;

		if (getLicenceType() != null && licenceType != null) {
			if (!getLicenceType().equalsIgnoreCase(licenceType)) {
				change = true;
			} else {
				change = false;
			}
		}

		SharedPreferences.Editor editor = getPrefs().edit();

		if (licenceType != null) {
			editor.putString(PREF_LICENCE_TYPE, licenceType);
		}
		editor.commit();

		if (change) {

			Intent i = new Intent(
					INTENT_BROADCAST_LICENCE_STATE_CHANGED);
			getSessionContext().sendBroadcast(i);
		}

	}

	/**
	 * The version check always runs. Licence, share, push, reseller and backup work runs only when
	 * an access token is stored, and reseller settings are fetched only when the reseller skin is
	 * enabled.
	 */
	public void initialise() {
		ALog.out();

		DataEngine.getEngine();
		checkForUpdates();

		if (isLoggedIn()) {
			updateLicenceInfo();
			updateShares();
			updateInShares();
			registerForPush();

			if (SkinManager.enableResellerSkin(getSessionContext())) {
				getInternalClient().getResellerSettings(getPartnerID());
			}

			SyncService.startBackup(getSessionContext(), false);

		}
	}

	/**
	 * Guards against overlapping shared-to requests and is cleared in gotSharedToList on both
	 * success and failure.
	 */
	private boolean updatingInShares;

	public void updateInShares() {
		if (!updatingInShares) {

			updatingInShares = true;

			getInternalClient().getSharedToList();
		}
	}

	private boolean updatingShares;
	private boolean updatingMembers;

	/**
	 * Share and member fetches are guarded separately, so one can be sent while the other is still
	 * pending. Their flags are reset in gotShareList and gotMembersList.
	 */
	public void updateShares() {
		if (!updatingShares) {
			updatingShares = true;

			getInternalClient().getShares();
		}
		if (!updatingMembers) {
			updatingMembers = true;

			getInternalClient().getMemberIndex();
		}
	}

	public boolean isLoggedIn() {
		return getPrefs().getString(PREF_ACCESS_TOKEN, null) != null ? true : false;
	}

	private void checkForUpdates() {
		getInternalClient().getApplicationVersion();
	}

	public boolean isBackupInProgress() {
		return backupInProgress;
	}

	public void setBackupInProgress(boolean backupInProgress) {
		this.backupInProgress = backupInProgress;
	}

	public boolean isNetworkActive() {
		return networkActive;
	}

	public void setNetworkActive(boolean networkActive) {
		this.networkActive = networkActive;
	}

	public void loginWithCredentials(String username, String password) {
		ALog.out();

		getInternalClient().loginWithCreds(username, password);
	}

	/**
	 * The order of logout is: unregister push, clear DataEngine, empty the share indexes, wipe
	 * every preference in the file, then tell the listener. The wipe also drops the passcode,
	 * sort, backup and Wi-Fi settings. LoginActivity is opened with CLEAR_TOP only when the logout
	 * is not caused by a flow change.
	 */
	public void logout(Context currentContext, boolean dueToFlowChange) {
		GCMRegistrar.unregister(getSessionContext());

		DataEngine.getEngine().clearData(dueToFlowChange);

		// clear shares
		shareIndex.clear();
		shareResourceIndex.clear();
		shareMemberIndex.clear();

		SharedPreferences.Editor editor = getPrefs().edit();
		editor.clear();
		editor.commit();

		if (getListener() != null)
			getListener().sessionIsInvalid();

		if (!dueToFlowChange) {
			Intent i = new Intent(currentContext, LoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			currentContext.startActivity(i);
		}
	}

	public boolean passcodeEnabled() {
		return getPrefs().getString(PREF_PASSCODE_VAL, null) != null ? true : false;
	}

	public void persistSecret(String secret) {
		SharedPreferences.Editor editor = getPrefs().edit();
		if (secret != null)
			editor.putString(PREF_SESSION_IDENT, secret);
		else
			editor.remove(PREF_SESSION_IDENT);
		editor.commit();
	}

	/**
	 * postSticky keeps the event on the EventBus, so a subscriber that registers later, such as a
	 * newly resumed activity, still receives it.
	 */
	public void requestAlertDialog(String title, String message) {
		ALog.out();
		BusEvent b = new BusEvent(BusEvent.BusEventType.Alert);

		b.setCustomTitle(title);
		b.setCustomMessage(message);

		eventBus.postSticky(b);
	}

	public void requestBackupEnableDialog() {
		ALog.out();
		BusEvent b = new BusEvent(BusEvent.BusEventType.EnableBackup);

		b.setCustomTitle(getSessionContext().getString(R.string.photo_backup));
		b.setCustomMessage(getSessionContext().getString(
				R.string.enable_backup_plus_help));

		eventBus.postSticky(b);
	}

	/**
	 * Does nothing when no one is logged in. Expiry events are posted only if the stored licence
	 * flag says expired, and types with no case here are dropped.
	 */
	public void requestAccountDialog(
			BusEvent.BusEventType type, PushMessage message) {
		ALog.out();

		if (isLoggedIn()) {
			switch (type) {
				case ExpiredAccess:
				case ExpiredUpload:
					if (isLicenceExpired()) {
						eventBus.postSticky(new BusEvent
								(type, message));
					}
					break;
				case OutOfSpace:
					eventBus
							.postSticky(new BusEvent(type, message));
					break;
				case Notification:
					eventBus
							.postSticky(new BusEvent(type, message));
					break;
			}
		}
	}

	public interface WebSessionListener {
		void loginSuccess();

		void loginFailed();

		void signupFailed();

		void sessionIsInvalid();

	}

	/**
	 * The setting is saved first so the sync controller sees it. Enabling with startNow either
	 * restarts the running controller or starts the backup service, and disabling stops a running
	 * controller.
	 */
	public void setShouldBackupCameraRoll(boolean backup, boolean startNow) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean(PREF_CAMERA_BACKUP_ENABLED, backup);
		editor.commit();

		if (backup) {
			if (startNow) {
				if (SyncService.getBackupController() != null) {
					SyncService.getBackupController().startSync(false);
				} else {
					SyncService.startBackup(getSessionContext(), false);
				}
			}
		} else {
			if (SyncService.getBackupController() != null)
				SyncService.getBackupController().stopSync();
		}
	}

	/**
	 * After saving, the setting takes effect either by starting the backup service or by nudging
	 * the queue of the running controller.
	 */
	public void setWifiSyncOnly(boolean wifiOnly) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean(PREF_SYNC_OVER_WIFI, wifiOnly);
		editor.commit();

		if (SyncService.getBackupController() == null)
			SyncService.startBackup(getSessionContext(), false);
		else
			SyncService.getBackupController().nudgeQueue();
	}

	public boolean shouldBackupCameraRoll() {
		return getPrefs().getBoolean(PREF_CAMERA_BACKUP_ENABLED, false);
	}

	public boolean shouldShowErrorMessage() {
		return ((System.currentTimeMillis() - lastErrorMessage) > ERROR_MESSAGE_FREQUENCY);
	}

	/**
	 * A successful signup goes straight into a login with the same credentials.
	 */
	@Override
	public void signupWasSuccessful(String username, String password) {
		getInternalClient().loginWithCreds(username, password);
	}

	@Override
	public void loginFailed() {
		if (getListener() != null)
			getListener().loginFailed();
	}

	@Override
	public void signupFailed() {
		if (getListener() != null)
			getListener().signupFailed();
	}

	/**
	 * A server auth failure is reported to the UI as an ordinary login failure.
	 */
	@Override
	public void authFailed() {
		if (getListener() != null)
			getListener().loginFailed();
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
	public void gotEventList(DeviceObject device, List<ResourceObject> resources) {
	}

	/**
	 * Fires the waiting device listener once with the device, or with a failure when none came
	 * back, then clears the listener.
	 */
	@Override
	public void gotRootResource(String resource_id, DeviceObject data) {
		if (deviceListener != null) {
			if (data != null) {
				deviceListener.gotDeviceRoot(data);
			} else
				deviceListener.failedToGetDeviceRoot();
			deviceListener = null;
		}
	}

	/**
	 * The sync folder ID is stored in DataEngine before the folder is read back, so a null folder
	 * after that lookup is reported as a failure.
	 */
	@Override
	public void gotRootResourceForSync(String resource_id) {
		DataEngine.getEngine().setSyncFolderID(resource_id);
		ResourceObject syncFolder = DataEngine.getEngine().getSyncFolder();
		if (syncListener != null) {
			if (syncFolder == null)
				syncListener.failedToGetSyncFolder();
			else
				syncListener.gotSyncFolder(syncFolder);
			syncListener = null;
		}
	}

	/**
	 * A failed roots request fails both the device-root and sync-folder callers, since they share
	 * the same request.
	 */
	@Override
	public void failedToGetRootResource() {
		if (deviceListener != null) {
			deviceListener.failedToGetDeviceRoot();
			deviceListener = null;
		}
		if (syncListener != null) {
			syncListener.failedToGetSyncFolder();
			syncListener = null;
		}
	}

	@Override
	public void downloadedFile(RemoteResource after) {
	}

	@Override
	public void gotDownloadLink(ResourceObject resource, String responseData) {
	}

	@Override
	public void failedToDownloadFile(RemoteResource before) {
	}

	@Override
	public void failedToDownloadThumbnail(RemoteResource before) {
	}

	@Override
	public void receivedDownloadProgressForFile(String path, float percent) {
	}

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

	/**
	 * Setting the parent's lastUpdated to 0 forces its contents to reload. The broadcast extra is
	 * the parent ID, or the sync tab label when the parent is the sync root.
	 */
	@Override
	public void folderCreated(String resource_id, String parentResource) {
		String broadcastExtra = parentResource;

		// force load of data into parent
		ResourceObject res = DataEngine.getEngine().resourceForID(
				parentResource);
		if (res != null) {
			res.setLastUpdated(0);
			if (res.isSyncRoot()) {
				broadcastExtra = getSessionContext().getString(
						R.string.sync_tab);
			}
		}

		Intent i = new Intent("com.norraria.refreshreq");
		i.putExtra("com.norraria.refreshreq.id", broadcastExtra);
		getSessionContext().sendBroadcast(i);
	}

	@Override
	public void uploadFailed(Upload upload, boolean storageLimitReached) {
	}

	@Override
	public void uploadCancelled(Upload data) {
	}

	@Override
	public void deletedResource(ResourceObject resource) {
	}

	@Override
	public void failedToDeleteResource(ResourceObject res) {
	}

	@Override
	public void failedToGetDeviceUsage(DeviceObject device) {
	}

	@Override
	public void gotLastBackupInfo(BackupObject data) {
	}

	@Override
	public void failedToGetBackupInfo() {
	}

	/**
	 * The credentials are cached before the chained listener is fired, so a caller that asks again
	 * from inside the callback gets the cached copy.
	 */
	@Override
	public void gotAWSCredentials(AWSCredentialsObject creds) {
		mCredentials = creds;
		if (awsListener != null) {
			awsListener.gotCreds(mCredentials);
			awsListener = null;
		}
	}

	@Override
	public void failedToGetAWSCredentials() {
		if (awsListener != null) {
			awsListener.failedToGetCreds();
			awsListener = null;
		}
	}

	@Override
	public void gotUsage(DeviceObject object, UsageFlowResponse resp) {
	}

	/**
	 * A null or empty token is treated as an auth failure instead of a login.
	 */
	@Override
	public void authWasSuccessful(String token, String userID, String deviceID,
								  String email) {
		if (token != null && token.length() > 0)
			setLoggedIn(token, userID, deviceID, email);
		else
			authFailed();

	}

	/**
	 * The partner ID returned for the user is stored as the skin partner when the reseller skin is
	 * on. Otherwise it is stored as the vendor partner ID, but only when it differs from the
	 * built-in one. Login continues after that.
	 */
	@Override
	public void validatedUser(String username, String password, String partnerID) {
		if (SkinManager.enableResellerSkin(getSessionContext()))
			SkinManager.setPartnerID(partnerID, getSessionContext());
		else if (!partnerID.equals(WebSession.getPartnerID())) {
			SkinManager.setVendorPartnerID(partnerID, getSessionContext());
		}

		getInternalClient().loginWithCreds(username, password);
	}

	@Override
	public void validateUserFailed() {
		if (getListener() != null)
			getListener().loginFailed();
	}

	/**
	 * Acts as a loop that finishes login. Each image download's onPostExecute calls this method
	 * again. The icon is tried up to 3 times while missing, then the logo up to 3 times. For
	 * example, an icon that fails once and then downloads takes two passes before the logo's turn.
	 * Once both images are present or out of tries, loginSuccess fires and the counters reset.
	 */
	@Override
	public void gotResellerInfo() {
		ALog.out();
		if (SkinManager.enableResellerSkin(getSessionContext())) {
			if (resellerIconRetryCount < 3
					&& SkinManager.getIconUrl(getSessionContext()) != null
					&& !SkinManager.isIconDownloaded(getSessionContext())) {
				DownloadImageFromURL task = new DownloadImageFromURL();
				task.execute(SkinManager.getIconUrl(getSessionContext()),
						SkinManager.getIconPath(getSessionContext()));
				ALog.out();
				resellerIconRetryCount++;
			} else if (resellerLogoRetryCount < 3
					&& SkinManager.getLogoUrl(getSessionContext()) != null
					&& !SkinManager.isLogoDownloaded(getSessionContext())) {

				DownloadImageFromURL task = new DownloadImageFromURL();
				task.execute(SkinManager.getLogoUrl(getSessionContext()),
						SkinManager.getLogoPath(getSessionContext()));
				ALog.out();
				resellerLogoRetryCount++;
			} else {
				if (getListener() != null)
					getListener().loginSuccess();

				resellerIconRetryCount = 0;
				resellerLogoRetryCount = 0;
				ALog.out();
			}

		} else {
			if (getListener() != null)
				getListener().loginSuccess();

		}
	}

	/**
	 * Takes two params, the source URL and then the output file path, and returns null for a wrong
	 * count or an empty value. The result is not used; onPostExecute only re-enters
	 * gotResellerInfo, so each finished or failed download counts as one retry.
	 */
	class DownloadImageFromURL extends AsyncTask<String, Void, Drawable> {

		@Override
		protected Drawable doInBackground(String... params) {

			if (params.length != 2) {
				return null;
			}

			InputStream input = null;
			OutputStream output = null;
			String url = params[0];
			if (url == null || url.length() == 0) {
				return null;
			}

			String outFile = params[1];
			if (outFile == null || outFile.length() == 0) {
				return null;
			}

			try {

				URL downloadURL = new URL(url);
				URLConnection conection = downloadURL.openConnection();
				conection.connect();

				// download the file
				input = new BufferedInputStream(downloadURL.openStream(), 8192);

				// Output stream
				File f = new File(outFile);
				// Any old file is deleted before writing, so a failed download leaves no stale
				// image behind for the downloaded checks to find.
				if (f.exists()) {
					f.delete();
				}
				output = new FileOutputStream(outFile);

				byte data[] = new byte[1024];
				int count;
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}

				output.flush();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return Drawable.createFromPath(outFile);
		}

		@Override
		protected void onPostExecute(Drawable result) {
			super.onPostExecute(result);
			gotResellerInfo();
		}

	}

	/**
	 * Reseller settings are required for login, so a failure wipes every stored preference,
	 * including the new token, before reporting a login failure.
	 */
	@Override
	public void getResellerInfoFailed() {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.clear();
		editor.commit();
		loginFailed();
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
		// setPoweredBy ignores null, so a response with no powered-by value keeps the old one.
		setPoweredBy(licenceInfo.getPowered_by());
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
	 * Saving the token makes getPushToken non-null, which stops later registerForPush calls from
	 * registering again.
	 */
	@Override
	public void updatedDevice(String pushID) {
		ALog.out(pushID);
		if (pushID != null)
			savePushToken(pushID);
	}

	@Override
	public void updatedName(boolean success) {
		if (success) {
			// Resetting the devices' last-update time to 0 forces the device list to be fetched
			// again with the new name.
			DataEngine.getEngine().setDevicesLastUpdate(0);
		}

		Toast.makeText(
				getSessionContext(),
				getSessionContext().getString(
						success ? R.string.device_name_updated
								: R.string.name_change_error_please_try_again_later),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The local side comes from getVersion, which includes the partner ID. The update dialog is
	 * requested only when both versions parse and local.versionIsGreaterThanReceiver(remote)
	 * returns true.
	 */
	@Override
	public void gotVersion(String version, final String updateUrl) {
		ALog.out(version, updateUrl);
		if (version != null && getVersion() != null) {
			Version local = Version.versionFromString(getVersion());
			Version remote = Version.versionFromString(version);

			if (local != null && remote != null) {
				if (local.versionIsGreaterThanReceiver(remote)) {
					ALog.outAll("Update required");
					requestUpdateDialog(
							BusEvent.BusEventType.Update,
							updateUrl);
				} else {
					ALog.outAll("App is up to date");
				}
			} else {
				ALog.outAll("Couldn't parse version");
			}
		}
	}

	public void requestUpdateDialog(BusEvent.BusEventType type, String updateURL) {
		ALog.out();

		// Only the Update type posts an event; any other type is ignored.
		switch (type) {
			case Update:
				BusEvent b = new BusEvent(type, null);
				b.setExtraData(updateURL);
				eventBus.postSticky(b);
				break;
			default:
				break;
		}
	}

	@Override
	public void initiatedBackup(boolean success, String backupId) {
	}

	@Override
	public void completedBackup(boolean success) {
	}

	@Override
	public void gotBackupHistory(boolean success,
								 List<BackupObject> backups) {

	}

	@Override
	public void gotShareList(boolean success,
							 List<ShareObject> shares) {
		// The guard is cleared even on failure so that updateShares can retry. The event is posted
		// whether or not the fetch succeeded.
		updatingShares = false;
		if (success) {
			shareIndex.clear();
			shareResourceIndex.clear();

			if (shares != null) {
				// Sorting before inserting gives the LinkedHashMap its iteration order, which
				// getShares then returns. Shares with a null key or resource ID are simply left
				// out of that index.
				Collections.sort(shares);
				for (ShareObject share : shares) {
					if (share.getResource_id() != null)
						shareResourceIndex.put(share.getResource_id(), share);
					if (share.getShare_key() != null)
						shareIndex.put(share.getShare_key(), share);
				}
			}

		}

		EventBus.getDefault().post(SHARE_UPDATED_EVENT);
	}

	private List<ShareObject> mSharedTo = new ArrayList<ShareObject>();

	@Override
	public void gotSharedToList(boolean success,
								List<ShareObject> shares) {
		// On failure the previous list is kept, and listeners are still notified.
		updatingInShares = false;
		if (success) {
			mSharedTo.clear();
			if (shares != null)
				mSharedTo.addAll(shares);

			Collections.sort(mSharedTo);

		}

		EventBus.getDefault().post(SHARED_TO_UPDATED_EVENT);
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
	public void gotMembersList(boolean success,
							   List<ShareMemberObject> members) {
		// The member list is replaced only on success. The flag and event follow the same rules as
		// gotShareList.
		updatingMembers = false;
		if (success) {
			shareMemberIndex.clear();
			shareMemberIndex.addAll(members);
		}

		EventBus.getDefault().post(SHARE_MEMBER_INDEX_EVENT);

	}

	/**
	 * Inserts the partner ID before the last dot of the package versionName. For example, "2.4.1"
	 * with partner "x7" becomes "2.4.x7.1". Returns null when the name is missing, fails the
	 * pattern, or the partner ID is null or empty.
	 */
	public String getVersion() {
		String partner = getPartnerID();

		String versionName = null;
		try {
			versionName = GridApplication.getGlobalContext()
					.getPackageManager()
					.getPackageInfo(
							GridApplication
									.getGlobalContext()
									.getPackageName(),
							0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The pattern must match the whole name, and "." here matches any character.
		String regex = "[0-9].[0-9].*[0-9]";
		if (versionName != null && partner != null
				&& WebSession.regexMatch(versionName, regex)
				&& partner.length() > 0) {
			int lastPeriod = versionName.lastIndexOf(".");
			StringBuilder sb = new StringBuilder(versionName);
			sb.insert(lastPeriod, "." + partner);
			return sb.toString();
		}
		return null;

	}

	/**
	 * A pattern that fails to compile, or any other RuntimeException, yields false instead of
	 * propagating.
	 */
	private static boolean regexMatch(String s, String pattern) {
		try {
			final Pattern patt = Pattern.compile(pattern);
			final Matcher matcher = patt.matcher(s);
			return matcher.matches();
		} catch (final RuntimeException e) {
			return false;
		}
	}

	public void savePushToken(String token) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(PREF_PUSH_ID, token);
		editor.commit();
	}

	/**
	 * Upload quality is reset to 0 and the login details are committed before any follow-up
	 * request reads them. Reseller settings are then fetched for the vendor partner ID if one is
	 * stored, otherwise for the built-in partner ID. gotResellerInfo or getResellerInfoFailed
	 * finishes the login from there.
	 */
	private void setLoggedIn(String accessToken, String userID,
							 final String deviceID, String emailAddress) {
		if (accessToken != null) {
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putInt(PREF_PHOTO_UPLOAD_QUAL, 0);
			editor.putInt(PREF_VID_UPLOAD_QUAL, 0);

			editor.putString(PREF_ACCESS_TOKEN, accessToken);
			if (userID != null)
				editor.putString(PREF_USER_ID, userID);
			if (deviceID != null)
				editor.putString(PREF_DEVICE_ID, deviceID);
			if (emailAddress != null)
				editor.putString(PREF_EMAIL, emailAddress);
			editor.commit();

			ALog.out(SkinManager.getVendorPartnerID(getSessionContext()));

			if (SkinManager.getVendorPartnerID(getSessionContext()) != null)
				getInternalClient().getResellerSettings(
						SkinManager.getVendorPartnerID(getSessionContext()));
			else
				getInternalClient()
						.getResellerSettings(WebSession.getPartnerID());

			updateLicenceInfo();
			registerForPush();
		} else {
			loginFailed();
		}
	}

	public void updateLicenceInfo() {
		getInternalClient().getDeviceLicences(null);

	}

	/**
	 * Registration is skipped on the BlackBerry runtime, on the "sdk" emulator product, on Kindle
	 * devices, and when a push token is already saved. An empty GCM registration ID starts a new
	 * registration with the sender ID; an existing one is sent to the server. Exceptions from the
	 * GCM checks are logged, and registration is abandoned.
	 */
	public void registerForPush() {
		ALog.out();
		if (!WebServiceClient.isBlackberryAndroidRuntime() && !"sdk".equals(Build.PRODUCT) && !WebServiceClient
				.isKindleDevice() && getPushToken() == null) {
			// Google Play Push Notification Code:
			try {
				GCMRegistrar.checkManifest(getSessionContext());
				GCMRegistrar.checkDevice(getSessionContext());
				String regId = GCMRegistrar.getRegistrationId(getSessionContext());
				ALog.out("regId " + regId);
				if (regId.equals("")) {
					String senderID = getSessionContext().getString(R.string.gcm_sender_id);
					ALog.out(senderID);
					GCMRegistrar.register(getSessionContext(),
							getSessionContext().getString(R.string.gcm_sender_id));
				} else {
					registerForPushNotificationsWithID(regId);
				}
			} catch (Exception e) {
				ALog.out(e.toString());
			}

		}

	}

	public void registerForPushNotificationsWithID(String arg1) {
		ALog.out(arg1);
		getInternalClient().registerForPushNotifications(arg1);
	}

	public String getPushToken() {
		ALog.out(getPrefs().getString(PREF_PUSH_ID, null));
		return getPrefs().getString(PREF_PUSH_ID, null);
	}

	/**
	 * Every preference uses this one private file, which logout and getResellerInfoFailed wipe
	 * entirely.
	 */
	private SharedPreferences getPrefs() {
		return context.getSharedPreferences(GLOBAL_PREFS,
				Context.MODE_PRIVATE);
	}

	/**
	 * The client is built on first use with this session as both its owner and its listener, so
	 * every server reply lands in this class.
	 */
	public WebServiceClient getInternalClient() {
		if (internalClient == null) {
			internalClient = new WebServiceClient(this);
			internalClient.setListener(this);
		}
		return internalClient;
	}

	/**
	 * The reseller skin's partner ID takes priority. Otherwise the ID built into the app's
	 * resources is used.
	 */
	public static String getPartnerID() {
		return SkinManager.enableResellerSkin(getSessionContext()) ? SkinManager
				.getPartnerID(getSessionContext()) : getSessionContext()
				.getString(R.string.partner_id);
	}

	public WebSessionListener getListener() {
		return listener;
	}

	public void setListener(WebSessionListener listener) {
		this.listener = listener;
	}

	public void signUpWithCredentials(String username, String password,
									  String devicename) {
		getInternalClient().signupWithCreds(username, password,
				devicename);

	}

	/**
	 * Setting a passcode takes two steps: storeTmpPassCode holds the first entry, and this call
	 * must pass a match, compared ignoring case. On a match the md5 is stored and the held entry
	 * cleared. null removes the passcode and returns true. A mismatch, or no held entry, returns
	 * false and keeps the held entry.
	 */
	public boolean storePassCode(String passcode) {
		SharedPreferences.Editor e = getPrefs().edit();

		if (passcode == null) {
			e.remove(PREF_PASSCODE_VAL);
			e.commit();
		} else if (tmpPasscode != null && passcode != null
				&& tmpPasscode.equalsIgnoreCase(passcode)) {
			e.putString(PREF_PASSCODE_VAL, Utils.md5(passcode));
			e.commit();
			tmpPasscode = null;
		} else {
			return false;
		}

		return true;
	}

	public void storeTmpPassCode(String passcode) {
		tmpPasscode = passcode;
	}

	/**
	 * In-app upgrade is offered only without the reseller skin and when the partner type is not
	 * vendor.
	 */
	public boolean supportsInAppUpgrade() {
		ALog.out();
		if (!SkinManager.enableResellerSkin(getSessionContext())) {
			ALog.out();
			if (!isVendor()) {
				ALog.out();
				return true;
			}
		}

		return false;
	}

	public boolean isVendor() {
		String partner = SkinManager.getPartnerType(getSessionContext());
		ALog.out(partner);
		return (partner != null) && (partner.equalsIgnoreCase("vendor"));
	}

	public void updateErrorMessageFrequency() {
		lastErrorMessage = System.currentTimeMillis();
	}

	public void updateDeviceName() {
		getInternalClient().updateDeviceName();

	}

	/**
	 * With no passcode stored, any input is accepted. Otherwise the input's md5 must equal the
	 * stored hash, ignoring case.
	 */
	public boolean validatePasscode(String passcode) {

		String value = getPrefs().getString(PREF_PASSCODE_VAL, null);
		return value == null
				|| Utils.md5(passcode).equalsIgnoreCase(value) ? true : false;
	}

	public void validateWithCredentials(String username, String password) {
		ALog.out();
		getInternalClient().getPartnerID(username, password);

	}

	/**
	 * Defaults to true, so syncing is Wi-Fi only until the user turns that off.
	 */
	public boolean wifiSyncOnly() {
		return getPrefs().getBoolean(PREF_SYNC_OVER_WIFI, true);
	}

	/**
	 * Returns the live list, which the next gotSharedToList clears and refills.
	 */
	public List<ShareObject> getSharedTo() {
		return mSharedTo;
	}

	// shares
	private LinkedHashMap<String, ShareObject> shareIndex = new LinkedHashMap<String, ShareObject>();
	/**
	 * Shares are indexed by share key in sorted insertion order and by resource ID, and both
	 * indexes are rebuilt together in gotShareList.
	 */
	private HashMap<String, ShareObject> shareResourceIndex = new HashMap<String, ShareObject>();
	private List<ShareMemberObject> shareMemberIndex = new ArrayList<ShareMemberObject>();
	private SimpleDateFormat dateFormat;

	/**
	 * Removes the share only from the local indexes and then notifies listeners; no server request
	 * is made here.
	 */
	public void removeShare(ShareObject share) {
		if (share.getShare_key() != null)
			shareIndex.remove(share.getShare_key());
		if (share.getResource_id() != null)
			shareResourceIndex.remove(share.getResource_id());

		EventBus.getDefault().post(SHARE_UPDATED_EVENT);
	}

	/**
	 * Returns a copy in sorted order, so callers can modify it without touching the index.
	 */
	public List<ShareObject> getShares() {
		return new ArrayList<ShareObject>(shareIndex.values());
	}

	public ShareObject getShareForResource(String resourceID) {
		return resourceID == null ? null : shareResourceIndex.get(resourceID);
	}

	public ShareObject getShareForShareID(String shareID) {
		return shareID == null ? null : shareIndex.get(shareID);
	}

	public List<String> getShareMemberEmails() {
		ArrayList<String> mems = new ArrayList<>();
		for (ShareMemberObject mem : shareMemberIndex)
			mems.add(mem.getEmail());
		return mems;
	}

}
