package com.norraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.norraria.lib.R;
import com.norraria.lib.activity.HomeActivity;
import com.norraria.lib.fragment.UpgradeDialogFragment;
import com.norraria.lib.model.PushMessage;
import com.norraria.lib.service.GCMIntentService;
import com.norraria.lib.web.WebSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** An expiry push for the signed-in user shows its notification and the account dialog; others show nothing. */
public class PushJobTest extends JobTest {

    /**
     * The push arrives as the system delivers it: to the receiver the manifest names for the broadcast (JDIReceiver),
     * which passes it to GCMIntentService, which handles it on its worker thread.
     */
    private static void receivePush(Intent push) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        push.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        String receiver = app.getPackageManager().queryBroadcastReceivers(push, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance()).onReceive(app, push);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle(); // the worker thread
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expiryPushForThisUserShowsNotificationAndAccountDialogOthersShowNothing() throws Exception {
        ActivityController<HomeActivity> screen = openHome();
        HomeActivity home = screen.get();
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        String me = WebSession.getInstance().getUserID();

        // Another user's expiry push, and a push that is not this app's (no type), show nothing.
        receivePush(new Intent().putExtra(PushMessage.EXTRA_TYPE, "Expiry").putExtra(PushMessage.EXTRA_USER_ID, me + "0")
                .putExtra(PushMessage.EXTRA_BODY, "Not yours"));
        receivePush(new Intent().putExtra("message", "from another sender"));
        assertNull(shadowOf(nm).getNotification(GCMIntentService.PUSH_NOTIFICATION_ID));
        assertNull(home.getSupportFragmentManager().findFragmentByTag(UpgradeDialogFragment.TAG));

        // This user's expiry push: the notification, and the account dialog (posted from the service's worker thread) on
        // the open screen with the push's text.
        receivePush(new Intent().putExtra(PushMessage.EXTRA_TYPE, "Expiry").putExtra(PushMessage.EXTRA_USER_ID, me)
                .putExtra(PushMessage.EXTRA_BODY, "Renew now"));
        assertEquals("Renew now", shadowOf(shadowOf(nm).getNotification(GCMIntentService.PUSH_NOTIFICATION_ID)).getContentText());
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(UpgradeDialogFragment.TAG);
        assertNotNull(dialog);
        assertEquals("Renew now", ((TextView) dialog.getView().findViewById(R.id.sdl__message)).getText().toString());
        assertEquals(home.getString(R.string.account_error), ((TextView) dialog.getView().findViewById(R.id.sdl__title)).getText().toString());
        screen.pause().stop().destroy();
    }
}
