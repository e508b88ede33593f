/*
 * Caches the photo list from one LoadImagesFromSDCard task and passes it on to the current
 * listener. loadImages answers at once from the cache when one exists. Otherwise it starts the
 * task, but only if none has been created yet. The task later calls fetchComplete, which stores
 * the list and forwards it.
 */
package com.norraria;

import android.content.Context;

import com.norraria.lib.model.LibraryPhoto;

import java.util.List;

public class PhotoFetcher implements ImageFetchListener {
    private LoadImagesFromSDCard task = null;

    boolean taskComplete = false;

    private ImageFetchListener mListener;

    private List<LibraryPhoto> mPhotos;

    @Override
    public void fetchComplete(List<LibraryPhoto> photoList) {
        mPhotos = photoList;

        if (null != mListener && mPhotos != null) {
            mListener.fetchComplete(mPhotos);
        }
    }

    public void destroy() {
        // The task field is not reset here, so a later loadImages on this object starts no new
        // task.
        mListener = null;
        mPhotos = null;
        if (task != null) {
            task.cancel(true);
        }
    }

    public ImageFetchListener getListener() {
        return mListener;
    }

    public void loadImages(Context c, ImageFetchListener listener) {
        mListener = listener;
        // A repeat call after the load has finished gets the cached list at once. A call made
        // while the task is still running only replaces the listener.
        if (mPhotos != null) {
            if (mListener != null) {
                mListener.fetchComplete(mPhotos);
            }

        } else if (task == null) {
            // This object registers itself as the task's listener so the result passes through the
            // cache.
            task = new LoadImagesFromSDCard(c, this);
            task.execute();
        }
    }

    public List<LibraryPhoto> getPhotos() {
        return mPhotos;
    }
}
