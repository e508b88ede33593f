package com.norraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.norraria.GridApplication;
import com.norraria.ImageFetchListener;
import com.norraria.lib.R;
import com.norraria.lib.activity.DoodlerActivity;
import com.norraria.lib.activity.FolderResourceActivity;
import com.norraria.lib.activity.HomeActivity;
import com.norraria.lib.activity.PhotoPickerActivity;
import com.norraria.lib.activity.PickFromSDActivity;
import com.norraria.lib.activity.SoundRecorderActivity;
import com.norraria.lib.activity.TextEditorActivity;
import com.norraria.lib.activity.UploadActivity;
import com.norraria.lib.fragment.UpgradeDialogFragment;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.service.Upload;
import com.norraria.lib.service.UploadService;
import com.norraria.lib.web.WebSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An upload from each source reaches the folder chooser and UploadService, ends at the licence check
 * (the expired-upload dialog) and shows in the Upload tab's list.
 */
public class UploadJobTest extends JobTest {
    private ActivityController<HomeActivity> home;
    private ServiceController<UploadService> service;

    @Test
    public void cameraPhotoNoteDoodleAndVoiceMemo() throws Exception {
        Gallery gallery = Gallery.with();
        openHome(logInOnPhone());
        tab(R.id.btn_upload_take_photo).performClick();
        String photo = takePhoto(gallery);
        assertEquals(List.of(photo), upload(home));
        // At the default screen, with the upgrade banner showing, the list gets room and the buttons keep theirs.
        View first = tab(R.id.btn_upload_write_note), last = home.get().findViewById(R.id.btn_upload_record_memo);
        ListView list = (ListView) home.get().findViewById(R.id.lv_uploads);
        assertTrue(list.getChildCount() > 0);
        assertEquals(first.getHeight(), last.getHeight());

        ActivityController<TextEditorActivity> note = open(R.id.btn_upload_write_note, TextEditorActivity.class);
        ((EditText) note.get().findViewById(R.id.et_text_editor)).setText("milk, eggs");
        menu(note.get(), 0);
        assertTrue(upload(note).get(0).endsWith(".txt"));

        ActivityController<DoodlerActivity> doodle = open(R.id.btn_upload_draw_doodle, DoodlerActivity.class);
        menu(doodle.get(), 0);
        assertTrue(upload(doodle).get(0).endsWith(".png"));

        ActivityController<SoundRecorderActivity> memo = open(R.id.btn_upload_record_memo, SoundRecorderActivity.class);
        memo.get().findViewById(R.id.btn_recorder_rec_stop).performClick();
        menu(memo.get(), 0);
        assertTrue(upload(memo).get(0).endsWith(".m4a"));
    }

    @Test
    public void galleryPhotosFileFromStorageAndSharedFile() throws Exception {
        Gallery gallery = Gallery.with("/sdcard/DCIM/Camera/IMG_1.jpg", "/sdcard/DCIM/Camera/IMG_2.jpg");
        openHome(logInOnPhone());
        ActivityController<PhotoPickerActivity> picker = open(R.id.btn_upload_choose_photo, PhotoPickerActivity.class);
        GridView grid = (GridView) picker.get().findViewById(R.id.gv_photo_picker);
        assertTrue(await(() -> grid.getAdapter().getCount() == 2));
        // A second fetch through the app's worker (a photo was taken meanwhile) appends its rows to those
        // there; the selections there must point at their photos.
        gallery.add("/sdcard/DCIM/Camera/IMG_3.jpg");
        GridApplication.currentApp().getSharedWorker().cancelFetchImages();
        GridApplication.currentApp().getSharedWorker().fetchImages(
                (ImageFetchListener) picker.get().getSupportFragmentManager().findFragmentByTag("PhotoPickerFragment"));
        assertTrue(await(() -> grid.getAdapter().getCount() == 5));
        grid.getAdapter().getView(1, null, grid).performClick();
        grid.getAdapter().getView(4, null, grid).performClick();
        menu(picker.get(), 0);
        assertEquals(List.of("IMG_2.jpg", "IMG_3.jpg"), upload(picker));

        Files.write(new File(Environment.getExternalStorageDirectory(), "report.pdf").toPath(), new byte[] {1});
        ActivityController<PickFromSDActivity> files = open(R.id.btn_upload_choose_a_file, PickFromSDActivity.class);
        ListView list = ((ListFragment) files.get().getSupportFragmentManager().findFragmentById(R.id.sd_list_container)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((File) list.getAdapter().getItem(i)).getName().equals("report.pdf")) list.performItemClick(null, i, 0);
        assertEquals(List.of("report.pdf"), upload(files));

        home.pause(); // in another app, which shares a photo of the gallery with this one
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, gallery.add("/sdcard/Pictures/menu.png"));
        assertEquals(List.of("menu.png"), upload(Robolectric.buildActivity(UploadActivity.class, share).setup()));
    }

    /**
     * The server answers late (the test holds the stand-in's lock, which its answers need), so the sync
     * folder is fetched only after the camera has returned.
     */
    @Test
    public void cameraPhotoReachesTheChooserWhenTheSyncFolderIsFetchedLater() throws Exception {
        Gallery gallery = Gallery.with();
        Intent start = logInOnPhone();
        String photo;
        synchronized (server) {
            home = Robolectric.buildActivity(HomeActivity.class, start).setup();
            tab(R.id.btn_upload_take_photo).performClick();
            photo = takePhoto(gallery);
            assertNull(shadowOf(home.get()).peekNextStartedActivity());
        }
        assertTrue(next(home.get()).intent.getStringArrayListExtra(FolderResourceActivity.EXTRA_KEY_FILES_TO_UPLOAD).get(0).endsWith("/" + photo));
    }

    /** Signs in on a phone with a camera and a microphone, the login screen closing; returns the intent for Home. */
    private Intent logInOnPhone() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        Intent start = logIn();
        assertTrue(await(() -> WebSession.getInstance().isLicenceExpired()));
        return start;
    }

    /** Home, once it lists the account's devices. */
    private void openHome(Intent start) {
        home = Robolectric.buildActivity(HomeActivity.class, start).setup();
        assertTrue(await(() -> !DataEngine.getEngine().getDevices().isEmpty()));
    }

    /** The camera app takes the picture Home asked for; returns the file's name. */
    private String takePhoto(Gallery gallery) throws Exception {
        Intent capture = next(home.get()).intent;
        File photo = new File(gallery.path(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        shadowOf(home.get()).receiveResult(capture, Activity.RESULT_OK, null);
        return photo.getName();
    }

    /** A view of the Upload tab, which it selects. */
    private View tab(int id) {
        home.get().getSupportActionBar().setSelectedNavigationItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        return home.get().findViewById(id);
    }

    /** Taps a button of the Upload tab and opens the screen it starts, Home going to the background. */
    private <T extends Activity> ActivityController<T> open(int button, Class<T> cls) {
        tab(button).performClick();
        Intent intent = next(home.get()).intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        home.pause();
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The next screen started (and how), once it is. */
    private static ShadowActivity.IntentForResult next(Activity from) {
        assertTrue(await(() -> shadowOf(from).peekNextStartedActivity() != null));
        shadowOf(from).getNextStartedActivity();
        return shadowOf(from).getNextStartedActivityForResult();
    }

    private static void menu(SherlockFragmentActivity activity, int id) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new MenuItemWrapper(new RoboMenuItem(id)));
    }

    /**
     * In the folder chooser that the source opened, taps OK (the sync folder) and goes back to Home, while the
     * upload service gets the uploads, which end at the licence check. Returns the names of the files.
     */
    private List<String> upload(ActivityController<? extends Activity> source) {
        ShadowActivity.IntentForResult pick = next(source.get());
        ActivityController<FolderResourceActivity> chooser = Robolectric.buildActivity(FolderResourceActivity.class, pick.intent).setup();
        chooser.get().findViewById(R.id.btn_folder_pick_ok).performClick();
        assertTrue(await(() -> chooser.get().isFinishing()));
        chooser.pause().stop().destroy();
        if (source != home) {
            if (pick.requestCode >= 0) shadowOf(source.get()).receiveResult(pick.intent, shadowOf(chooser.get()).getResultCode(), null);
            assertTrue(source.get().isFinishing());
            source.pause().stop().destroy();
            home.resume();
        }
        deliverUploads();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)); // the queue's later checks empty it

        List<String> names = pick.intent.getStringArrayListExtra(FolderResourceActivity.EXTRA_KEY_FILES_TO_UPLOAD).stream()
                .map(path -> new File(path).getName()).collect(Collectors.toList());
        DialogFragment dialog = (DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag(UpgradeDialogFragment.TAG);
        assertEquals(home.get().getString(R.string.account_has_expired_please_renew_now_to_backup),
                ((TextView) dialog.getView().findViewById(R.id.sdl__message)).getText().toString());
        ListView list = (ListView) home.get().findViewById(R.id.lv_uploads);
        assertEquals(View.VISIBLE, list.getVisibility()); // also when the queue was empty before
        Upload last = (Upload) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertEquals(names.get(names.size() - 1), last.getResourceName());
        assertEquals(Upload.UploadStatus.UploadStatusCancelled, last.getStatus());
        TextView cancel = (TextView) ((ViewGroup) dialog.getView().findViewById(R.id.sdl__button_panel)).getChildAt(0);
        assertEquals(home.get().getString(R.string.cancel), cancel.getText().toString());
        cancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    /** Hands the starts of UploadService to it as the system does: through a parcel. */
    private void deliverUploads() {
        Intent sent;
        while ((sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!UploadService.class.getName().equals(sent.getComponent().getClassName())) continue;
            Parcel parcel = Parcel.obtain();
            sent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent got = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            got.setExtrasClassLoader(Upload.class.getClassLoader());
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) // once stopped, the system makes a new one
                service = Robolectric.buildService(UploadService.class, got).create();
            service.get().onStartCommand(got, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
