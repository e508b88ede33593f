/*
 * Loads thumbnails of remote resources into ImageViews by checking, in order, two in-memory
 * caches, a thumbnail file on disk, and finally a request through WebServiceClient. When the
 * client reports the download through downloadedFile, the file is decoded, cached and put into the
 * view last linked to that resource. The hard cache is per instance and holds 20 bitmaps in
 * least-recently-used order; entries it evicts move to a static soft-reference cache shared by all
 * instances, which the garbage collector may clear.
 */
package com.norraria.lib.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.norraria.lib.R;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetThumbnailManager extends AbstractThumbnailManager {

	private static final int HARD_CACHE_CAPACITY = 20;

	/**
	 * Maps each view to the resource it last asked for. A recycled view's new request replaces its
	 * old entry, so a late download for the old resource finds no view.
	 */
	private LinkedHashMap<ImageView, RemoteResource> mLinkMap = new LinkedHashMap<ImageView, RemoteResource>();

	private final static ConcurrentHashMap<RemoteResource, SoftReference<Bitmap>> sSoftBitmapCache = new ConcurrentHashMap<RemoteResource, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);

	@SuppressWarnings("serial")
	private final HashMap<RemoteResource, Bitmap> sHardBitmapCache = new LinkedHashMap<RemoteResource, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<RemoteResource, Bitmap> eldest) {
			if (size() > HARD_CACHE_CAPACITY) {
				sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			} else
				return false;
		}
	};

	private WebServiceClient mClient;

	public NetThumbnailManager() {
		// Registering as listener routes the client's download callbacks, including
		// downloadedFile, to this instance.
		mClient = new WebServiceClient(WebSession.getInstance());
		mClient.setListener(this);
	}

	private void addResourceRelationship(ImageView iv, RemoteResource r) {
		mLinkMap.put(iv, r);
	}

	public void reset() {
		mLinkMap.clear();
	}

	public void loadThumbnail(RemoteResource resource, ImageView imageView) {

		Bitmap thumbnail = getBitmapFromCache(resource);

		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Sets the cached bitmap, or null on a miss, first, so a recycled view does not keep
		// showing the previous resource's image.
		imageView.setImageBitmap(thumbnail);
		addResourceRelationship(imageView, resource);

		if (thumbnail == null) {
			File f = new File(resource.thumbnailPath());
			if (f.exists()) {
				// Decoding runs on the calling thread. A null result from decodeFile is not
				// cached, because addBitmapToCache ignores null.
				Bitmap newBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), null);
				addBitmapToCache(resource, newBitmap);
				imageView.setImageBitmap(newBitmap);
			} else {
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setImageResource(R.drawable.file_type_image);
				// The placeholder stays until the download ends and downloadedFile fills the view.
				mClient.getResourceThumbnailLink(resource);
			}
		}
	}

	@Override
	public void downloadedFile(RemoteResource resource) {

		File f = new File(resource.thumbnailPath());
		if (f.exists()) {
			Bitmap newBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), null);
			addBitmapToCache(resource, newBitmap);
			populatePhotoIfReferenced(resource, newBitmap);
		}
	}

	public void gotSharedToList(boolean success, List<ShareObject> l) {
	}

	public void gotMembersList(boolean success, List<ShareMemberObject> l) {
	}

	public void destroy() {
		mClient.clear();
	}

	public void populatePhotoIfReferenced(RemoteResource resource, Bitmap bm) {
		for (ImageView iv : mLinkMap.keySet()) {
			// Matches by object identity, not equals, and fills only the first matching view.
			if (mLinkMap.get(iv) == resource) {
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setImageBitmap(bm);
				break;
			}
		}
	}

	private Bitmap getBitmapFromCache(RemoteResource r) {

		Bitmap b;

		// The hard cache is guarded by its own lock, while the soft cache is a ConcurrentHashMap
		// used without one.
		synchronized (sHardBitmapCache) {
			b = sHardBitmapCache.get(r);
			if (b != null) {
				// Move element to the most recently used position, so that it is evicted last
				sHardBitmapCache.remove(r);
				sHardBitmapCache.put(r, b);
				return b;
			}
		}

		SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(r);
		if (bitmapReference != null) {
			b = bitmapReference.get();
			if (b != null) {
				return b;
			} else {
				// A soft reference the collector has cleared is removed so later lookups skip it.
				sSoftBitmapCache.remove(r);
			}
		}

		return null;
	}

	private void addBitmapToCache(RemoteResource r, Bitmap b) {
		if (b != null) {
			synchronized (sHardBitmapCache) {
				sHardBitmapCache.put(r, b);
			}
		}
	}

}
