/*
 * Shows the device's photos in a checkable grid and reports which ones the user picked. On each
 * resume the fragment reuses or creates its ImageAdapter and adds the empty-list text view once.
 * If the adapter holds no photos, it shows a progress dialog and asks the application's shared
 * worker to fetch images, passing itself as the ImageFetchListener. fetchComplete appends the
 * result to the adapter and dismisses the dialog. Selection state lives in the adapter as a
 * QuickBooleanArray indexed by grid position; every checkbox change updates it and rebuilds the
 * options menu, and the host reads the result through getPhotoSelectionCount and
 * getPhotoSelection.
 */
package com.norraria.lib.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.norraria.GridApplication;
import com.norraria.ImageFetchListener;
import com.norraria.lib.QuickBooleanArray;
import com.norraria.lib.R;
import com.norraria.lib.model.LibraryPhoto;
import com.norraria.lib.view.SquaredImageView;
import com.norraria.lib.view.TypedTextView;
import com.norraria.util.ALog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PhotoPickerFragment extends BaseFragment implements ImageFetchListener {

    private GridView mGridView;
    /**
     * Lives as long as the fragment instance rather than its view, so loaded photos and checked
     * states carry over when onResume runs again.
     */
    private ImageAdapter mAdapter;
    /**
     * Progress dialog for the running fetch, or null when none is showing; the null checks keep
     * loadImages from stacking a second dialog and stop a dialog from being dismissed twice.
     */
    private ProgressDialogFragment pd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_photo_picker_fragment, container, false);

        mGridView = (GridView) v.findViewById(R.id.gv_photo_picker);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mGridView.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.sync_disabled_container).setVisibility(View.GONE);


        ALog.out();

        // The adapter is created once per fragment instance, and later resumes reuse it, so a
        // photo list that is already filled is not fetched again.
        if (mAdapter == null) {
            ALog.out();
            mAdapter = new ImageAdapter(getActivity());
        }

        // Empty-list text view, tagged with a fixed id so it is only added once
        final int viewID = 12414;
        // The lookup goes through the grid's parent, where the text view is added below, so on a
        // second resume it is found and not added again.
        TypedTextView tv = (TypedTextView) ((ViewGroup) mGridView.getParent()).findViewById(viewID);
        if (tv == null) {
            LayoutInflater inflater = LayoutInflater.from(getSherlockActivity());
            tv = (TypedTextView) inflater.inflate(R.layout.list_empty_text, null);
            tv.setId(viewID);
            mGridView.setEmptyView(tv);
            tv.setText(R.string.no_files_found);
            // It starts hidden, because the GridView switches its empty view's visibility itself
            // depending on whether the adapter has items.
            tv.setVisibility(View.GONE);
            ((ViewGroup) mGridView.getParent()).addView(tv);
        }

        // A fetch that returned zero photos leaves the count at 0, so the next resume starts
        // another fetch.
        if (mAdapter.getCount() == 0) {
            loadImages();
        }

        mGridView.setAdapter(mAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        ALog.out();
        // The dialog is dropped on pause; because fetchComplete checks pd for null, a fetch that
        // finishes after this only adds its photos.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ALog.out();
        // An image fetch still running in the shared worker is cancelled when the fragment is
        // destroyed.
        GridApplication.currentApp().getSharedWorker().cancelFetchImages();
    }


    /**
     * Runs after every checkbox change so the activity rebuilds its options menu against the new
     * selection; it does nothing once the fragment is detached.
     */
    private void checkForNextButton() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    public int getPhotoSelectionCount() {
        return mAdapter != null ? mAdapter.getSelectionCount() : 0;
    }

    /**
     * Returns null if the adapter does not exist yet, that is, before the first onResume; once it
     * exists, an empty selection gives an empty list.
     */
    public ArrayList<LibraryPhoto> getPhotoSelection() {
        ALog.out();
        if (mAdapter != null) {
            ALog.out();
            return mAdapter.getSelectedPhotos();
        }
        return null;
    }

    private void loadImages() {
        if (pd == null) {
            pd = ProgressDialogFragment.show(getActivity(), getString(R.string.scanning_photos_));
        }
        GridApplication.currentApp().getSharedWorker().fetchImages(this);
    }

    /**
     * Only loadImages starts a fetch, and it is called from onResume after mAdapter has been
     * created, so mAdapter is set when this arrives.
     */
    @Override
    public void fetchComplete(List<LibraryPhoto> photos) {
        mAdapter.addPhotos(photos);
        mAdapter.notifyDataSetChanged();
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Keeps photos and selections in parallel by index: slot i of selections is the checked state
     * of photos.get(i), and the grid position doubles as the item id.
     */
    class ImageAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

        private Context mContext;
        private ArrayList<LibraryPhoto> photos = new ArrayList<LibraryPhoto>();
        private QuickBooleanArray selections = new QuickBooleanArray();

        public ImageAdapter(Context context) {
            super();
            mContext = context;
        }

        /**
         * Turns each selected position from the boolean array into its photo, in the order
         * getSelection returns them.
         */
        public ArrayList<LibraryPhoto> getSelectedPhotos() {
            ArrayList<LibraryPhoto> photoSelection = new ArrayList<LibraryPhoto>();
            ArrayList<Integer> selectedPositions = selections.getSelection();
            for (Integer integer : selectedPositions) {
                LibraryPhoto photo = photos.get(integer);
                if (photo != null) photoSelection.add(photo);
            }
            return photoSelection;
        }

        public int getSelectionCount() {
            return selections.getSelectionCount();
        }

        public void addPhoto(LibraryPhoto photo) {
            photos.add(photo);
            // Adds an unchecked slot at the new photo's index, which keeps selections the same
            // length as photos.
            selections.append(photos.size() - 1, false);
        }

        public void addPhotos(List<LibraryPhoto> inPhotos) {
            photos.addAll(inPhotos);
            for (int i = 0; i < inPhotos.size(); i++) {
                // The slots are indexed from where the new photos start: with 3 photos already
                // held and 2 added, photos.size() is 5, so the slots are 5-2+0=3 and 5-2+1=4.
                selections.append(photos.size() - inPhotos.size() + i, false);
                ALog.out(selections.size() + "");
            }
        }

        public int getCount() {
            return photos.size();
        }

        public Object getItem(int position) {
            return photos.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell arrives as convertView and is rebound below; a new cell is inflated
            // only when none is offered.
            LinearLayout ll = (LinearLayout) convertView;

            if (ll == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ll = (LinearLayout) inflater.inflate(R.layout.grid_element_photo_picker, null);
            }

            final CheckBox cb = (CheckBox) ll.findViewById(R.id.cb_grid_element);
            // The listener is removed before the recycled checkbox is set to this position's
            // state; otherwise setChecked would fire onCheckedChanged with the old tag and
            // overwrite another position's selection.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(selections.get(position));
            cb.setOnCheckedChangeListener(this);
            // The position goes in the tag because this adapter is the one shared listener for
            // every checkbox and reads the position back from it.
            cb.setTag(position);

            SquaredImageView imageView = (SquaredImageView) ll.findViewById(R.id.iv_grid_element_photo);

            // The thumbnail comes from the MediaStore images URI with the photo's id appended,
            // loaded at 100 by 100 and center-cropped to fill the square view.
            Picasso
                .with(mContext)
                .load(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + photos.get(position).getPhotoID()))
                .resize(100, 100)
                .centerCrop()
                .into(imageView);

            // A tap anywhere on the cell toggles the checkbox, and that goes through
            // onCheckedChanged like a direct tap on the box.
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ALog.out(cb.getTag().toString());
                    cb.toggle();
                }
            });

            return ll;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The position comes from the tag set in getView, so it matches the cell's current
            // binding even after recycling.
            int id = (Integer) buttonView.getTag();
            ALog.out(id + " chk: " + isChecked);
            selections.put(id, isChecked);
            ALog.out(selections.toString());

            checkForNextButton();
        }

    }

}
