/*
 * AsyncTask that queries the MediaStore's external images for their _ID column on a background
 * thread and publishes each row as a LibraryPhoto. onProgressUpdate collects those photos on the
 * UI thread, and onPostExecute hands the whole list to the listener. Cancellation is checked
 * before the query and before each row, and the cursor is closed on that early exit.
 */
package com.norraria;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.norraria.lib.model.LibraryPhoto;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.List;

public class LoadImagesFromSDCard extends AsyncTask<Object, LibraryPhoto, Object> {

	public ImageFetchListener mListener = null;
	
	/**
	 * Set by onCancelled and checked together with isCancelled() in the loop.
	 */
	boolean cancelled = false;
	
	private Context mContext;
	
	private List<LibraryPhoto> mPhotos = new ArrayList<LibraryPhoto>();
	
	LoadImagesFromSDCard(Context context, ImageFetchListener listener) {
		ALog.out();
		mContext = context;
		
		mListener = listener;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		if (cancelled || isCancelled())
			return null;
		
		String[] proj = { MediaStore.Images.Media._ID };
		Cursor imagecursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				proj, null, null, null);

		if (imagecursor != null) {
			int image_column_index = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			int arraySize = imagecursor.getCount();
			ALog.out("expected photo count" + arraySize );
			
			for (int ii = 0; ii < arraySize; ii++) {
				
				if (cancelled || isCancelled()) {
					imagecursor.close();
					return null;
				}
				
				imagecursor.moveToPosition(ii);
				int thumbID = imagecursor.getInt(image_column_index);
				// thumbID and photoID come from the same _ID column, so they are always equal.
				int photoID = imagecursor.getInt(image_column_index);
						
				// Each row is sent separately, so the list grows on the UI thread while the query
				// is still running.
				publishProgress( new LibraryPhoto(null, photoID, thumbID));
			}
			imagecursor.close();
			
			ALog.out();
		}
		
		return null;
	}
	
    @Override
    protected void onCancelled() {
        super.onCancelled();
        
        cancelled = true;
    }
    
	@Override
	public void onProgressUpdate(LibraryPhoto... value) {
		ALog.out();
		// publishProgress passes one photo per call, so only value[0] is read.
		mPhotos.add(value[0]);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		ALog.out();
		if (null != mListener ) {
			ALog.out("readable photo count: " + mPhotos.size());
			// The listener gets this task's own list object, not a copy. After a cancel, AsyncTask
			// runs onCancelled instead of onPostExecute, so no callback arrives.
			mListener.fetchComplete(mPhotos);
		}
	}
}
