/*
 * Builds the list of photo albums off the main thread. It queries the external MediaStore for all
 * images and then all videos, and makes one BackupMediaItem per row from its ID and file path. It
 * then groups the items into albums by folder and has each album restore its saved exclusions. The
 * listener hears of the start in onPreExecute, and receives the albums on the main thread together
 * with the startBackup flag given to execute.
 */
package com.norraria.lib.service.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.norraria.lib.model.BackupMediaItem;
import com.norraria.lib.model.PhotoAlbum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumFetchAsync extends AsyncTask<Boolean, Object, List<PhotoAlbum>> {

    public interface OnAlbumFetchListener {
        public void gotAlbums(List<PhotoAlbum> albums, boolean startBackup);

        public void startedFetchingAlbums();
    }

    /**
     * Taken from the first argument to execute and handed back unchanged to gotAlbums. Stays false
     * when no argument is given.
     */
    private boolean startBackup;

    private final OnAlbumFetchListener mListener;

    private Context mContext;

    public AlbumFetchAsync(OnAlbumFetchListener listener, Context context) {
        mListener = listener;
        mContext = context;
    }

    @Override
    protected List<PhotoAlbum> doInBackground(Boolean... backup) {
        // The argument is optional. With none, startBackup keeps its default of false.
        if (backup.length > 0) startBackup = backup[0];

        List<BackupMediaItem> localPhotos = new ArrayList<BackupMediaItem>();

        //check the device for images
        String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};

        Cursor cursor;

        ContentResolver cr = mContext.getContentResolver();
        cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

        // A null cursor is skipped, so that media kind simply contributes no items.
        if (cursor != null) {
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);

            final int count = cursor.getCount();

            // Walks each row by position from 0 to count - 1, reading the ID and the file path.
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                int photoID = cursor.getInt(idColumn);

                // The column index is looked up again on every row, but it yields the same value
                // each time.
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                String path = cursor.getString(columnIndex);

                BackupMediaItem photo = new BackupMediaItem(path, photoID, BackupMediaItem.BackupMediaType.Photo);

                localPhotos.add(photo);
            }

            cursor.close();
        }

        //now check the device for videos
        projection = new String[]{MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA};

        cr = mContext.getContentResolver();
        // Videos go into the same list as the images, so albums can hold both kinds.
        cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

        if (cursor != null) {
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID);

            final int count = cursor.getCount();

            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                int videoId = cursor.getInt(idColumn);

                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
                String path = cursor.getString(columnIndex);

                BackupMediaItem video = new BackupMediaItem(path, videoId, BackupMediaItem.BackupMediaType.Video);

                localPhotos.add(video);
            }

            cursor.close();
        }
        List<PhotoAlbum> result = parsePhotosToAlbums(localPhotos);
        for (PhotoAlbum album : result) {
            // Restores exclusions only after grouping, so each album applies them to its full item
            // list.
            album.restoreExclusions();
        }

        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mListener.startedFetchingAlbums();
    }

    @Override
    protected void onPostExecute(List<PhotoAlbum> result) {
        mListener.gotAlbums(result, startBackup);
    }

    private List<PhotoAlbum> parsePhotosToAlbums(List<BackupMediaItem> photos) {
        // One album per distinct folder string. For example, two images in folder A and one video
        // in folder B give two albums: A with 2 items and B with 1. Items with a null folder are
        // dropped. The result follows HashMap order, so album order is unspecified.
        Map<String, PhotoAlbum> albumIndex = new HashMap<String, PhotoAlbum>();

        for (BackupMediaItem backupPhoto : photos) {
            String folder = backupPhoto.getFolder();
            if (folder != null) {
                PhotoAlbum album = albumIndex.get(folder);
                if (album == null) {
                    album = new PhotoAlbum(folder);
                    albumIndex.put(folder, album);
                }
                album.addPhoto(backupPhoto);
            }
        }
        return new ArrayList<PhotoAlbum>(albumIndex.values());
    }
}
