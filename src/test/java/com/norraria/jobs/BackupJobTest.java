/*
 * Walks the backup flow across home, backup and album-picker screens by hand. Each screen is built
 * from the intent the previous one started, the previous one is paused, and the picker's result is
 * passed back through receiveResult. SyncService starts are not run by Robolectric on their own:
 * deliverSync drains the started-service queue into one service created on demand, and stopSync
 * destroys it after the test.
 */
package com.norraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norraria.lib.R;
import com.norraria.lib.activity.AlbumPickerActivity;
import com.norraria.lib.activity.BackupActivity;
import com.norraria.lib.activity.HomeActivity;
import com.norraria.lib.fragment.AlertDialogFragment;
import com.norraria.lib.fragment.UpgradeDialogFragment;
import com.norraria.lib.model.PhotoAlbum;
import com.norraria.lib.service.BackupController;
import com.norraria.lib.service.SyncService;
import com.norraria.lib.web.WebSession;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera-roll backup is turned on from the question a fresh login asks, the album picker lists the
 * gallery's albums and the person chooses some; the backup run ends in the licence-expired state that the backup
 * screen shows, with the expired-upload dialog.
 */
public class BackupJobTest extends JobTest {
    /**
     * Null until the first SyncService start is delivered; kept across deliverSync calls so every
     * start reaches the same instance.
     */
    private ServiceController<SyncService> sync;

    @After
    public void stopSync() {
        if (sync != null) sync.destroy(); // the controller is the service's static: it goes with this run
    }

    @Test
    public void turnOnChooseAlbumsAndRunEndsAtTheLicenceCheck() {
        // Three images in two folders; the picker shows them as two albums, Camera with two photos
        // and Screenshots with one.
        Gallery.with("/sdcard/DCIM/Camera/IMG_1.jpg", "/sdcard/DCIM/Camera/IMG_2.jpg", "/sdcard/Pictures/Screenshots/S_1.png");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo( // at home, on Wi-Fi (backups go over Wi-Fi only, by default)
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ActivityController<HomeActivity> home = openHome();
        assertTrue(await(() -> WebSession.getInstance().isLicenceExpired()));

        // Answers the fresh login's backup question with OK; shouldBackupCameraRoll is asserted
        // true once the backup screen is built.
        press((DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG), home.get().getString(R.string.ok));
        // Runs the main-looper work the press queued, so the backup screen's start is recorded
        // before awaitStarted looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent backupIntent = awaitStarted(home.get());
        home.pause();
        ActivityController<BackupActivity> backup = Robolectric.buildActivity(BackupActivity.class, backupIntent).setup();
        assertTrue(WebSession.getInstance().shouldBackupCameraRoll());

        // pick is kept because receiveResult later needs the same request intent.
        Intent pick = awaitStarted(backup.get());
        backup.pause();
        ActivityController<AlbumPickerActivity> picker = Robolectric.buildActivity(AlbumPickerActivity.class, pick).setup();
        deliverSync();
        ListView albums = (ListView) picker.get().findViewById(R.id.lv_album);
        assertTrue(await(() -> albums.getAdapter().getCount() == 2));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View row = albums.getAdapter().getView(i, null, albums);
            titles.add(((TextView) row.findViewById(R.id.album_title)).getText().toString());
            if (i == 1) row.findViewById(R.id.album_cb).performClick(); // leaves the screenshots out
        }
        assertEquals(List.of("Camera", "Screenshots"), titles);
        // With Screenshots unticked, only the two Camera photos stay chosen, so the summary is the
        // format string filled with 2.
        assertEquals(String.format(picker.get().getString(R.string.selected_1_d_photo_s_), 2),
                ((TextView) picker.get().findViewById(R.id.tv_selected_summary)).getText().toString());
        picker.get().findViewById(R.id.btn_select_done).performClick();
        assertTrue(picker.get().isFinishing());
        // Separately built controllers are not linked, so the picker's result code is handed to
        // the backup screen by hand, with no data intent.
        shadowOf(backup.get()).receiveResult(pick, shadowOf(picker.get()).getResultCode(), null);
        picker.pause().stop().destroy();
        backup.resume();
        // Delivers the starts queued since the last delivery, including any from the resume,
        // before the controller's state is read.
        deliverSync();

        assertEquals(BackupController.BackupControllerState.BackupControllerStateLicenceExpired, SyncService.getBackupController().getState());
        List<String> chosen = new ArrayList<>();
        // The chosen albums are read from the controller itself, so the check covers what the run
        // uses, not only what the picker showed.
        for (PhotoAlbum album : SyncService.getBackupController().getAlbums()) if (album.isSelected()) chosen.add(album.getAlbumName());
        assertEquals(List.of("Camera"), chosen);
        assertEquals(backup.get().getString(R.string.licence_expired),
                ((TextView) backup.get().findViewById(R.id.tv_backup_status)).getText().toString());
        assertEquals(View.VISIBLE, backup.get().findViewById(R.id.btn_resume).getVisibility());
        DialogFragment dialog = (DialogFragment) backup.get().getSupportFragmentManager().findFragmentByTag(UpgradeDialogFragment.TAG);
        assertEquals(backup.get().getString(R.string.account_has_expired_please_renew_now_to_backup),
                ((TextView) dialog.getView().findViewById(R.id.sdl__message)).getText().toString());
    }

    /** Hands the starts of SyncService to it (one service, created on the first). */
    private void deliverSync() {
        Intent sent;
        // getNextStartedService removes each intent as it returns it, so the loop ends when the
        // queue is empty and no start is delivered twice.
        while ((sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Starts of other services are dropped from the queue without being run.
            if (!SyncService.class.getName().equals(sent.getComponent().getClassName())) continue;
            // create() runs onCreate once, for the first intent; later starts reuse that service.
            if (sync == null) sync = Robolectric.buildService(SyncService.class, sent).create();
            // onStartCommand is called directly with flags 0 and start id 1 on every call.
            sync.get().onStartCommand(sent, 0, 1);
        }
        // Runs whatever the service posted to the main looper before the caller checks the
        // screens.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
