/*
 * Shows photo resources from DataEngine in a grid of square thumbnail cells. A tap opens the photo
 * in an image viewer, and a long press offers actions in a list dialog. Each cell's thumbnail is
 * looked up in the ThumbnailManager memory cache, then in the thumbnail file on disk, and
 * otherwise requested through the API client; downloadedFile responses are passed to the manager
 * so it can fill the waiting view. Photos with no local copy are fetched through
 * DownloadDialogActivity, and onActivityResult matches the returned "res_key" against the
 * adapter's list to export or view the file. The adapter is rebuilt on every onResume, and the
 * manager is reset when the view is destroyed.
 */
package com.norraria.lib.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norraria.lib.R;
import com.norraria.lib.ResourceUtils;
import com.norraria.lib.Utils;
import com.norraria.lib.activity.DownloadDialogActivity;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.util.ALog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoGridFragment extends WebAPIFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Action codes stored in each ContextMenuObject and dispatched by handleContextClick. OPEN and
	 * DELETE_FROM_CACHE are only added by the long-press dialog, not by onCreateContextMenu.
	 */
	private static final int CONTEXT_MENU_OPEN = 0;
	private static final int CONTEXT_MENU_SHARE= 1;
	private static final int CONTEXT_MENU_SEND = 2;
	private static final int CONTEXT_MENU_DELETE = 3;
	private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 4;

	private GridView mGridView;
	private ImageAdapter mAdapter;
	/**
	 * Set in onResume before the adapter is attached; getView divides the grid width by it to size
	 * square cells.
	 */
	private int numberOfColumns = 1;
	/**
	 * Shared by the adapter and ThumbnailTask: it holds cached bitmaps and links each ImageView to
	 * the resource it currently shows.
	 */
	private ThumbnailManager mThumbnailManager = new ThumbnailManager();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.layout_photo_picker_fragment, container, false);
		mGridView = (GridView)v.findViewById(R.id.gv_photo_picker);
		
		return v;
	}

	@Override	
	public void onResume()
	{
		super.onResume();
		
		// Each resume shows the grid and hides the sync-disabled container.
		mGridView.setVisibility(View.VISIBLE);
		this.getView().findViewById(R.id.sync_disabled_container).setVisibility(View.GONE);

		// A fresh adapter on every resume picks up the current photo list from DataEngine.
		mAdapter = new ImageAdapter(this.getActivity());
		mAdapter.setPhotos(DataEngine.getEngine().getResources(ViewableFile.ViewableFileType.ViewFileTypePhoto));
		
		Display display = ((WindowManager)this.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The column count is recomputed from the current display width on each resume, so a
		// change in width gives a new count.
		numberOfColumns = Utils.getNumberOfColumnsForWidth(display.getWidth());
		mGridView.setNumColumns(numberOfColumns);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
	}

	@Override
	public void onPause() 
	{		
		super.onPause();
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		
		// The manager is cleared first, then every bound cell drops its drawable callback.
		mThumbnailManager.reset();
		
		// unbind drawable to free up resources
		int count = mGridView.getChildCount();
		for(int i = 0; i < count; i++)
		{
			// Only the cells currently attached to the grid are visited, not every photo.
			LinearLayout fl = (LinearLayout)mGridView.getChildAt(i);
			ImageView v = (ImageView)fl.findViewById(R.id.iv_grid_element_photo);
			((BitmapDrawable)v.getDrawable()).setCallback(null);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// A negative position means no item was hit, so no entries are added.
		if(info.position >= 0)
		{
			ResourceObject resource = mAdapter.getItem(info.position);
			if(resource != null)
			{
				// Folders get only Delete; files also get Share and Send.
				if(resource.fileType() != ViewableFile.ViewableFileType.ViewFileTypeFolder)
				{
					menu.add(Menu.NONE, CONTEXT_MENU_SHARE, Menu.NONE, R.string.share);
					menu.add(Menu.NONE, CONTEXT_MENU_SEND, Menu.NONE, R.string.send_to_);
				}
				menu.add(Menu.NONE, CONTEXT_MENU_DELETE, Menu.NONE, R.string.delete);
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// show options based on cached, files, special photo stuff
		// show options based on backup status of resource files within sync directory
		if(position < mAdapter.getCount())
		{
			final ResourceObject resource = mAdapter.getItem(position);
			final ArrayList<ContextMenuObject> menu = new ArrayList<ContextMenuObject>();
			
			if(resource != null)
			{
				// Open is offered for files other than music.
				if(resource.getResourceType() == BaseResourceObject.ResourceType.ResourceTypeFile)
				{
					if(resource.fileType() != ViewableFile.ViewableFileType.ViewFileTypeMusic)
					{
						menu.add(new ContextMenuObject(R.string.open, R.drawable.files_icon, CONTEXT_MENU_OPEN));
					}
				}
				
				// The two icons show whether WebSession already has a share for this resource.
				if(WebSession.getInstance().getShareForResource(resource.getResourceID()) != null)
					menu.add(new ContextMenuObject(R.string.share, R.drawable.ic_menu_share_dark_on, CONTEXT_MENU_SHARE));
				else
					menu.add(new ContextMenuObject(R.string.share, R.drawable.ic_menu_share_dark, CONTEXT_MENU_SHARE));
					
				if(resource.fileType() != ViewableFile.ViewableFileType.ViewFileTypeFolder)
					menu.add(new ContextMenuObject(R.string.send_to_, R.drawable.ic_menu_send_dark, CONTEXT_MENU_SEND));
					
				// Delete-from-cache appears only for cached files, and full delete only for
				// resources inside the sync area.
				if(resource.isFileCached())
					menu.add(new ContextMenuObject(R.string.delete_from_cache, R.drawable.ic_remove, CONTEXT_MENU_DELETE_FROM_CACHE));
					
				if(resource.isWithinSync())
					menu.add(new ContextMenuObject(R.string.delete, R.drawable.ic_remove, CONTEXT_MENU_DELETE));
			}

			// Rows are built by hand so that each entry shows its icon next to its title; a row
			// layout is inflated only when there is no recycled view.
			ArrayAdapter<ContextMenuObject> adapter = new ArrayAdapter<ContextMenuObject>(getActivity(), R.layout.dialog_list_row, R.id.tv_dialog_list_row, menu)
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					View v = convertView;
					
					if(v == null)
					{
						LayoutInflater inflater = (LayoutInflater)PhotoGridFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = inflater.inflate(R.layout.dialog_list_row, null);
					}
				
					TextView tv = (TextView)v.findViewById(R.id.tv_dialog_list_row);
					ImageView iv = (ImageView)v.findViewById(R.id.iv_dialog_list_row);
					
					ContextMenuObject obj = getItem(position);
					tv.setText(obj.getTitle());
					iv.setImageDrawable(obj.getIcon());
					
					return v;
				}
			};
			
			// The dialog index maps straight into the captured menu list; the bound check ignores
			// indexes past its end.
			ListDialogFragment.show(getActivity(), resource.readableName(), null, null, adapter, new ListDialogFragment.ListDialogListener()
			{
				@Override
				public void dialogCancelled()
				{
					
				}
				
				@Override
				public void itemSelected(int index)
				{
					if(index < menu.size())
					{
						ContextMenuObject m = menu.get(index);
						handleContextClick(m.getAction(), resource);
					}
				}
			});
		}
		
		// Returns false, so the long click is not marked as consumed.
		return false;
	}
	
	private void handleContextClick(int action, ResourceObject resource)
	{
		if(resource != null)
		{
			switch(action)
			{
				case CONTEXT_MENU_OPEN:
				{
					// Opens at once when the file is on disk. Otherwise it starts the download
					// with request code 2, which onActivityResult treats as view-after-download.
					File f = new File(resource.localPath());
					if(f.exists())
					{
						ResourceUtils.openResource(resource, getActivity());
					}
					else
					{
						// need to download first, so show download dialog
						Intent i = new Intent(getActivity(), DownloadDialogActivity.class);
						i.putExtra("res_key", resource.getResourceID());

						// Any request code other than 0 opens the image on return, but only with a
						// result code of 10 and a matching "res_key".
						this.startActivityForFragmentResult(i, 2);
					}
				}
				break;
				
				case CONTEXT_MENU_SHARE:
				{
					ResourceUtils.shareResourceLink(resource, getActivity());
				}
				break;
				
				case CONTEXT_MENU_SEND:
				{
					// Send exports a local file at once. Otherwise request code 0 makes
					// onActivityResult export the file after a successful download.
					File f = new File(resource.localPath());
					if(f.exists())
					{
						ResourceUtils.exportResource(resource, getActivity());
					}
					else
					{
						// need to download first, so show download dialog
						Intent i = new Intent(getActivity(), DownloadDialogActivity.class);
						i.putExtra("res_key", resource.getResourceID());
						this.startActivityForFragmentResult(i, 0);
					}
				}
				break;
				
				case CONTEXT_MENU_DELETE:
				{
					// Removes the local copy, asks the server to delete the resource, and drops it
					// from the grid at once without waiting for the server's reply.
					File f = new File(resource.localPath());
					if(f.exists())
						f.delete();
					
					getApiClient().deleteResource(resource);
					mAdapter.removeItem(resource);
				}
				break;
				
				case CONTEXT_MENU_DELETE_FROM_CACHE:
				{
					// Only the local file goes; the item stays in the grid.
					File f = new File(resource.localPath());
					if(f.exists())
						f.delete();
				}
				break;
			}
		}
	}

	/**************************
	 *                        *
	 *    RESPONSE HANDLERS   *
	 *                        *
	 **************************/
	@Override
	public void downloadedFile(RemoteResource resource)
	{
		super.downloadedFile(resource);

		// Lets the thumbnail manager place a newly downloaded thumbnail into whichever view is
		// linked to that resource.
		mThumbnailManager.downloadedFile(resource);
	}
	
	/**
	 * The share and member responses are ignored by this screen.
	 */
	@Override
	public void gotSharedToList(boolean success, List<ShareObject> results)
	{
		
	}
	
	@Override
	public void removedShare(boolean success, ShareObject share)
	{
		
	}
	
	@Override
	public void gotMembersList(boolean success, List<ShareMemberObject> members)
	{

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// A tap shows a local file in any image viewer via ACTION_VIEW; otherwise it goes through
		// the same download path as Open.
		ResourceObject obj = mAdapter.getItem(position);
		if(obj != null) {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			
			File f = new File(obj.localPath());
			if(f.exists()) {
				intent.setDataAndType(Uri.fromFile(f), "image/*");
				startActivity(intent);
			} else {
				// need to download first, so show download dialog
				Intent i = new Intent(getActivity(), DownloadDialogActivity.class);
				i.putExtra("res_key", obj.getResourceID());
				this.startActivityForFragmentResult(i, 2);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		ALog.out();
		// A result with no data intent is ignored entirely.
		if(data != null)
		{
			// find the downloaded resource and open it if the download finished
			String resourceID = data.getStringExtra("res_key");
			ResourceObject res = null;
			for(ResourceObject resource : mAdapter.getPhotos())
			{
				// The match ignores case, and only resources in the adapter's current list can
				// match; an unknown ID leaves res null and nothing happens.
				if(resource.getResourceID().equalsIgnoreCase(resourceID))
				{
					res = resource;
					break;
				}
			}

			if(res != null)
			{
				ALog.out();
				if(resultCode == DownloadDialogActivity.DOWNLOAD_SUCCESS_RESPONSE_CODE && requestCode == 0)
				{
					ResourceUtils.exportResource(res, getActivity());
				}
				else if(resultCode == DownloadDialogActivity.DOWNLOAD_SUCCESS_RESPONSE_CODE)
				{
					ResourceObject obj = res;
					if(obj != null) {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);

						File f = new File(obj.localPath());
						// The file's existence is checked again, so a success code without a file
						// on disk opens nothing.
						if(f.exists()) {
							intent.setDataAndType(Uri.fromFile(f), "image/*");
							startActivity(intent);
						}
					}
				}
			}
		}

	}
	
	/**
	 * Backs the grid with a list of resources. setPhotos keeps the given list itself, so
	 * removeItem removes from that same list object.
	 */
	class ImageAdapter extends BaseAdapter 
	{
		private Context mContext;
		private List<ResourceObject> photos = new ArrayList<ResourceObject>();
		
		public ImageAdapter(Context context) {
			mContext = context;
		}
		
		public void setPhotos(List<ResourceObject> photos) {
			this.photos = photos;
			notifyDataSetChanged();
		}
		
		public List<ResourceObject> getPhotos() {
			return this.photos;
		}
		
		public void removeItem(ResourceObject photo) {
			this.photos.remove(photo);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public ResourceObject getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item ID is just the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			LinearLayout ll = (LinearLayout)convertView;
			if(ll == null) 
			{
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				ll = (LinearLayout)inflater.inflate(R.layout.grid_element_photo_thumb, null);
			}
			// Cells are square with side equal to grid width divided by columns; for example a
			// 1080-pixel grid with 3 columns gives 360 by 360 cells.
			ll.setLayoutParams(new AbsListView.LayoutParams(mGridView.getWidth()/numberOfColumns, mGridView.getWidth()/numberOfColumns));

			ImageView imageView = (ImageView)ll.findViewById(R.id.iv_grid_element_photo);
			
			ResourceObject photo = photos.get(position);
		
			// see if the thumbnail exists in memory, otherwise check disk, and lastly request it from the server
			Bitmap thb = mThumbnailManager.getBitmapFromCache(photo);
			imageView.setImageBitmap(thb);
			// The link is recorded even when a bitmap was found, so a recycled view is
			// re-associated with its new photo and a later download targets the right cell.
			mThumbnailManager.addResourceRelationship(imageView, photo);
			if(thb != null)
			{
				ALog.out("using thumb:"+thb.getWidth()+"x"+thb.getHeight());
			}
			else
			{
				File f = new File(photo.thumbnailPath());
				if(f.exists())
				{
					Bitmap newBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), null);
					// A thumbnail decoded from disk is cached so the next bind skips the file
					// read.
					mThumbnailManager.addBitmapToCache(photo, newBitmap);
					imageView.setImageBitmap(newBitmap);
				}
				else
				{
					ALog.out("download file");
					// Shows a placeholder icon until the requested thumbnail arrives through
					// downloadedFile.
					imageView.setImageResource(R.drawable.file_type_image);
					getApiClient().getResourceThumbnailLink(photo);
				}
			}
			
			
			return ll;
		}
		

	}
	
	/**
	 * Builds a thumbnail in the background. It decodes the thumbnail file first, and only when
	 * that fails does it downsample the full local image and write it back as the thumbnail file.
	 * Results are cached and shown on the UI thread.
	 */
	class ThumbnailTask extends AsyncTask<ResourceObject, Void, Bitmap>
	{
		private ResourceObject photo;
		
		public ThumbnailTask() { }
		
        // Decode image in background.
        @Override
        protected Bitmap doInBackground(ResourceObject... params) 
        {
        	// Kept in a field so onPostExecute knows which resource the bitmap belongs to.
        	photo = params[0];
        	Bitmap newBitmap = null;
        	// search disk for file, if it exists then we haven't cleared cache so populate from file
        	{
        		File file = new File(photo.thumbnailPath());
        		// decodeFile returns null when the file is missing or can't be decoded, which
        		// sends control to the build path.
        		newBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
        	}
        	
        	if(newBitmap != null) ALog.out("found thumb");
        	else ALog.out("creating thumb");
        		
        	if(newBitmap == null)
        	{	
	        	File file = new File(photo.localPath());
	        	
	        	// 1. check image dimensions
	        	BitmapFactory.Options options = new BitmapFactory.Options();
	        	// A bounds-only decode reads the width and height without allocating pixels.
	        	options.inJustDecodeBounds = true;
	        	BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	        	
	        	if(options.outHeight > 0 && options.outWidth > 0) {
	        		options.inJustDecodeBounds = false;
	        		
	        		// scale bitmap down by increasing the sample size
	        		options.inSampleSize = 2;
	        		// The sample size starts at 2 and grows until either side divided by it is at
	        		// most 100. For a 4000 by 3000 image, it stops at 30, because 3000/30 = 100.
	        		// The decoder may round this down to a power of two.
	        		while(options.outWidth / options.inSampleSize > 100 && options.outHeight / options.inSampleSize > 100) {
	        			ALog.out("wr"+options.outWidth/options.inSampleSize+" hr"+options.outHeight/options.inSampleSize);
	        			options.inSampleSize++;
	        		}
	        		ALog.out("sample "+options.inSampleSize);
	        		
	        		newBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	        	}
	        	
	        	if(newBitmap != null) {
	        		try {
	        			FileOutputStream out = new FileOutputStream(photo.thumbnailPath());
	        			// PNG output is lossless, so the quality value of 90 has no effect.
	        			newBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
	        			out.close();
	        		} catch(Exception e) {
	        			e.printStackTrace();
	        		}
	        	}
        	}
        	
        	return newBitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) 
        {
        	// A cancelled task caches and shows null instead of the bitmap.
        	if(isCancelled())
        		bitmap = null;

        	mThumbnailManager.addBitmapToCache(photo, bitmap);
        	mThumbnailManager.populatePhotoIfReferenced(photo, bitmap);
        }
	}
}
