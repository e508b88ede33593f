/*
 * Receives Google Cloud Messaging pushes and registration events for the app. For a logged-in
 * session, onMessage turns the intent extras into a PushMessage. When that message is an expiry
 * message for the current user, it asks the session to show the account dialog and posts a
 * notification that opens HomeActivity. onRegistered hands the new registration ID to the session
 * if a user is logged in; errors and unregistration are only logged.
 */
package com.norraria.lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.norraria.lib.R;
import com.norraria.lib.activity.HomeActivity;
import com.norraria.lib.model.BusEvent;
import com.norraria.lib.model.PushMessage;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    /**
     * A fixed ID, so each new expiry notification replaces the previous one rather than stacking
     * beside it.
     */
    public static final int PUSH_NOTIFICATION_ID = 1024;
    private NotificationManager mNotificationManager;

    public GCMIntentService() {
        // The sender ID is read from a string resource through the session's context, so that
        // context must exist before this service is constructed.
        super(WebSession.getSessionContext().getString(R.string.gcm_sender_id));
    }

    public NotificationManager getNotificationManager() {
        // Fetched from the system once and reused after that.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    public GCMIntentService(String... senderIds) {
        super(senderIds);
    }

    @Override
    protected void onError(Context context, String errorId) {
        ALog.out(errorId.toString());

    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        ALog.out(intent.toString());

        ALog.out(intent.getExtras().toString());

        if (WebSession.getInstance().isLoggedIn()) {

            PushMessage message = PushMessage.fromBundle(intent.getExtras());
            if (message != null && message.getType() == PushMessage.PushMessageType.Expiry) {

                // Only messages addressed to the logged-in user's ID raise the dialog and the
                // notification; all others are dropped.
                if (message != null && message.getUserID() != null
                        && message.getUserID().equals(WebSession.getInstance().getUserID())) {
                    NotificationCompat.Builder builder;

                    builder = new NotificationCompat.Builder(this);

                    WebSession.getInstance().requestAccountDialog(
                            BusEvent.BusEventType.Notification, message);
                    Intent i = new Intent(getBaseContext(),
                            HomeActivity.class);
                    PendingIntent pi = PendingIntent.getActivity(
                            getApplicationContext(), 0, i, 0);
                    // Auto-cancel removes the notification when it is tapped; the title is the
                    // skin's product name and the text is the message body.
                    builder.setSmallIcon(R.drawable.ic_launcher)
                            .setContentIntent(pi)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                            .setAutoCancel(true)
                            .setContentTitle(SkinManager.getProductName(this))
                            .setContentText(message.getBody());
                    Notification n;

                    n = builder.build();

                    getNotificationManager().notify(PUSH_NOTIFICATION_ID, n);
                }
            }
        }
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        ALog.out(registrationId.toString());

        // When no user is logged in, the ID is logged but not passed to the session.
        if (WebSession.getInstance().isLoggedIn()) {
            WebSession.getInstance().registerForPushNotificationsWithID(
                    registrationId);
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        ALog.out(registrationId.toString());
    }
}
