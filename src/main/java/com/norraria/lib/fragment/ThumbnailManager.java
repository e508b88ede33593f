package com.norraria.lib.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.norraria.lib.model.RemoteResource;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two-level bitmap cache: up to 20 recently used bitmaps held strongly, and older ones moved to
 * soft references the GC may clear. Also records which ImageView shows which resource.
 */
public class ThumbnailManager {
	private static final int HARD_CACHE_CAPACITY = 20;

	/**
	 * Static, so soft entries are shared by all instances, while the hard cache belongs to one
	 * instance.
	 */
	private static final ConcurrentHashMap<RemoteResource, SoftReference<Bitmap>> sSoftBitmapCache =
        new ConcurrentHashMap<RemoteResource, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);
	
	private LinkedHashMap<ImageView, RemoteResource> mLinkMap = new LinkedHashMap<ImageView, RemoteResource>();
	
    private final HashMap<RemoteResource, Bitmap> sHardBitmapCache =
            new LinkedHashMap<RemoteResource, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
        private static final long serialVersionUID = -6748636861645733436L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<RemoteResource, Bitmap> eldest) {
            if (size() > HARD_CACHE_CAPACITY) {
                // Entries push-out of hard reference cache are transferred to soft reference cache
                sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                return true;
            } else
                return false;
        }
	};
	
	public void downloadedFile(RemoteResource resource) {
		File f = new File(resource.thumbnailPath());
		if(f.exists()) {
			final Bitmap newBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), null);
			addBitmapToCache(resource, newBitmap);
			
			//in case it was requested prior to its existence
			populatePhotoIfReferenced(resource, newBitmap);
		}
	}
	
	public void populatePhotoIfReferenced(RemoteResource resource, Bitmap bm) {
		for (ImageView iv : mLinkMap.keySet()) {
			// Matches by identity, so only the same RemoteResource instance given to
			// addResourceRelationship counts. Only the first matching view is updated.
			if(mLinkMap.get(iv) == resource) {
				//TODO set bitmap on UI thread
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setImageBitmap(bm);
				break;
			}
		}
	}
	
	public Bitmap getBitmapFromCache(RemoteResource photo) {
        // First try the hard reference cache
        synchronized (sHardBitmapCache) {
            final Bitmap bitmap = sHardBitmapCache.get(photo);
            if (bitmap != null) {
                // Bitmap found in hard cache
                // Move element to the end, so that it is removed last
                sHardBitmapCache.remove(photo);
                sHardBitmapCache.put(photo, bitmap);
                return bitmap;
            }
        }

        // Then try the soft reference cache
        SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(photo);
        if (bitmapReference != null) {
            final Bitmap bitmap = bitmapReference.get();
            if (bitmap != null) {
                // Bitmap found in soft cache
                return bitmap;
            } else {
                // Soft reference has been Garbage Collected
                sSoftBitmapCache.remove(photo);
            }
        }

        return null;
    }
	
	public void addBitmapToCache(RemoteResource photo, Bitmap bitmap) {
        // A null bitmap, such as one from a failed decode, is not cached.
        if (bitmap != null) {
            // Add bitmap to cache
            synchronized (sHardBitmapCache) {
                sHardBitmapCache.put(photo, bitmap);
            }
        }
    }
	
	public void addResourceRelationship(ImageView iv, RemoteResource resource) {
		// One entry per view; rebinding a recycled view replaces its resource.
		mLinkMap.put(iv, resource);
	}
	
	public void reset() {
		mLinkMap.clear();
	}
	
}
