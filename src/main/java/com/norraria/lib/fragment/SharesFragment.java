/*
 * Shows two groups of shares from the WebSession singleton in one list: the user's own shares
 * first, then the shares received from others, with a section header at the start of each group.
 * onResume registers with the event bus, fills the adapter from what WebSession already holds and
 * calls refresh, which starts two requests; each "sharesUpdated" or "sharesInUpdated" event clears
 * its flag and rebuilds the adapter, and the refresh indicator stops only when both have answered.
 * A row from the first group is handed to the host activity as a ShareObject, while a row from the
 * second is wrapped in a new ResourceObject, registered with DataEngine and handed on. Photo rows
 * take thumbnails from the ThumbnailManager cache, a local file or a link request, and
 * downloadedFile passes finished downloads to the manager so views still waiting get their bitmap.
 */
package com.norraria.lib.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.util.ALog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SharesFragment extends WebAPIListFragment implements AdapterView.OnItemClickListener {

		/**
		 * The host activity, cast in onAttach; it receives every row selection.
		 */
		private OnShareSelectedListener mListener;
		private SharesArrayAdapter mAdapter;

		/**
		 * True while the request started by updateShares has not answered; fetchingTo does the
		 * same for updateInShares, and the refresh indicator is switched off only once both are
		 * false.
		 */
		boolean fetching;
		boolean fetchingTo;
		
		public interface OnShareSelectedListener {
			public void onShareSelected(ShareObject resource);
			public void onResourceSelected(ResourceObject res);
		}
		
		boolean sentUpdate = false;
		 boolean mDualPane;
		 /**
		  * Last clicked row, saved under "curChoice" and restored in onActivityCreated.
		  */
		 int mCurCheckPosition = 0;
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			ALog.out();

			// Check to see if we have a frame in which to embed the details
			// fragment directly in the containing UI.
			View detailsFrame = getActivity().findViewById(R.id.detail_container);
			// A detail container that exists but is not visible still counts as single pane.
			mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
			
			if (savedInstanceState != null) {
				// Restore last state for checked position.
				mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
			}

			if (mDualPane) {
				// In dual-pane mode, the list view highlights the selected item.
				getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}


		}

		/**
		 * Holds decoded thumbnails and the link from each image view to the share it shows, so a
		 * thumbnail that finishes downloading later can reach its row.
		 */
		private ThumbnailManager mThumbnailManager = new ThumbnailManager();
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			// The key must match the one read back in onActivityCreated.
			outState.putInt("curChoice", mCurCheckPosition);
			super.onSaveInstanceState(outState);

		}
		
	        @Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

			try {
				// If the activity does not implement OnShareSelectedListener, the cast fails and
				// the exception is rethrown with the activity's name.
				mListener = (OnShareSelectedListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement OnArticleSelectedListener");
			}
		}
		
		@Override
		public void onResume() {
			super.onResume();
			
			// Cleared on every resume so refresh() below issues both requests again.
			// Events sent while paused are not received, because onPause unregisters from the bus.
			fetching = false;
			fetchingTo = false;

			//empty view
			int viewID = 12415;
			// The empty-text view is looked up by a fixed id in the list's parent, so later
			// resumes reuse the one added on the first resume instead of adding another.
			TypedTextView tv = (TypedTextView) ((ViewGroup)getListView().getParent()).findViewById(viewID);
			if(tv == null) {
				LayoutInflater inflater = LayoutInflater.from(getSherlockActivity());
				TypedTextView tv2 = (TypedTextView)inflater.inflate(R.layout.list_empty_text, null);
				tv2.setId(viewID);
				getListView().setEmptyView(tv2);
				tv2.setText(getString(R.string.no_shares));
				// Starts hidden; as the list's empty view, the list makes it visible whenever the
				// adapter has no rows.
				tv2.setVisibility(View.GONE);
				
				((ViewGroup)getListView().getParent()).addView(tv2);
			}


			// Registered before refresh so the events answering its requests arrive; onPause
			// unregisters.
			EventBus.getDefault().register(this);
			// Shows the shares WebSession already holds while the new requests are running.
			updateAdapter();
			refresh();
		}

		@Override
		public void onPause() {
			super.onPause();
			EventBus.getDefault().unregister(this);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void updateAdapter() {

			// own shares first, then the ones shared with us
			List<ShareObject> share = new ArrayList<ShareObject>(WebSession.getInstance().getShares());
			
			share.addAll(WebSession.getInstance().getSharedTo());
			
			if(mAdapter == null) {
				ALog.out("create new");
				// The separator index is the count of own shares: with 3 own and 2 received, rows
				// 0–2 are own shares and row 3 carries the "shared with me" header.
				mAdapter = new SharesArrayAdapter(getActivity(), 0, share, WebSession.getInstance().getShares().size());
				setListAdapter(mAdapter);
			}
			else {
				ALog.out("replacing");
				mAdapter.replaceAll(share, WebSession.getInstance().getShares().size());
			}
		}

		/**
		 * EventBus calls this on the main thread for each posted String; only the two share events
		 * are acted on and any other string is ignored.
		 */
		public void onEventMainThread(String event) {
			ALog.out("received "+event);
			if(event != null && event.equals("sharesUpdated")) {
				ALog.out("received "+event);
				fetching = false;
				
				// The indicator stays on while the other request is still outstanding.
				if(!fetchingTo)
					setRefreshing(false);
					
				updateAdapter();

			}
			else if(event != null && event.equals("sharesInUpdated")) {
				ALog.out("received "+event);
				fetchingTo = false;
				
				if(!fetching)
					setRefreshing(false);
				
				updateAdapter();
			}
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mCurCheckPosition = position;
			
			// Maps the row to its group: with 3 own shares, position 4 is received share 1, and a
			// position past both groups does nothing.
			if(position < WebSession.getInstance().getShares().size()) {
				ShareObject dev = WebSession.getInstance().getShares().get(position);
				if(dev != null && mListener != null)
					mListener.onShareSelected(dev);
			}
			else if(position - WebSession.getInstance().getShares().size() < WebSession.getInstance().getSharedTo().size()) {
				ShareObject dev = WebSession.getInstance().getSharedTo().get(position - WebSession.getInstance().getShares().size());
				
				// The received share becomes a ResourceObject of folder or file type, with its
				// readable name in all three name fields and its resource ID, and is added to
				// DataEngine before the listener gets it.
				ResourceObject res = new ResourceObject();
				res.setResourceType(dev.isFolder() ? BaseResourceObject.ResourceType.ResourceTypeFolder.ordinal() : BaseResourceObject.ResourceType.ResourceTypeFile.ordinal());
				res.setResourceName(dev.readableName());
				res.setResourceFileName(dev.readableName());
				res.setResourceFolderName(dev.readableName());
				res.setResourceID(dev.getResourceID());
				
				ALog.out(res.getResourceType().name());
				ALog.out(res.readableName());
				ALog.out(res.getResourceID());
				DataEngine.getEngine().addTempResource(res);
				
				if(dev != null && mListener != null)
					mListener.onResourceSelected(res);
			}
		}
		
		 @Override
		    public void onListItemClick(ListView l, View v, int position, long id) {
			 ALog.out();
			 mCurCheckPosition = position;

		        if(position < WebSession.getInstance().getShares().size()) {
					ShareObject dev = WebSession.getInstance().getShares().get(position);
					if(dev != null && mListener != null)
						mListener.onShareSelected(dev);
				}
				else if(position - WebSession.getInstance().getShares().size() < WebSession.getInstance().getSharedTo().size()) {
					ShareObject dev = WebSession.getInstance().getSharedTo().get(position - WebSession.getInstance().getShares().size());
					
					ResourceObject res = new ResourceObject();
					res.setResourceType(dev.isFolder() ? BaseResourceObject.ResourceType.ResourceTypeFolder.ordinal() : BaseResourceObject.ResourceType.ResourceTypeFile.ordinal());
					res.setResourceName(dev.readableName());
					res.setResourceFileName(dev.readableName());
					res.setResourceFolderName(dev.readableName());
					res.setResourceID(dev.getResourceID());
					
					ALog.out(res.getResourceType().name());
					ALog.out(res.readableName());
					ALog.out(res.getResourceID());
					DataEngine.getEngine().addTempResource(res);
					
					if(dev != null && mListener != null)
						mListener.onResourceSelected(res);
				}

		    }
		
		/**
		 * Each request starts only if it is not already running, so repeated calls while waiting
		 * issue no duplicates; the flags are cleared by the answering events or by onResume.
		 */
		public void refresh() {
			if(!fetching) {
				fetching = true;
				setRefreshing(true);
				WebSession.getInstance().updateShares();
			}
			if(!fetchingTo) {
				fetchingTo = true;
				setRefreshing(true);
				WebSession.getInstance().updateInShares();
			}
		}
		
		@Override
		public void downloadedFile(RemoteResource resource) {
			super.downloadedFile(resource);
			
			// The manager decodes the thumbnail file, caches it and sets it on the image view
			// registered for that resource.
			mThumbnailManager.downloadedFile(resource);
		}
		
		private class SharesArrayAdapter extends ArrayAdapter<ShareObject> {

			private Context context;
			private List<ShareObject> shares;
			/**
			 * Index of the first received share, where the second header is drawn.
			 */
			private int mSepIndex;
			
			public SharesArrayAdapter(Context context, int textViewResourceId, List<ShareObject> objects, int indexOfSeparator) {
				super(context, textViewResourceId, objects);

				this.context = context;
				this.shares = objects;
				mSepIndex = indexOfSeparator;
			}
			
			/**
			 * Refills the backing list in place so the ArrayAdapter's row count follows, then
			 * redraws.
			 */
			public void replaceAll(List<ShareObject> shares, int indexOfSeparator) {
				this.shares.clear();
				this.shares.addAll(shares);
				mSepIndex = indexOfSeparator;
				this.notifyDataSetChanged();
			}


			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View view = convertView;
				// A recycled row may still carry values from another share, so every visible part
				// is set again below.
				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.row_share, null);
					
				}


				TypedTextView sep = (TypedTextView)view.findViewById(R.id.tv_share_separator);
				
				// section header above the first row of each group
				if(position == mSepIndex || position == 0) {
					
					if(position != mSepIndex)
						sep.setText(context.getString(R.string.share_by_me));
					else	
						sep.setText(context.getString(R.string.shared_with_me));
					
					sep.setVisibility(View.VISIBLE);
				}
				else
					sep.setVisibility(View.GONE);
				
				final ShareObject share = shares.get(position);

				if (share != null) {
					

					ImageView iv = (ImageView) view.findViewById(R.id.iv_share_icon);
					
					// Photos try the cache first, then a local thumbnail file, which is decoded
					// and cached; with neither, a placeholder is shown and a thumbnail link is
					// requested.
					if(share.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto) {
						iv.setScaleType(ImageView.ScaleType.FIT_XY);
						
						Bitmap thb = mThumbnailManager.getBitmapFromCache(share);
						iv.setImageBitmap(thb);
						
						// Registered before any loading, so a thumbnail that downloads later is
						// set on this view; a recycled view is pointed at its new share.
						mThumbnailManager.addResourceRelationship(iv, share);
						if(thb == null) {
							File f = new File(share.thumbnailPath());
							if(f.exists()) {
								final Bitmap newBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), null);
								mThumbnailManager.addBitmapToCache(share, newBitmap);
								iv.setImageBitmap(newBitmap);
							}
							else {
								//set placeholder if we added the file and are waiting for it to DL
								iv.setScaleType(ImageView.ScaleType.CENTER);
								iv.setImageResource(R.drawable.file_type_image);
								getApiClient().getResourceThumbnailLink(share);
							}
						}
					}
					else {
						iv.setScaleType(ImageView.ScaleType.CENTER);
						iv.setImageResource(Utils.getIconForViewableFile(share));
					}
						

					TypedTextView itemView = (TypedTextView) view
							.findViewById(R.id.tv_share_name);
					if (itemView != null) {
						itemView.setText(share.readableName());
					}
				
					TypedTextView type_private = (TypedTextView) view
							.findViewById(R.id.tv_share_type);
					TypedTextView type_protected = (TypedTextView) view
							.findViewById(R.id.tv_share_type_protected);
					TypedTextView type_public = (TypedTextView) view
							.findViewById(R.id.tv_share_type_public);
					
					type_private.setVisibility(share.isAcl_private() ? View.VISIBLE : View.GONE);
					type_protected.setVisibility(share.isAcl_password_protected() ? View.VISIBLE : View.GONE);
					// A public share that also has a password shows only the protected label.
					type_public.setVisibility(share.isAcl_public() && !share.isAcl_password_protected() ? View.VISIBLE : View.GONE);
						
				}

				return view;
			}
		}
	}
