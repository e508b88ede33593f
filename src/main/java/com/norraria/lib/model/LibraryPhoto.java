package com.norraria.lib.model;

import android.graphics.Bitmap;

/**
 * A photo of the device gallery: its MediaStore id and, once loaded, its thumbnail.
 */
public class LibraryPhoto {

    private Bitmap thumbnail;
    private int photoID;
    private int thumbID;

    public LibraryPhoto(Bitmap thumbnail, int photoID, int thumbID) {
        this.thumbnail = thumbnail;
        this.photoID = photoID;
        this.thumbID = thumbID;
    }

    public int getPhotoID() {
        return photoID;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }
}
