/*
 * Runs the cloud photo thumbnail grid end to end against the test server. It uploads an image and
 * a text file, signs in, and opens the image from the Sync tab. It then picks the thumbs item in
 * the viewer's menu and builds the started grid screen. The grid must list only the image, store
 * its thumbnail at the path the data engine gives for the file's id, and show it as a bitmap.
 * Finally it clears the cache and opens and closes the grid again while holding the server's lock.
 */
package com.norraria.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.ListFragment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.norraria.lib.MenuHandler;
import com.norraria.lib.R;
import com.norraria.lib.activity.HomeActivity;
import com.norraria.lib.activity.PhotoThumbViewerActivity;
import com.norraria.lib.activity.ViewerActivity;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.model.ResourceObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/** My photos, the thumbnail grid of the cloud photos, opened from a photo's viewer. */
public class PhotosJobTest extends JobTest {

    /**
     * Bytes uploaded as the image file; the stored thumbnail is later compared with them byte for
     * byte.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    @Test
    public void thumbsMenuShowsTheCloudPhotosWithThumbnailsFromTheServer() throws Exception {
        String id = server.addFile(EMAIL, "", "beach.png", PNG);
        // A non-image file, so the Sync tab lists two rows while the photo grid must leave this
        // one out.
        server.addFile(EMAIL, "", "notes.txt", "x".getBytes());
        HomeActivity home = signIn();
        // Navigation item 1 is the tab found under the sync_tab tag.
        home.getSupportActionBar().setSelectedNavigationItem(1);
        assertTrue(await(() -> home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.sync_tab)) != null));
        ListView list = ((ListFragment) home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.sync_tab))).getListView();
        assertTrue(await(() -> list.getAdapter() != null && SyncFolderJobTest.names(list).size() == 2));

        // Row 0 is beach.png, which sorts before notes.txt.
        list.performItemClick(null, 0, 0);
        Intent view = awaitStarted(home);
        assertEquals(ViewerActivity.class.getName(), view.getComponent().getClassName());
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, view).setup().get();
        // The viewer's menu item starts the thumbnail screen with an intent that is awaited and
        // then built directly.
        SyncFolderJobTest.pickMenuItem(viewer, MenuHandler.MENU_ITEM_THUMBS);
        Intent thumbs = awaitStarted(viewer);
        assertEquals(PhotoThumbViewerActivity.class.getName(), thumbs.getComponent().getClassName());

        PhotoThumbViewerActivity photos = Robolectric.buildActivity(PhotoThumbViewerActivity.class, thumbs).setup().get();
        GridView grid = (GridView) photos.findViewById(R.id.gv_photo_picker);
        // Only the image counts; notes.txt is filtered out.
        assertEquals(1, grid.getAdapter().getCount());
        ImageView cell = grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_grid_element_photo);
        ResourceObject beach = DataEngine.getEngine().resourceForID(id);
        File thumb = new File(beach.thumbnailPath());
        // Both must hold: the file was written and the cell's image was replaced by a decoded
        // bitmap.
        assertTrue(await(() -> thumb.exists() && cell.getDrawable() instanceof BitmapDrawable));
        assertArrayEquals(PNG, Files.readAllBytes(thumb.toPath()));

        // With the cache cleared, My photos shows the placeholder until the server answers, and closes meanwhile.
        FileProxy.deleteRecursive(FileProxy.getCacheRoot());
        // While this thread holds the server object's lock, any server work that synchronizes on
        // it waits, so the screen is built, checked and destroyed before such work can finish.
        synchronized (server) {
            ActivityController<PhotoThumbViewerActivity> again = Robolectric.buildActivity(PhotoThumbViewerActivity.class, thumbs).setup();
            // One cell is shown even though no thumbnail exists in the cleared cache.
            assertEquals(1, ((GridView) again.get().findViewById(R.id.gv_photo_picker)).getChildCount());
            again.pause().stop().destroy();
        }
    }
}
