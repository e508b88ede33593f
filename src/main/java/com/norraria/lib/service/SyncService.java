/*
 * Runs camera backup as a started Android service that owns the one shared BackupController and
 * turns its callbacks into status notifications. Each start command, if the session is logged in,
 * begins a sync or only refreshes albums, depending on an intent extra. A Wi-Fi receiver resumes a
 * sync that is waiting for Wi-Fi. When a sync completes unpaused or fails, the service stops the
 * controller and sets a daily alarm from the next midnight that restarts it through the same start
 * intent. It then stops itself. onDestroy unregisters the receiver and clears the static
 * controller.
 */
package com.norraria.lib.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.norraria.lib.R;
import com.norraria.lib.activity.BackupActivity;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.util.Calendar;

public class SyncService extends Service implements BackupController.BackupControllerListener {
    /**
     * Static so that other components can reach the controller through getBackupController. It is
     * set in onCreate and set back to null in onDestroy, so callers get null whenever the service
     * is not running.
     */
    private static BackupController sBackupController = null;

    /**
     * Extra key read in onStartCommand; when it is true, albums are refreshed and no sync is
     * started.
     */
    public static final String INTENT_EXTRA_DONT_START_BACKUP = "dontstart";

    public static BackupController getBackupController() { return sBackupController; }

    /**
     * Builds an explicit intent for this service. The extra is added only when dontStart is true,
     * so an intent without it means "start a sync"; the midnight alarm relies on this.
     */
    public static Intent getStartBackupIntent(Context context, boolean dontStart)
    {
        Intent i = new Intent(context, SyncService.class);

        if (dontStart)
            i.putExtra(INTENT_EXTRA_DONT_START_BACKUP, true);

        return i;
    }

    public static void startBackup(Context context, boolean dontStart)
    {
        context.startService(getStartBackupIntent(context, dontStart));
    }

    /**
     * All status notifications share this ID, so each one replaces the one shown before rather
     * than stacking.
     */
    public static final int SYNC_NOTIFICATION_ID = 1022;

    @Override
    public void onCreate() {
        super.onCreate();

        ALog.out();
        // The controller gets this service, which implements its listener interface, so the
        // sync*() callbacks below receive its progress.
        sBackupController = new BackupController(this, this);

        IntentFilter ifilter = new IntentFilter(
                WifiManager.NETWORK_STATE_CHANGED_ACTION);
        ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered for both Wi-Fi network-state and connectivity broadcasts; it must be
        // unregistered in onDestroy to match this registration.
        registerReceiver(wifiReceiver, ifilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) ALog.out(intent.toString());

        // When not logged in, neither sync nor refresh runs, but the service stays started until
        // something calls stopSelf.
        if(WebSession.getInstance().isLoggedIn())
        {
            ALog.out();
            // A null intent and a scan-only intent both take the refresh branch. Only an intent
            // whose extra is absent or false starts a sync.
            if (intent != null && intent.getBooleanExtra(INTENT_EXTRA_DONT_START_BACKUP,false) == false) {
                sBackupController.startSync(false);
            } else {
                // no intent or scan only: just refresh the albums
                sBackupController.refreshAlbums();
            }
        }

        super.onStartCommand(intent, flags, startId);
        // If the process is killed, the system recreates the service and redelivers the last
        // intent, so an interrupted start command runs again.
        return START_REDELIVER_INTENT;
    }

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A sync is resumed only when all three hold: Wi-Fi just connected, the session allows
            // sync over Wi-Fi only, and the controller is parked in its waiting-for-Wi-Fi state.
            if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if(networkInfo.isConnected()) {
                    if(WebSession.getInstance().wifiSyncOnly()) {
                        if(sBackupController.getState() == BackupController.BackupControllerState.BackupControllerStateWaitingForWifi){
                            sBackupController.startSync(false);
                        }
                    }

                }
            }else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    if(networkInfo.isConnected()) {

                    }else{

                    }
                }
            }
        }
    };


    @Override
    public void onDestroy() {
        ALog.out();

        // The receiver is unregistered before the controller is cleared, so a late Wi-Fi broadcast
        // cannot reach a null sBackupController.
        unregisterReceiver(wifiReceiver);

        sBackupController.prepareToDestroy();
        sBackupController = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only driven by start intents.
        return null;
    }

    @Override
    public void syncHasProgressed(int remaining) {
        ALog.out();

        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(this);

        Intent i = new Intent(getApplicationContext(), BackupActivity.class);
        // Request code 0 and flags 0 give every notification here the same PendingIntent to
        // BackupActivity.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,  i, 0);
        mBuilder.setSmallIcon(R.drawable.notif_sync)
                .setContentIntent(pi)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setAutoCancel(false)
                .setContentTitle(SkinManager.getProductName(this) + " " + getString(R.string.camera_sync))
                .setContentText("Backing up " + remaining + " photo(s)");

        Notification n = mBuilder.getNotification();

        getNotificationManager().notify(SYNC_NOTIFICATION_ID, n);
    }

    private NotificationManager mNotificationManager;
    /**
     * Fetched on first use and cached for the service's lifetime.
     */
    public NotificationManager getNotificationManager() {
        if(mNotificationManager == null)
        {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return mNotificationManager;
    }

    @Override
    public void syncWaitingForWifi() {
        ALog.out();

        NotificationCompat.Builder mBuilder = null;
        mBuilder = new NotificationCompat.Builder(this);

        Intent i = new Intent(getApplicationContext(), BackupActivity.class);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,  i, 0);
        mBuilder.setSmallIcon(R.drawable.notif_sync)
                .setContentIntent(pi)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setAutoCancel(false)
                .setContentTitle(SkinManager.getProductName(this) + " " + getString(R.string.camera_sync))
                .setContentText("Waiting for WiFi");

        Notification n = mBuilder.getNotification();

        getNotificationManager().notify(SYNC_NOTIFICATION_ID, n);
    }

    @Override
    public void syncHasErrored()
    {
        ALog.out();

        NotificationCompat.Builder mBuilder = null;
        mBuilder = new NotificationCompat.Builder(this);

        Intent i = new Intent(getApplicationContext(), BackupActivity.class);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,  i, 0);
        mBuilder.setSmallIcon(R.drawable.notif_sync)
                .setContentIntent(pi)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setTicker(getString(R.string.sync_error))
                .setAutoCancel(false)
                .setContentTitle(SkinManager.getProductName(this) + " " + getString(R.string.camera_sync))
                .setContentText(getString(R.string.sync_error_waiting_to_retry_));

        Notification n = mBuilder.getNotification();

        getNotificationManager().notify(SYNC_NOTIFICATION_ID, n);
    }

    @Override
    public void syncHasCompleted(boolean paused, int newItems)
    {
        ALog.out();

        if(WebSession.getInstance().shouldBackupCameraRoll()) {
            Intent i = new Intent(getApplicationContext(), BackupActivity.class);
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);

            NotificationCompat.Builder mBuilder = null;
            mBuilder = new NotificationCompat.Builder(this);

            String itemText = null;

            // Left null when there are no new items. For newItems = 5 it becomes "5 " plus the
            // new-items string, appended to the completion text after " - ".
            if(newItems > 0)
            {
                itemText = newItems + " " + getString(R.string.new_items);
            }

            // A paused sync shows only the paused notice. It neither stops the controller nor
            // schedules an alarm, although stopSelf below still runs.
            if(paused)
            {
                mBuilder.setSmallIcon(R.drawable.notif_sync)
                        .setContentIntent(pi)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                        .setTicker(getString(R.string.backup_paused))
                        .setAutoCancel(false)
                        .setContentTitle(SkinManager.getProductName(this) + " " + getString(R.string.camera_sync))
                        .setContentText(getString(R.string.backup_paused));

                Notification n = mBuilder.getNotification();

                getNotificationManager().notify(SYNC_NOTIFICATION_ID, n);
            }else {

                mBuilder.setSmallIcon(R.drawable.notif_sync)
                        .setContentIntent(pi)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                        .setTicker(getString(R.string.sync_complete)).setAutoCancel(false)
                        .setContentTitle(SkinManager.getProductName(this) + " " + getString(R.string.camera_sync))
                        .setContentText(itemText != null ? getString(R.string.sync_complete) + " - " + itemText : getString(R.string.sync_complete));

                Notification n = mBuilder.getNotification();

                getNotificationManager().notify(SYNC_NOTIFICATION_ID, n);

                //make sure to disable the backup controller
                if (sBackupController != null)
                    sBackupController.stopSync();

                Intent beginBackupIntent = SyncService.getStartBackupIntent(getApplicationContext(), false);
                // Request code 0 and flags 0 produce the same PendingIntent on each run.
                // AlarmManager cancels an existing alarm with an equal PendingIntent, so repeated
                // completions replace the alarm rather than adding more.
                PendingIntent piSyncAll = PendingIntent.getService(getApplicationContext(), 0, beginBackupIntent, 0);

                //kick off another cycle at midnight, repeating daily
                Calendar tomorrowMidnight = Calendar.getInstance();
                // Worked example: at 14:37:12 on day D, these sets give 00:00:00 on day D, and
                // adding one day below gives 00:00:00 on day D+1.
                tomorrowMidnight.set(Calendar.HOUR_OF_DAY, 0);
                tomorrowMidnight.set(Calendar.MINUTE, 0);
                tomorrowMidnight.set(Calendar.SECOND, 0);

                tomorrowMidnight.add(Calendar.DATE, 1);

                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP uses wall-clock time and wakes the device. From that first midnight
                // it fires about every 24 hours and restarts the service with a full sync.
                am.setRepeating(AlarmManager.RTC_WAKEUP, tomorrowMidnight.getTimeInMillis(), AlarmManager.INTERVAL_DAY, piSyncAll);
            }
        }

        // Triggers onDestroy, which tears down the receiver and the controller.
        stopSelf();
    }

    @Override
    public void syncHasFailed()
    {
        // Follows the unpaused completion path: failure notice, controller stopped, midnight alarm
        // set, and then the service stops.
        if(WebSession.getInstance().shouldBackupCameraRoll()) {
            Intent i = new Intent(getApplicationContext(), BackupActivity.class);
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);

            NotificationCompat.Builder mBuilder = null;
            mBuilder = new NotificationCompat.Builder(this);

            mBuilder.setSmallIcon(R.drawable.notif_sync)
                    .setContentIntent(pi)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                    .setTicker(getString(R.string.sync_failed)).setAutoCancel(false)
                    .setContentTitle(SkinManager.getProductName(this) + " " + getString(R.string.camera_sync))
                    .setContentText(getString(R.string.sync_failed));

            Notification n = mBuilder.getNotification();

            getNotificationManager().notify(SYNC_NOTIFICATION_ID, n);

            //make sure to disable the backup controller
            if (sBackupController != null)
                sBackupController.stopSync();

            Intent beginBackupIntent = SyncService.getStartBackupIntent(getApplicationContext(), false);
            PendingIntent piSyncAll = PendingIntent.getService(getApplicationContext(), 0, beginBackupIntent, 0);

            //kick off another cycle at midnight, repeating daily
            Calendar tomorrowMidnight = Calendar.getInstance();
            tomorrowMidnight.set(Calendar.HOUR_OF_DAY, 0);
            tomorrowMidnight.set(Calendar.MINUTE, 0);
            tomorrowMidnight.set(Calendar.SECOND, 0);

            tomorrowMidnight.add(Calendar.DATE, 1);

            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            am.setRepeating(AlarmManager.RTC_WAKEUP, tomorrowMidnight.getTimeInMillis(), AlarmManager.INTERVAL_DAY, piSyncAll);
        }
        stopSelf();
    }
}
