/*
 * Grid adapter showing the media items of one album as square cells, each with a video marker and
 * an overlay over items excluded from backup. Images are loaded through Picasso from the
 * MediaStore images provider. Video thumbnails come from a background AsyncTask started by
 * setPhotos, which copies the list under its lock, fetches missing micro thumbnails and publishes
 * them to the UI thread. Published thumbnails go into a SparseArray cache keyed by ID and trigger
 * redraws so getView can show them.
 */
package com.norraria.lib.service.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norraria.lib.R;
import com.norraria.lib.model.BackupMediaItem;
import com.norraria.lib.model.LibraryPhoto;
import com.norraria.lib.model.PhotoAlbum;
import com.norraria.util.ALog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

@TargetApi(11)
class PhotoAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener{
	/**
	 * Replaced in place by setPhotos under its own lock; getPhotos hands out this same list.
	 */
	private List<BackupMediaItem> photos=new ArrayList<BackupMediaItem>();
	private Context mContext;
	private OnAlbumSelectionListener mListener;
	/**
	 * Video thumbnail cache, guarded by its own lock because the background task reads it while
	 * the UI thread writes.
	 */
	private SparseArray<Bitmap> bitmaps=new SparseArray<Bitmap>();
	/**
	 * Should match the grid's column count, since getView divides the usable width by it; zero
	 * would divide by zero.
	 */
	private int mNumColumns=1;
	private static final int UPDATE_THROTTLE=1;
	/**
	 * Counts down per cached thumbnail; with UPDATE_THROTTLE at 1 it reaches 0 after every item,
	 * so each thumbnail triggers a redraw.
	 */
	private int updateCounter=UPDATE_THROTTLE;

	public PhotoAdapter(Context context) {
		setContext(context);
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	public BackupMediaItem getPhoto(int index){
		// Indexes past the end yield null instead of throwing.
		return index<photos.size()?photos.get(index):null;
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		RelativeLayout ll=(RelativeLayout)convertView;
		if(ll==null){
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ll = (RelativeLayout) inflater.inflate(R.layout.grid_element_photo, null);
		}

		GridView container=(GridView)parent;
		// Square cells that fill the row: a width of 720 with 10 px padding on each side and 3
		// columns gives 233 px per side.
		int frameSize=(container.getWidth()-container.getPaddingLeft()-container.getPaddingRight()) / getNumColumns();
		ll.setLayoutParams(new AbsListView.LayoutParams(frameSize, frameSize));

		ImageView imageView=(ImageView)ll.findViewById(R.id.photo_image);

		/*
		 * overlay masks the imageview when the photo is excluded from the backup set.
		 */
		View overlay=ll.findViewById(R.id.overlay_view);
		BackupMediaItem photo=photos.get(position);
		if(photo!=null){

			/**
			 * if the type is video, then add the movie image over the top.  
			 */
			ll.findViewById(R.id.movie_indicator).setVisibility(photo.getType()==BackupMediaItem.BackupMediaType.Video?View.VISIBLE:View.GONE);

			if(photo.getType()==BackupMediaItem.BackupMediaType.Video){
				// Null until the background task has cached this video's thumbnail, which leaves
				// the image empty meanwhile.
				Bitmap b=bitmaps.get(photo.getItemID());
				imageView.setImageBitmap(b);
			}else{
				Picasso.with(mContext)
				.load(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,""+photos.get(position).getItemID()))
				.resize(100, 100)
				.centerCrop()
				.into(imageView);
			}


			// INVISIBLE rather than GONE, so the overlay keeps its place in the layout.
			overlay.setVisibility(photo.isExcluded()?View.VISIBLE:View.INVISIBLE);
		}else{
			imageView.setImageBitmap(null);
		}
		return ll;
	}

	/**
	 * Toggles the overlay on an existing cell without rebinding the grid; a null view is ignored.
	 */
	public void updateViewForExclusion(View v,boolean excluded){
		RelativeLayout ll=(RelativeLayout)v;
		if(ll!=null){
			View overlay=ll.findViewById(R.id.overlay_view);
			overlay.setVisibility(excluded?View.VISIBLE:View.INVISIBLE);
		}
	}

	public List<BackupMediaItem> getPhotos() {
		return photos;
	}

	/**
	 * Swaps contents under the lock shared with the background task's snapshot, then redraws and
	 * starts a new thumbnail load for the new list.
	 */
	public void setPhotos(List<BackupMediaItem> photos) {
		synchronized (this.photos) {
			this.photos.clear();
			this.photos.addAll(photos);
		}
		notifyDataSetChanged();
		LoadThumbs thumbLoad=new LoadThumbs();
		thumbLoad.execute();
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Expects the button's tag to hold the album it toggles; untagged buttons are ignored.
		PhotoAlbum alb=(PhotoAlbum)buttonView.getTag();
		if(alb!=null){
			alb.setSelected(isChecked);
			if(mListener!=null){
				mListener.albumSelectChange(alb);
			}
		}
	}


	/**
	 * Runs on the UI thread via onProgressUpdate, so calling notifyDataSetChanged here is allowed.
	 */
	private void addImageToCache(LibraryPhoto... value){
		ALog.out();

		for(LibraryPhoto image:value){
			updateCounter--;
			synchronized (bitmaps) {
				bitmaps.put(image.getPhotoID(), image.getThumbnail());
			}
			if(updateCounter<=0){
				notifyDataSetChanged();
				updateCounter=UPDATE_THROTTLE;
			}
		}


	}



	public Context getContext() {
		return mContext;
	}



	public void setContext(Context mContext) {
		this.mContext = mContext;
	}



	public int getNumColumns() {
		return mNumColumns;
	}



	public void setNumColumns(int numColumns) {
		this.mNumColumns = numColumns;
	}


	private class LoadThumbs extends AsyncTask<Object,LibraryPhoto,Object>{

		@Override
		protected Object doInBackground(Object... params) {
			// Checked once before the loop only; cancellation during the loop does not stop it.
			if(!isCancelled()){
				List<BackupMediaItem> snapshot;
				synchronized (photos) {
					// The copy is taken under the lock so a concurrent setPhotos cannot change the
					// list being iterated.
					snapshot=new ArrayList<BackupMediaItem>(photos);
				}
				for(BackupMediaItem photo:snapshot){
					Bitmap bitmap;
					synchronized (bitmaps) {
						bitmap=bitmaps.get(photo.getItemID());
					}
					// Only videos without a cached thumbnail reach the content resolver; cached
					// ones are republished as they are.
					if(bitmap==null && photo.getType()==BackupMediaItem.BackupMediaType.Video){
						bitmap=MediaStore.Video.Thumbnails.getThumbnail(getContext().getContentResolver(), photo.getItemID(),
								MediaStore.Video.Thumbnails.MICRO_KIND, null);
					}
					if(bitmap!=null){
						publishProgress(new LibraryPhoto(bitmap,photo.getItemID(),0));
					}
				}
			}
			return null;
		}

		@Override
		public void onProgressUpdate(LibraryPhoto... value) {
			addImageToCache(value);
		}
		@Override
		protected void onPostExecute(Object result) {
			ALog.out();
			// Final redraw so that thumbnails published since the last throttled update are shown.
			if(updateCounter>=0){
				notifyDataSetChanged();
			}
		}
	}

	public interface OnAlbumSelectionListener{
		void albumSelectChange(PhotoAlbum album);
	}


}
