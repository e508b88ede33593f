/*
 * Covers opening a cloud file in three ways. First, with the licence expired: a tap opens the
 * viewer, and the long-press Open and Send choices open the download screen; each stops at the
 * expired-access dialog, and Export then offers nothing. Second, a note and a large photo written
 * to their cache paths are previewed by the viewer's pages with their text and pixel size. Third,
 * a cached copy of the root's notes.txt is not used for the notes.txt inside Trips. Home is paused
 * around each started screen and resumed after, following the system's lifecycle order.
 */
package com.norraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norraria.lib.MenuHandler;
import com.norraria.lib.R;
import com.norraria.lib.activity.DownloadDialogActivity;
import com.norraria.lib.activity.HomeActivity;
import com.norraria.lib.activity.ResourceActivity;
import com.norraria.lib.activity.ViewerActivity;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.fragment.UpgradeDialogFragment;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.WebSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Open, view, send or export a cloud file; each ends at the app's licence check, the expired-access dialog. */
public class OpenFileJobTest extends JobTest {

    private static void assertExpiredAccessDialog(FragmentActivity screen) {
        // The dialog is found by `UpgradeDialogFragment`'s tag; null means the screen never showed
        // it.
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(UpgradeDialogFragment.TAG);
        assertNotNull(dialog);
        assertEquals(screen.getString(R.string.account_has_expired_please_renew_now_to_restore),
                ((TextView) dialog.getView().findViewById(R.id.sdl__message)).getText().toString());
    }

    /** Long-presses the file and picks the choice: the download screen it opens stops at the licence check and closes. */
    private static void throughDownloadScreen(ActivityController<HomeActivity> home, ListView files, int choice) {
        // Calls the long-click listener directly with a null view on row 0, so the menu is for the
        // first file. `choice` is a string resource that is matched by its text.
        files.getOnItemLongClickListener().onItemLongClick(files, null, 0, 0);
        SyncFolderJobTest.pickRow(home.get(), home.get().getString(choice));
        Intent download = awaitStarted(home.get());
        assertEquals(DownloadDialogActivity.class.getName(), download.getComponent().getClassName());
        // Home is paused before the covering screen is built, as the system does.
        home.pause();
        ActivityController<DownloadDialogActivity> screen = Robolectric.buildActivity(DownloadDialogActivity.class, download).setup();
        assertExpiredAccessDialog(screen.get());
        // Reads only the most recent toast, which must be the download screen's error.
        assertEquals(screen.get().getString(R.string.download_error_please_try_again_later_), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
        // A canceled result tells the caller no file came back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        screen.pause().stop().destroy();
        // Home is resumed so the next long-press acts on a resumed screen.
        home.resume();
    }

    @Test
    public void openViewSendAndExportEndAtTheLicenceCheck() {
        server.addFile(EMAIL, "", "notes.txt", "hello".getBytes());
        ActivityController<HomeActivity> home = openHome();
        // Every check below expects the expired-access dialog, so the session must first report
        // the licence expired.
        assertTrue(await(() -> WebSession.getInstance().isLicenceExpired()));
        // One child: notes.txt.
        FolderBrowseFragment sync = syncTab(home.get(), 1);
        ListView files = sync.getListView();

        // View: a tap opens the viewer, whose download stops at the licence check; Export then has no copy to offer.
        files.performItemClick(null, 0, 0);
        Intent view = awaitStarted(home.get());
        assertEquals(ViewerActivity.class.getName(), view.getComponent().getClassName());
        home.pause();
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class, view).setup();
        // The title has the form "(position of total) name"; `trim` drops any padding around it.
        assertEquals("(1 of 1) notes.txt", viewer.get().getSupportActionBar().getTitle().toString().trim());
        assertExpiredAccessDialog(viewer.get());
        assertEquals(viewer.get().getString(R.string.download_error_please_try_again_later),
                ((TextView) viewer.get().findViewById(R.id.tv_download_status)).getText().toString());
        SyncFolderJobTest.pickMenuItem(viewer.get(), MenuHandler.MENU_ITEM_EXPORT);
        // No dialog tagged `list_dialog` appears, because the failed download left no copy to
        // export.
        assertNull(viewer.get().getSupportFragmentManager().findFragmentByTag("list_dialog"));
        viewer.pause().stop().destroy();
        home.resume();

        // Open and Send from the long-press menu go through the download screen.
        throughDownloadScreen(home, files, R.string.open);
        // The same download screen is checked again for Send.
        throughDownloadScreen(home, files, R.string.send_to_);
        home.pause().stop().destroy();
    }

    @Test
    public void cachedCopiesPreviewWithTheirLinesAndSize() throws Exception {
        byte[] note = "one\ntwo".getBytes();
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A blank 4000 x 3000 PNG, large enough that decoding at screen size must scale it down.
        ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "png", photo);
        server.addFile(EMAIL, "", "beach.png", photo.toByteArray());
        server.addFile(EMAIL, "", "notes.txt", note);
        ActivityController<HomeActivity> home = openHome();
        FolderBrowseFragment sync = syncTab(home.get(), 2);
        for (ResourceObject file : sync.getRootResource().getChildren()) {
            File copy = new File(file.localPath());
            // The cache folder may not exist yet, so it is created before the write.
            copy.getParentFile().mkdirs();
            // Each file gets its own bytes, chosen by its extension.
            Files.write(copy.toPath(), file.readableName().endsWith(".png") ? photo.toByteArray() : note);
        }

        // Both pages of the viewer preview their cached copy: the note with its line break, the photo with its size,
        // decoded at about screen size.
        sync.getListView().performItemClick(null, 0, 0);
        Intent view = awaitStarted(home.get());
        home.pause();
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class, view).setup();
        // Only pages the pager has created as children are inspected.
        ViewPager pages = (ViewPager) viewer.get().findViewById(R.id.resource_pager);
        StringBuilder shown = new StringBuilder();
        int previewWidth = 0;
        for (int i = 0; i < pages.getChildCount(); i++) {
            // Both preview fields of every page are joined with '|', so each expected value is
            // found whichever page holds it.
            shown.append(((TextView) pages.getChildAt(i).findViewById(R.id.tv_text_preview)).getText()).append('|');
            shown.append(((TextView) pages.getChildAt(i).findViewById(R.id.tv_download_prev_field_two_value)).getText()).append('|');
            Drawable preview = ((ImageView) pages.getChildAt(i).findViewById(R.id.iv_download_preview)).getDrawable();
            // Pages without an image have a null drawable; the widest decoded width is kept.
            if (preview != null) previewWidth = Math.max(previewWidth, preview.getIntrinsicWidth());
        }
        assertTrue(shown.toString(), shown.toString().contains("one\ntwo"));
        assertTrue(shown.toString(), shown.toString().contains("4000 x 3000"));
        // Above 0 shows the photo was decoded, and at most 1000 shows it was scaled down from
        // 4000.
        assertTrue("" + previewWidth, previewWidth > 0 && previewWidth <= 1000);
        viewer.pause().stop().destroy();
        home.resume().pause().stop().destroy();
    }

    @Test
    public void aCachedCopyIsNotTakenForAFileOfTheSameNameInAnotherFolder() throws Exception {
        server.addFile(EMAIL, "", "notes.txt", "here".getBytes());
        // Same name as the root file, but in another folder.
        server.addFile(EMAIL, "Trips", "notes.txt", "away".getBytes());
        ActivityController<HomeActivity> home = openHome();
        // Two children: notes.txt and the Trips folder.
        FolderBrowseFragment sync = syncTab(home.get(), 2);
        // Writes a copy only at the root notes.txt's cache path; Trips/notes.txt gets none.
        for (ResourceObject file : sync.getRootResource().getChildren())
            if (file.readableName().equals("notes.txt")) Files.write(new File(file.localPath()).toPath(), "here".getBytes());

        // Trips/notes.txt has no copy of its own, so Open goes to the download screen.
        sync.getListView().performItemClick(null, 0, 0);
        // The tap on row 0 is expected to open the Trips folder in a new `ResourceActivity`.
        Intent trips = awaitStarted(home.get());
        ResourceActivity sub = Robolectric.buildActivity(ResourceActivity.class, trips).setup().get();
        ListView subList = ((ListFragment) sub.getSupportFragmentManager().findFragmentById(R.id.list_container)).getListView();
        // Waits until the folder lists exactly notes.txt.
        assertTrue(await(() -> subList.getAdapter() != null && SyncFolderJobTest.names(subList).equals(Arrays.asList("notes.txt"))));
        subList.getOnItemLongClickListener().onItemLongClick(subList, null, 0, 0);
        SyncFolderJobTest.pickRow(sub, sub.getString(R.string.open));
        // The download screen starting, rather than the root's copy opening, shows the cached copy
        // was not taken.
        Intent download = awaitStarted(sub);
        assertEquals(DownloadDialogActivity.class.getName(), download.getComponent().getClassName());
    }
}
