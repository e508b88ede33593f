package com.norraria.lib.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.norraria.GridApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The photos and videos of one local folder, for the camera-roll backup.
 */
public class PhotoAlbum {

    /**
     * The excluded items of each album: the key is the album path, the value the set of the
     * excluded items' file paths.
     */
    private static final String EXCLUSIONS_PREFERENCES = "exclusions.pref";

    private String albumPath;
    private List<BackupMediaItem> photos = new ArrayList<BackupMediaItem>();
    private boolean selected;

    public PhotoAlbum(String albumPath) {
        this.albumPath = albumPath;
    }

    /**
     * The folder path given to the constructor, unchanged.
     */
    public String getAlbumPath() {
        return albumPath;
    }

    /**
     * The last segment of the path, which also names the album's folder on the server.
     */
    public String getAlbumName() {
        return albumPath.substring(albumPath.lastIndexOf("/") + 1);
    }

    public void addPhoto(BackupMediaItem photo) {
        photos.add(photo);
    }

    public List<BackupMediaItem> getPhotos() {
        return photos;
    }

    /**
     * The first item, or null for an empty album.
     */
    public BackupMediaItem getFrontPhoto() {
        return photos.isEmpty() ? null : photos.get(0);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getSelectedPhotoCount() {
        return selectedCount(BackupMediaItem.BackupMediaType.Photo);
    }

    public int getSelectedVideoCount() {
        return selectedCount(BackupMediaItem.BackupMediaType.Video);
    }

    public int getSelectedTotalCount() {
        return getSelectedPhotoCount() + getSelectedVideoCount();
    }

    private int selectedCount(BackupMediaItem.BackupMediaType type) {
        int count = 0;
        for (BackupMediaItem photo : photos) {
            if (photo.getType() == type && !photo.isExcluded()) {
                count++;
            }
        }
        return count;
    }

    public void persistExclusions() {
        Set<String> excluded = new HashSet<String>();
        for (BackupMediaItem photo : photos) {
            if (photo.isExcluded()) {
                excluded.add(photo.getFilePath());
            }
        }
        getPrefs().edit().putStringSet(albumPath, excluded).commit();
    }

    /**
     * Sets each item's excluded flag from the saved set; with nothing saved the flags stay as
     * they are.
     */
    public void restoreExclusions() {
        Set<String> excluded = getPrefs().getStringSet(albumPath, null);
        if (excluded != null) {
            for (BackupMediaItem photo : photos) {
                photo.setExcluded(excluded.contains(photo.getFilePath()));
            }
        }
    }

    private static SharedPreferences getPrefs() {
        return GridApplication.getGlobalContext().getSharedPreferences(EXCLUSIONS_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public String toString() {
        return "PhotoAlbum [albumPath=" + albumPath + ", photos=" + photos.size() + ", selected=" + selected + "]";
    }
}
