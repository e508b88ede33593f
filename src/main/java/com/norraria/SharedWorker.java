/*
 * Owns at most one PhotoFetcher. It creates the fetcher on the first fetch and drops it on cancel,
 * so the next fetch starts with a fresh fetcher and task.
 */
package com.norraria;

import android.content.Context;

public class SharedWorker
{
	private PhotoFetcher photoFetcher;
	
	Context mContext;
	
	public SharedWorker(Context c)
	{
		mContext = c;
	}
	
	public void fetchImages(ImageFetchListener listener) {
		if (photoFetcher == null) {
			photoFetcher = new PhotoFetcher();
		}
		photoFetcher.loadImages(mContext, listener);
	}

	public void cancelFetchImages() {
		if (photoFetcher != null) {
			photoFetcher.destroy();
			photoFetcher = null;
		}
	}
}
