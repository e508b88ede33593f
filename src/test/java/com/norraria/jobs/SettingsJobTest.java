package com.norraria.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.activity.HomeActivity;
import com.norraria.lib.activity.LoginActivity;
import com.norraria.lib.activity.Settings;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.web.WebSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The Settings screen, opened from Home's menu. */
public class SettingsJobTest extends JobTest {

    @Test
    public void settingsShowTheAccountKeepTheSwitchesAndActOnEachRow() throws Exception {
        Intent open = settingsIntent();
        File cached = new File(FileProxy.getCacheRoot(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) { out.write(new byte[2048]); }
        server.addFile(EMAIL, "", "notes.txt", "x".getBytes());
        Settings s = Robolectric.buildActivity(Settings.class, open).setup().get();

        // Email, version, space (the licence server grants none, though the sync folder holds a file), cache size,
        // upgrade row label.
        assertEquals(EMAIL, text(s, R.id.tv_settings_email));
        assertEquals("1.0.0", text(s, R.id.tv_settings_version));
        assertTrue(await(() -> s.getString(R.string.unavailable).equals(text(s, R.id.tv_settings_backup_space))));
        assertEquals(s.getString(R.string.unavailable), text(s, R.id.tv_settings_space));
        assertEquals("2 KB", text(s, R.id.tv_settings_cache_space));
        assertTrue(await(() -> s.getString(R.string.renew_my_account).equals(text(s, R.id.tv_upgrade_row))));

        // Camera roll on enables Wi-Fi only; Wi-Fi only off; both kept when the screen opens again.
        s.findViewById(R.id.cb_camera_sync).performClick();
        assertTrue(s.findViewById(R.id.cb_wifi_sync).isEnabled());
        s.findViewById(R.id.cb_wifi_sync).performClick();
        ActivityController<Settings> again = Robolectric.buildActivity(Settings.class, open).setup();
        assertTrue(((CheckBox) again.get().findViewById(R.id.cb_camera_sync)).isChecked());
        assertFalse(((CheckBox) again.get().findViewById(R.id.cb_wifi_sync)).isChecked());
        again.pause().stop().destroy();

        // Clear cache.
        s.findViewById(R.id.btn_settings_clear_cache).performClick();
        assertFalse(cached.exists());
        assertEquals(Utils.readableFileSize(0), text(s, R.id.tv_settings_cache_space));

        // Check for updates: up to date, then a newer version on the server shows the update dialog with its message,
        // whose Update button opens the store page that the server links.
        s.findViewById(R.id.ll_settings_updates).performClick();
        assertTrue(await(() -> s.getString(R.string.app_is_up_to_date).equals(ShadowToast.getTextOfLatestToast())));
        server.releaseVersion("1.1.1.0");
        s.findViewById(R.id.ll_settings_updates).performClick();
        assertTrue(await(() -> s.getSupportFragmentManager().findFragmentByTag("update_dialog") != null));
        DialogFragment update = (DialogFragment) s.getSupportFragmentManager().findFragmentByTag("update_dialog");
        assertEquals(s.getString(R.string.there_is_a_new_update_available_),
                ((TextView) update.getView().findViewById(R.id.sdl__message)).getText().toString());
        shadowOf(s).clearNextStartedActivities();
        press(update, s.getString(R.string.update));
        assertEquals("market://details?id=" + s.getPackageName(), shadowOf(s).getNextStartedActivity().getDataString());
        update.dismiss();

        // Upgrade row, support site, feedback and tell friends start their intents.
        shadowOf(s).clearNextStartedActivities();
        s.findViewById(R.id.ll_settings_upgrade).performClick();
        Intent upgrade = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
        assertTrue(upgrade.getDataString().endsWith("&p=android-upgrade"));
        s.findViewById(R.id.ll_settings_support_site).performClick();
        assertEquals("http://example.com/support/", shadowOf(s).getNextStartedActivity().getDataString());
        s.findViewById(R.id.ll_settings_feedback).performClick();
        Intent mail = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        s.findViewById(R.id.ll_settings_tell_friends).performClick();
        Intent tell = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, tell.getAction());
        assertTrue(tell.getStringExtra(Intent.EXTRA_SUBJECT).contains(EMAIL));

        // Log out returns to the login screen.
        shadowOf(s).clickMenuItem(0);
        assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertFalse(WebSession.getInstance().isLoggedIn());
    }

    /**
     * Signs in and picks Settings in Home's menu; Home is then paused, as Android does, so that it no longer takes the
     * bus's dialogs.
     */
    private Intent settingsIntent() {
        ActivityController<HomeActivity> home = openHome();
        shadowOf(home.get()).clickMenuItem(2);
        home.pause().stop();
        return shadowOf(home.get()).getNextStartedActivity();
    }

    private static String text(Settings s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }
}
