package com.norraria.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.norraria.lib.model.BusEvent;
import com.norraria.lib.model.PushMessage;
import com.norraria.lib.web.WebSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    @Test
    public void expiryPushForTheSessionUserReachesOnMessage() {
        Application app = RuntimeEnvironment.getApplication();
        // Logged in as user "u1" (the session's own preference keys).
        app.getSharedPreferences(WebSession.GLOBAL_PREFS, Context.MODE_PRIVATE).edit()
                .putString("accTok", "token").putString("userID", "u1").commit();
        EventBus.getDefault().removeAllStickyEvents();

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName())
                .putExtra(PushMessage.EXTRA_TYPE, "Expiry")
                .putExtra(PushMessage.EXTRA_USER_ID, "u1")
                .putExtra(PushMessage.EXTRA_BODY, "Renew now");
        // The manifest routes the push broadcast to JDIReceiver, which gets it as the system would give it.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(push, 0);
        assertEquals(JDIReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new JDIReceiver().onReceive(app, push);

        // JDIReceiver passes the push on to GCMIntentService, whose worker runs onMessage.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(GCMIntentService.PUSH_NOTIFICATION_ID));
        BusEvent event = EventBus.getDefault().getStickyEvent(BusEvent.class);
        assertEquals(BusEvent.BusEventType.Notification, event.getEventType());
        assertEquals("Renew now", event.getPush().getBody());
    }
}
