package com.norraria.jobs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the system's media store (provider of authority "media"), which the test host lacks: the gallery
 * rows a test registers, answered as MediaStore answers queries for images (and no videos), and the scan that
 * the platform runs on a file:// camera output.
 */
public class Gallery extends ContentProvider {
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private final List<Object[]> rows = new CopyOnWriteArrayList<>();

    /** Registers the gallery with photos at the given paths. */
    public static Gallery with(String... paths) {
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        for (String path : paths) gallery.add(path);
        return gallery;
    }

    /** Adds a photo; returns its content uri. */
    public Uri add(String path) {
        rows.add(new Object[] {rows.size() + 1L, path});
        return ContentUris.withAppendedId(IMAGES, rows.size());
    }

    /** The file path of a photo's content uri. */
    public String path(Uri uri) {
        return (String) rows.get((int) ContentUris.parseId(uri) - 1)[1];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
        for (Object[] row : rows)
            if (uri.equals(IMAGES) || uri.equals(ContentUris.withAppendedId(IMAGES, (Long) row[0]))) cursor.addRow(row);
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, add(arg));
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
