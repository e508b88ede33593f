/*
 * Shows the photo albums available for backup in a list, lets the user mark albums with
 * select-all, select-none and per-row selection, and keeps a summary line of how many selected
 * photos and videos those albums hold. While started, it flags the backup controller as picking
 * albums and listens for two broadcasts: the first shows a loading dialog, and the second pulls
 * the controller's album list into the adapter. Tapping a row opens an AlbumPhotosViewerFragment
 * for that album, whose change callback refreshes the summary. The done button persists the
 * selection and finishes the host activity with result code 11.
 */
package com.norraria.lib.service.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norraria.lib.R;
import com.norraria.lib.activity.BaseFragmentActivity;
import com.norraria.lib.fragment.BaseFragment;
import com.norraria.lib.fragment.ProgressDialogFragment;
import com.norraria.lib.model.PhotoAlbum;
import com.norraria.lib.service.BackupController;
import com.norraria.lib.service.SyncService;
import com.norraria.lib.view.TypedTextView;
import com.norraria.util.ALog;

import java.util.List;

/**
 * Lets the user choose which photo albums are included in the backup.
 *
 */
public class AlbumPickerFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, AlbumAdapter.OnAlbumSelectionListener, AlbumPhotosViewerFragment.AlbumPhotosChangeListener {
	/**
	 * Survives view recreation: onCreateView reuses it and only repoints its context, so loaded
	 * albums and selections are kept.
	 */
	private AlbumAdapter mAlbumAdapter;
	private ListView _listView;
	/**
	 * Loading dialog, null whenever none is showing; onStart and the receiver both check it so a
	 * second dialog is not stacked.
	 */
	private ProgressDialogFragment pd;
	private TypedTextView _selectedSummary;
	/**
	 * Turns true only once a non-empty album list arrives; until then every onStart requests
	 * albums again.
	 */
	private boolean gotAlbums=false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root=(ViewGroup)inflater.inflate(R.layout.layout_fragment_album, container, false);

		_listView=(ListView)root.findViewById(R.id.lv_album);

		if(mAlbumAdapter==null){
			mAlbumAdapter =new AlbumAdapter(getActivity());
		}else{
			mAlbumAdapter.setContext(getActivity());
		}
		mAlbumAdapter.setListener(this);

		root.findViewById(R.id.btn_select_all).setOnClickListener(this);
		root.findViewById(R.id.btn_select_none).setOnClickListener(this);
		root.findViewById(R.id.btn_select_done).setOnClickListener(this);

		_selectedSummary=(TypedTextView)root.findViewById(R.id.tv_selected_summary);

		_listView.setAdapter(mAlbumAdapter);
		_listView.setOnItemClickListener(this);

		return root;
	}

	@Override
	public void onStart(){
		super.onStart();
		ALog.out();

		if(SyncService.getBackupController()!=null){
			SyncService.getBackupController().setPickingAlbums(true);
		}

		// Registered here and unregistered in onStop, so broadcasts are only handled while the
		// fragment is started.
		getActivity().registerReceiver(_receiver, new IntentFilter("com.jdi.bc_id_album_start"));
		getActivity().registerReceiver(_receiver, new IntentFilter("com.jdi.bc_id_album_complete"));

		//only ask for an update if we don't have albums yet.
		if(getActivity()!=null && !gotAlbums){
			// With no controller yet, the backup service is started instead of refreshing albums.
			if(SyncService.getBackupController()==null){
				if(getActivity()!=null){
					SyncService.startBackup(getActivity(),true);
				}
			}else if(SyncService.getBackupController().getState()!=BackupController.BackupControllerState.BackupControllerStateParsingAssets){
				// The controller exists and is not parsing assets, so it is asked for a fresh
				// album list.
				SyncService.getBackupController().refreshAlbums();
			}else{
				// The controller is busy parsing assets, so only the loading dialog is shown while
				// waiting for the completion broadcast.
				if(pd==null){
					pd=ProgressDialogFragment.show(getActivity(),getString(R.string.loading_albums_));
				}
			}
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		((BaseFragmentActivity)getActivity()).setActionBarTitle(getString(R.string.choose_albums));
		// Recomputes the summary and redraws rows, since selections may have changed in the album
		// viewer while this fragment was paused.
		refreshTotal();
		if(mAlbumAdapter!=null){
			mAlbumAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sums the selected photo and video counts over selected albums only, then picks one of four
	 * summary strings. Example: album A selected with 3 photos and 1 video, plus album B
	 * unselected with 5 photos, gives photocount 3 and videocount 1, so the combined
	 * photo-and-video string is used.
	 */
	private void refreshTotal() {
		int photocount=0;
		int videocount=0;
		for(PhotoAlbum album:mAlbumAdapter.getAlbums()){
			if(album.isSelected()){
				photocount+=album.getSelectedPhotoCount();
				videocount+=album.getSelectedVideoCount();
			}
		}
		ALog.out(""+photocount);
		ALog.out(""+videocount);
		if(photocount>0 && videocount>0){
			_selectedSummary.setText(String.format(getActivity().getString(R.string.selected_d_photo_s_d_video_s_), photocount,videocount));
		}else if(photocount>0){
			_selectedSummary.setText(String.format(getActivity().getString(R.string.selected_1_d_photo_s_), photocount));
		}else if(videocount>0){
			_selectedSummary.setText(String.format(getActivity().getString(R.string.selected_1_d_video_s_), videocount));
		}else{
			_selectedSummary.setText(R.string.nothing_selected);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Dismissed and cleared on pause so a later onStart or start broadcast can show a fresh
		// one.
		if(pd!=null){
			pd.dismiss();
			pd=null;
		}
	}

	@Override
	public void onStop(){
		super.onStop();
		getActivity().unregisterReceiver(_receiver);

		// Clears the picking flag set in onStart.
		if(SyncService.getBackupController()!=null){
			SyncService.getBackupController().setPickingAlbums(false);
		}
	}


	private BroadcastReceiver _receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			ALog.out(action);
			if( action.equals("com.jdi.bc_id_album_start")){
				if(pd==null){
					pd=ProgressDialogFragment.show(getActivity(),getString(R.string.loading_albums_));
				}

			}else if(action.equals("com.jdi.bc_id_album_complete")){
				// A null or empty list leaves the adapter and gotAlbums untouched, so the next
				// onStart asks again; the summary is recomputed and the dialog dismissed either
				// way.
				if(SyncService.getBackupController()!=null){
					List<PhotoAlbum> albums=SyncService.getBackupController().getAlbums();
					if(albums!=null && albums.size()>0){
						gotAlbums=true;
						mAlbumAdapter.setAlbums(albums);
					}

				}
				refreshTotal();
				if(pd!=null){
					pd.dismiss();
					pd=null;
				}
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// getAlbum can return null for the position, in which case the tap is ignored.
		PhotoAlbum album=mAlbumAdapter.getAlbum(position);
		if(album!=null){
			AlbumPhotosViewerFragment df=new AlbumPhotosViewerFragment(album);
			// API 11 and later show the viewer as a retained dialog; older versions embed it in
			// the activity root with a back-stack entry so Back returns to the list.
			if (Build.VERSION.SDK_INT >= 11) {
				ALog.out();
				df.setRetainInstance(true);
				df.show(getFragmentManager(), "dialog");
				df.setListener(this);
			}else{
				ALog.out();
				df.setShowsDialog(false);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.activity_album_root, df,"dialog");
				ft.addToBackStack(null);
				ft.commit();
			}
		}

	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btn_select_all){
			for(PhotoAlbum album:mAlbumAdapter.getAlbums()){
				album.setSelected(true);
			}

		}else if(v.getId()==R.id.btn_select_none){
			for(PhotoAlbum album:mAlbumAdapter.getAlbums()){
				album.setSelected(false);
			}
		}else if(v.getId()==R.id.btn_select_done){
			// Persists the current selection and clears the picking flag before finishing with
			// result code 11.
			if(SyncService.getBackupController()!=null){
				SyncService.getBackupController().persistAlbumSelection();
				SyncService.getBackupController().setPickingAlbums(false);
			}
			if(getActivity()!=null){
				getActivity().setResult(11);
				getActivity().finish();
			}
		}
		// Runs after every button, including done, so rows and summary reflect the changed flags.
		mAlbumAdapter.notifyDataSetChanged();
		refreshTotal();
	}

	@Override
	public void albumSelectChange(PhotoAlbum album) {
		// Called by the adapter when a row's selection flips; recomputes the summary.
		refreshTotal();
	}

	@Override
	public void OnPhotosChanged() {
		// Called from the album viewer when its photos change; both the summary counts and the
		// rows are refreshed.
		refreshTotal();
		if(mAlbumAdapter!=null){
			mAlbumAdapter.notifyDataSetChanged();
		}

	}
}
