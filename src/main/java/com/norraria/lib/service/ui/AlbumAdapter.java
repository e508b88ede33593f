/*
 * Backs a list of photo albums, one row per album, showing its name, its selected photo and video
 * counts, a front-photo thumbnail, and a checkbox. Ticking the checkbox marks the album selected
 * and informs a listener. setAlbums replaces the list under that list's lock, refreshes the view,
 * then starts a background task. The task copies the list, fetches a micro thumbnail from
 * MediaStore for each album's front photo, and publishes each thumbnail to the main thread. There,
 * addImageToCache stores it by item ID and refreshes the list. getView only reads that cache, so a
 * row shows no image until its thumbnail arrives.
 */
package com.norraria.lib.service.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norraria.lib.R;
import com.norraria.lib.model.BackupMediaItem;
import com.norraria.lib.model.LibraryPhoto;
import com.norraria.lib.model.PhotoAlbum;
import com.norraria.lib.view.TypedTextView;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.List;

class AlbumAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    private List<PhotoAlbum> albums = new ArrayList<PhotoAlbum>();
    /**
     * Thumbnail cache keyed by media item ID. It is locked both when the loader reads it and when
     * addImageToCache writes it.
     */
    private SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();

    /**
     * Number of thumbnails added between list refreshes. At 1, each added thumbnail triggers
     * notifyDataSetChanged.
     */
    private static final int UPDATE_THROTTLE = 1;

    private Context mContext;
    private OnAlbumSelectionListener mListener;

    /**
     * Counts down from UPDATE_THROTTLE as thumbnails arrive and is reset after each refresh.
     */
    private int updateCounter = UPDATE_THROTTLE;

    public AlbumAdapter(Context context) {
        setContext(context);
    }

    @Override
    public int getCount() {
        return this.albums.size();
    }

    /**
     * Asks for album at position.
     *
     * @param position - position in the albums list
     * @return PhotoAlbum - album in position, or null if out of range
     */
    public PhotoAlbum getAlbum(int position) {
        // Unlike getItem, which lets List.get throw, this returns null for a position at or past
        // the end of the list.
        return position < this.albums.size() ? this.albums.get(position) : null;
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LinearLayout ll = (LinearLayout) view;

        // Reuses the recycled row when one is given and inflates a new row only when none is.
        if (ll == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ll = (LinearLayout) li.inflate(R.layout.list_row_album, null);
        }

        CheckBox checkBox = (CheckBox) ll.findViewById(R.id.album_cb);
        TypedTextView title = (TypedTextView) ll.findViewById(R.id.album_title);
        ImageView image = (ImageView) ll.findViewById(R.id.album_image);
        TypedTextView summary = (TypedTextView) ll.findViewById(R.id.album_summary);

        PhotoAlbum album = this.albums.get(position);

        title.setText(album.getAlbumName());

        int photocount = album.getSelectedPhotoCount();
        int videocount = album.getSelectedVideoCount();

        // Chooses one of four summaries. For example, 3 selected photos and 0 videos gives the
        // photo-only string filled with 3.
        if (photocount > 0 && videocount > 0) {
            summary.setText(String.format(mContext.getString(R.string.selected_d_photo_s_d_video_s_short), photocount, videocount));
        } else if (photocount > 0) {
            summary.setText(String.format(mContext.getString(R.string.selected_1_d_photo_s_short), photocount));
        } else if (videocount > 0) {
            summary.setText(String.format(mContext.getString(R.string.selected_1_d_video_s_short), videocount));
        } else {
            summary.setText(R.string.nothing_selected);
        }

        BackupMediaItem photo = album.getFrontPhoto();

        if (photo != null) {
            // Null until the loader has cached this item's thumbnail, which also clears any image
            // left from a recycled row.
            Bitmap b = bitmaps.get(photo.getItemID());
            image.setImageBitmap(b);
        } else {
            image.setImageBitmap(null);
        }

        // The tag is set before setChecked. A recycled box still has this adapter as its listener,
        // so any callback fired by setChecked acts on this row's album and writes back that
        // album's own selection value.
        checkBox.setTag(album);
        checkBox.setChecked(album.isSelected());
        checkBox.setOnCheckedChangeListener(this);

        return ll;
    }

    public List<PhotoAlbum> getAlbums() {
        return albums;
    }

    public void setAlbums(List<PhotoAlbum> photoAlbums) {
        // Locks the same list the loader copies, so the list is never replaced mid-copy. The
        // call waits only while a load copies it.
        synchronized (this.albums) {
            this.albums.clear();
            this.albums.addAll(photoAlbums);
        }
        notifyDataSetChanged();
        //load thumbnails
        LoadAlbumThumbs thumbLoad = new LoadAlbumThumbs();
        thumbLoad.execute();
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean b) {
        // The album placed in the tag by getView, so the box always acts on the row it currently
        // shows.
        PhotoAlbum alb = (PhotoAlbum) (v).getTag();

        if (alb != null) {
            //mark album selection
            alb.setSelected(b);

            if (getListener() != null) {
                getListener().albumSelectChange(alb);
            }
        }
    }

    /**
     * Loads micro thumbnails for each album's front photo. It holds the albums lock only while
     * copying the list. The cache is written only on the main thread, in onProgressUpdate.
     */
    private class LoadAlbumThumbs extends AsyncTask<Object, LibraryPhoto, Object> {

        @Override
        protected Object doInBackground(Object... objects) {
            // Cancellation is checked only once, before the loop starts.
            if (!isCancelled()) {
                List<PhotoAlbum> snapshot;
                synchronized (albums) {
                    // Iterates a copy, so setAlbums can replace the list while thumbnails are
                    // still loading.
                    snapshot = new ArrayList<PhotoAlbum>(albums);
                }
                for (PhotoAlbum album : snapshot) {
                    BackupMediaItem photo = album.getFrontPhoto();

                    Bitmap thumbnail;
                    synchronized (bitmaps) {
                        thumbnail = bitmaps.get(photo.getItemID());
                    }
                    // A cached bitmap skips the MediaStore query but is still published, and the
                    // put then overwrites the same key.
                    if (thumbnail == null) {
                        // Photos and videos use separate MediaStore thumbnail calls, each asking
                        // for the micro size.
                        if (photo.getType() == BackupMediaItem.BackupMediaType.Photo) {
                            thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(),
                                    photo.getItemID(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
                        } else {
                            thumbnail = MediaStore.Video.Thumbnails.getThumbnail(getContext().getContentResolver(),
                                    photo.getItemID(), MediaStore.Video.Thumbnails.MICRO_KIND, null);
                        }
                    }
                    if (thumbnail != null) {
                        publishProgress(new LibraryPhoto(thumbnail, photo.getItemID(), 0));
                    }
                }
            }
            return null;
        }

        @Override
        public void onProgressUpdate(LibraryPhoto... s) {
            addImageToCache(s);
        }

        @Override
        protected void onPostExecute(Object unused) {
            ALog.out();
            // final chance to update
            if (updateCounter >= 0) {
                notifyDataSetChanged();
            }
        }
    }

    private void addImageToCache(LibraryPhoto... keys) {
        ALog.out();
        for (LibraryPhoto imgItem : keys) {
            // With UPDATE_THROTTLE at 1, each thumbnail takes the counter from 1 to 0, refreshes
            // the list and resets the counter to 1.
            updateCounter--;
            synchronized (bitmaps) {
                bitmaps.put(imgItem.getPhotoID(), imgItem.getThumbnail());
            }

            if (updateCounter <= 0) {
                notifyDataSetChanged();
                updateCounter = UPDATE_THROTTLE;
            }
        }
    }


    public Context getContext() {
        return mContext;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public OnAlbumSelectionListener getListener() {
        return mListener;
    }

    public void setListener(OnAlbumSelectionListener listener) {
        this.mListener = listener;
    }

    /**
     * Called after the album's selected flag has already been updated.
     */
    public interface OnAlbumSelectionListener {
        public void albumSelectChange(PhotoAlbum album);
    }
}
