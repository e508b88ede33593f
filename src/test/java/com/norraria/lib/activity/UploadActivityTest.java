/*
 * Builds UploadActivity from an ACTION_SEND intent carrying a file URI. During creation alone, it
 * must start FolderResourceActivity with the sync folder id, the file's path as the only file to
 * upload and the external-source flag, then finish itself.
 */
package com.norraria.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.norraria.lib.model.DataEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

    @Test
    public void sharedFileGoesToTheFolderChooserAtTheSyncFolder() {
        // A known sync folder id, so WebSession.getSyncFolder answers without the server.
        DataEngine.getEngine().setSyncFolderID("sync-root");
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/DCIM/photo.jpg"));

        // Only create() is run, not setup(), so the hand-off to the chooser has to happen in
        // onCreate.
        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class, send).create().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FolderResourceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("sync-root", started.getStringExtra(FolderResourceActivity.EXTRA_KEY_RESOURCE_ID));
        assertEquals(Collections.singletonList("/sdcard/DCIM/photo.jpg"),
                started.getStringArrayListExtra(FolderResourceActivity.EXTRA_KEY_FILES_TO_UPLOAD));
        assertTrue(started.getBooleanExtra(FolderResourceActivity.EXTRA_KEY_FROM_EXTERNAL, false));
        assertTrue(activity.isFinishing());
    }
}
