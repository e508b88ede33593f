/*
 * Unit checks of model classes under Robolectric. They cover album counts and saved exclusions, a
 * PlayItem round trip through a Parcel and its equality in a list, and the parsing of push bundles
 * into PushMessage. They also cover the selection read from QuickBooleanArray. The camera helper
 * builds the same three-item album on each call, two photos and one video, so a second call acts
 * as a rescan with fresh item objects.
 */
package com.norraria.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.norraria.lib.QuickBooleanArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private static PhotoAlbum camera() {
        PhotoAlbum album = new PhotoAlbum("/sdcard/DCIM/Camera");
        album.addPhoto(new BackupMediaItem("/sdcard/DCIM/Camera/a.jpg", 1, BackupMediaItem.BackupMediaType.Photo));
        album.addPhoto(new BackupMediaItem("/sdcard/DCIM/Camera/b.jpg", 2, BackupMediaItem.BackupMediaType.Photo));
        album.addPhoto(new BackupMediaItem("/sdcard/DCIM/Camera/c.mp4", 3, BackupMediaItem.BackupMediaType.Video));
        return album;
    }

    @Test
    public void albumCountsItemsNotExcludedAndKeepsExclusionsAcrossScans() {
        PhotoAlbum album = camera();
        assertEquals("/sdcard/DCIM/Camera", album.getAlbumPath());
        assertEquals("Camera", album.getAlbumName());
        // Excluding b.jpg leaves a.jpg as the one selected photo and c.mp4 as the one video: 1 + 1
        // = 2 in total.
        album.getPhotos().get(1).setExcluded(true);
        assertEquals(1, album.getSelectedPhotoCount());
        assertEquals(1, album.getSelectedVideoCount());
        assertEquals(2, album.getSelectedTotalCount());
        // Saves the exclusion so that a different album object built later for the same items can
        // restore it.
        album.persistExclusions();

        // A new scan builds new items; the saved exclusions are put back on them.
        PhotoAlbum rescanned = camera();
        rescanned.restoreExclusions();
        assertFalse(rescanned.getPhotos().get(0).isExcluded());
        assertTrue(rescanned.getPhotos().get(1).isExcluded());
        // The count after restoring matches the one before the rescan, with one of the three items
        // excluded.
        assertEquals(2, rescanned.getSelectedTotalCount());
    }

    @Test
    public void playItemComesBackFromAParcelAndIsFoundInTheQueue() {
        ResourceObject song = new ResourceObject();
        song.setResourceID("r42");
        song.setResourceType(BaseResourceObject.ResourceType.ResourceTypeFile.ordinal());
        song.setResourceFileName("song.mp3");
        song.setFileSize(1234);
        PlayItem item = new PlayItem(song, null);
        item.updateURL("http://127.0.0.1/song.mp3");

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PlayItem copy = PlayItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("r42", copy.getId());
        assertEquals("http://127.0.0.1/song.mp3", copy.getUrl());
        assertEquals("song.mp3", copy.getTitle());
        assertEquals(1234, copy.getExpectedSize());
        // The local path is compared with what the source object derives rather than a literal, so
        // it only has to survive the parcel unchanged.
        assertEquals(song.localPath(), copy.getLocalPath());
        assertTrue(copy.isStream());
        assertTrue(copy.needsMetadata());

        List<PlayItem> queue = new ArrayList<PlayItem>();
        queue.add(new PlayItem(new ResourceObject(), null));
        queue.add(item);
        // indexOf uses equals, so the copy, a different object, must equal the item at index 1 and
        // not the blank item at 0.
        assertEquals(1, queue.indexOf(copy));
    }

    @Test
    public void onlyPushesOfThisAppBecomeMessages() {
        Bundle foreign = new Bundle();
        foreign.putString("collapse_key", "do_not_collapse");
        // A bundle with no type key gives no message.
        assertNull(PushMessage.fromBundle(foreign));
        foreign.putString(PushMessage.EXTRA_TYPE, "Promotion");
        // A type string that is not one of the app's message types also gives null.
        assertNull(PushMessage.fromBundle(foreign));

        Bundle push = new Bundle();
        push.putString(PushMessage.EXTRA_TYPE, "Expiry");
        push.putString(PushMessage.EXTRA_USER_ID, "7");
        push.putString(PushMessage.EXTRA_BODY, "Your account has expired");
        push.putString(PushMessage.EXTRA_ENDPOINT, "android-upgrade");
        PushMessage message = PushMessage.fromBundle(push);
        // The string "Expiry" maps to the enum constant of the same name; the other fields come
        // back as the strings put in.
        assertEquals(PushMessage.PushMessageType.Expiry, message.getType());
        assertEquals("7", message.getUserID());
        assertEquals("Your account has expired", message.getBody());
        assertEquals("android-upgrade", message.getEndpoint());
    }

    @Test
    public void selectionReadsTheKeysThatHoldTrue() {
        QuickBooleanArray selections = new QuickBooleanArray();
        selections.put(5, true);
        selections.put(2, false);
        // Only key 5 holds true; key 2 was put with false and is left out of both the selection
        // and the count.
        assertEquals("[5]", selections.getSelection().toString());
        assertEquals(1, selections.getSelectionCount());
    }
}
