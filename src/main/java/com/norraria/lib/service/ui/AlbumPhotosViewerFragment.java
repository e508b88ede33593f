/*
 * Shows one album's photos and videos in a three-column grid, as a dialog or embedded in an
 * activity. Tapping an item toggles its exclusion from the selection. Two buttons include or
 * exclude every item, and a text line shows the selected photo and video counts. The album arrives
 * through the constructor rather than through arguments, so an instance rebuilt by the system has
 * none and dismisses itself. The grid adapter is built in onResume. On each pause, exclusions are
 * persisted and the listener is told that photos changed.
 */
package com.norraria.lib.service.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norraria.lib.R;
import com.norraria.lib.activity.BaseFragmentActivity;
import com.norraria.lib.model.BackupMediaItem;
import com.norraria.lib.model.PhotoAlbum;
import com.norraria.lib.view.TypedTextView;

public class AlbumPhotosViewerFragment extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static interface AlbumPhotosChangeListener {
        public void OnPhotosChanged();
    }

    private PhotoAlbum mAlbum;
    private GridView mGridView;
    private PhotoAdapter mAdapter;
    private AlbumPhotosChangeListener mListener;

    /**
     * Set to 3 in onResume and passed to both the adapter and the grid, so the two always agree on
     * the layout.
     */
    int numberOfColumns;

    private TypedTextView selectionInfo;

    /**
     * For the system, which rebuilds the viewer after the process died. The album is gone then, so
     * onCreate closes it and no view is made.
     */
    public AlbumPhotosViewerFragment() {
    }

    /**
     * The album is held only in this field and is not saved to the arguments bundle.
     */
    public AlbumPhotosViewerFragment(PhotoAlbum album) {
        setAlbum(album);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mAlbum == null) dismiss();
    }

    @Override
    public void onDestroyView() {
        // As in EventDialogFragment: a retained dialog must not be dismissed by rotation.
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mAlbum == null) return null;

        // A dialog shows the album name as its title. Otherwise the name goes to the host's action
        // bar, which assumes the host is a BaseFragmentActivity.
        if (getDialog() != null) {
            getDialog().setTitle(this.getAlbum().getAlbumName());
        }
        else {
            ((BaseFragmentActivity)getActivity()).setActionBarTitle(this.getAlbum().getAlbumName());
        }

        View v = inflater.inflate(R.layout.layout_fragment_album_photos, container, false);
        mGridView = (GridView) v.findViewById(R.id.gv_album_photos);
        selectionInfo = (TypedTextView) v.findViewById(R.id.tv_album_photo_info);
        v.findViewById(R.id.btn_album_photo_all).setOnClickListener(this);
        v.findViewById(R.id.btn_album_photo_none).setOnClickListener(this);

        // The same four-way choice of summary string that updateCounts makes after later changes.
        int photocount = mAlbum.getSelectedPhotoCount();
        int videocount = mAlbum.getSelectedVideoCount();

        if (photocount > 0 && videocount > 0) {
            selectionInfo.setText(String.format(getActivity().getString(R.string.selected_d_photo_s_d_video_s_), photocount, videocount));
        }
        else if (photocount > 0) {
            selectionInfo.setText(String.format(getActivity().getString(R.string.selected_1_d_photo_s_), photocount));
        }
        else if (videocount > 0) {
            selectionInfo.setText(String.format(getActivity().getString(R.string.selected_1_d_video_s_), videocount));
        }
        else {
            selectionInfo.setText(R.string.nothing_selected);
        }
        return v;
    }

    public PhotoAlbum getAlbum() {
        return mAlbum;
    }

    public void setAlbum(PhotoAlbum album) {
        mAlbum = album;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter is built on every resume from the album's current items, so changes made
        // elsewhere show up on return.
        mGridView.setVisibility(View.VISIBLE);

        //initiate
        mAdapter = new PhotoAdapter(getActivity());
        mAdapter.setPhotos(getAlbum().getPhotos());
        numberOfColumns = 3;
        mAdapter.setNumColumns(numberOfColumns);

        mGridView.setNumColumns(numberOfColumns);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAlbum != null) {
            // Saving on every pause keeps exclusion toggles even when the fragment is left without
            // any explicit confirm.
            mAlbum.persistExclusions();
        }
        if (getListener() != null) {
            getListener().OnPhotosChanged();
        }
    }

    public AlbumPhotosChangeListener getListener() {
        return mListener;
    }

    public void setListener(AlbumPhotosChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions beyond the album's item list are ignored, though updateCounts still runs.
        if (position < mAlbum.getPhotos().size()) {
            BackupMediaItem photo = mAlbum.getPhotos().get(position);
            photo.setExcluded(!photo.isExcluded());

            // Only the tapped cell is redrawn here, not the whole grid.
            mAdapter.updateViewForExclusion(view, photo.isExcluded());
        }
        updateCounts();
    }

    private void updateCounts() {
        int photoCount = mAlbum.getSelectedPhotoCount();
        int videoCount = mAlbum.getSelectedVideoCount();

        if (photoCount > 0 && videoCount > 0) {
            selectionInfo.setText(String.format(getActivity().getString(R.string.selected_d_photo_s_d_video_s_), photoCount, videoCount));
        }
        else if (photoCount > 0) {
            selectionInfo.setText(String.format(getActivity().getString(R.string.selected_1_d_photo_s_), photoCount));
        }
        else if (videoCount > 0) {
            selectionInfo.setText(String.format(getActivity().getString(R.string.selected_1_d_video_s_), videoCount));
        }
        else {
            selectionInfo.setText(R.string.nothing_selected);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_album_photo_all) {
            selectAll();
        }
        else if (v.getId() == R.id.btn_album_photo_none) {
            selectNone();
        }
    }

    private void selectAll() {

        // Clears the exclusion on every item. The whole grid is then refreshed, because any cell
        // may have changed.
        for (BackupMediaItem item : mAlbum.getPhotos()) {
            item.setExcluded(false);
        }
        mAdapter.notifyDataSetChanged();
        updateCounts();
    }

    private void selectNone() {
        for (BackupMediaItem item : mAlbum.getPhotos()) {
            // Sets every item as excluded, which brings both counts to 0 and shows the
            // nothing-selected text.
            item.setExcluded(true);
        }
        mAdapter.notifyDataSetChanged();
        updateCounts();

    }
}
