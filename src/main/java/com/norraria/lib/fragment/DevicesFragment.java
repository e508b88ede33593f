/*
 * Shows the device list cached in DataEngine, refreshes it through the API client when it is
 * stale, and reports taps to the host activity. onAttach binds the activity as the selection
 * listener. onActivityCreated detects dual-pane layout, restores the checked row and posts a
 * version update. onResume installs an empty view and an adapter over the cached devices, starts
 * refresh() when the last update is over five minutes old, and clears any selection. The fetching
 * flag spans refresh() and the gotDevicesList or getDevicesFailed callback, so only one device
 * request runs at a time; a successful result is stored back into DataEngine and the list is
 * rebuilt.
 */
package com.norraria.lib.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.norraria.lib.FuzzyDateFormat;
import com.norraria.lib.R;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.util.ALog;

import java.util.List;

/**
 *
 * Displays list of devices.
 *
 */
public class DevicesFragment extends WebAPIListFragment {
    /**
     * The host activity, cast in onAttach; every use checks it for null first.
     */
    private OnDeviceSelectedListener mListener;
    /**
     * Set after the first postVersionUpdate, so each fragment instance posts at most once; it is
     * not written to the saved state, so a recreated fragment posts again.
     */
    boolean sentUpdate = false;
    /**
     * True only when the activity has a detail_container view and it is VISIBLE; a single-pane
     * layout has no such frame and gives false.
     */
    boolean mDualPane;
    /**
     * Last tapped row, saved and restored under "curChoice"; defaults to 0.
     */
    int mCurCheckPosition = 0;

    // Container Activity must implement this interface
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(DeviceObject device);
        void onDeviceUnselected();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ALog.out();

        // Check to see if we have a frame in which to embed the details
        // fragment directly in the containing UI.
        View detailsFrame = getActivity().findViewById(R.id.detail_container);
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

        if (savedInstanceState != null) {
            // Restore last state for checked position.
            mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
        }

        // Single choice mode lets the list keep the checked row highlighted beside the details
        // pane.
        if (mDualPane) {
            // In dual-pane mode, the list view highlights the selected item.

            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Make sure our UI is in the correct state.
            showDetails(mCurCheckPosition);
        }

        if (!sentUpdate) {
            getApiClient().postVersionUpdate();
            sentUpdate = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This key must match the one read back in onActivityCreated.
        outState.putInt("curChoice", mCurCheckPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement OnDeviceSelectedListener fails here, and the
            // exception is rethrown with the activity named in the message.
            mListener = (OnDeviceSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement OnArticleSelectedListener");
        }
    }

    /**
     * True from refresh() until a devices callback arrives; while set, further refresh() calls do
     * nothing.
     */
    boolean fetching;

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume, so a request left unanswered before a pause cannot block the
        // next refresh.
        fetching = false;

        // fixed id used to find an already added empty view
        int backgroundEmptyViewID = 12414;
        // The empty view is found by a fixed id in the list's parent, so repeated resumes reuse it
        // instead of adding another copy.
        TypedTextView tv = (TypedTextView) ((ViewGroup) getListView().getParent()).findViewById(backgroundEmptyViewID);

        if (tv == null) {
            LayoutInflater inflater = LayoutInflater.from(getSherlockActivity());
            // Inflated without a parent; it is attached to the list's parent a few lines below.
            tv = (TypedTextView)inflater.inflate(R.layout.list_empty_text, null);
            tv.setId(backgroundEmptyViewID);
            // The ListView shows this view only while the adapter is empty; it starts GONE until
            // the list decides.
            getListView().setEmptyView(tv);
            tv.setText(R.string.no_devices_found);
            tv.setVisibility(View.GONE);
            ((ViewGroup) getListView().getParent()).addView(tv);
        }

        // Shows the cached devices at once, before any refresh finishes.
        setListAdapter(new DevicesArrayAdapter(getActivity(), 0, DataEngine.getEngine().getDevices()));
        ALog.out();

        // if older than five minutes
        if (System.currentTimeMillis() - DataEngine.getEngine().getDevicesLastUpdate() > 1000*60*5) {
            ALog.out();
            // refresh
            refresh();
        }

        // clear device selection
        if (mListener != null) {
            // Each resume drops the selection, so the host never keeps a stale device.
            mListener.onDeviceUnselected();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ALog.out();
        // The position is recorded before the bounds check, so it is saved even when no device
        // matches it.
        mCurCheckPosition = position;

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        DeviceObject dev = null;

        // A position at or past the list size gives no device and no callback.
        if (position < DataEngine.getEngine().getDevices().size())
            dev = DataEngine.getEngine().getDevices().get(position);
        if (dev != null && mListener != null) {
            mListener.onDeviceSelected(dev);
        }
    }

    void showDetails(int index) {
    }

    @Override
    public void gotDevicesList(List<DeviceObject> devices) {
        // The request has ended either way, so the flag and the refresh indicator are cleared
        // first.
        fetching = false;
        setRefreshing(false);

        ALog.out();

        // Stamping the time here resets the five-minute check in onResume.
        DataEngine.getEngine().setDevicesLastUpdate(System.currentTimeMillis());
        DataEngine.getEngine().setDevices(devices);

        // A new adapter is built over the list just stored, so the rows match the server result.
        setListAdapter(new DevicesArrayAdapter(getActivity(), 0, DataEngine.getEngine().getDevices()));
        ALog.out("Device " + WebSession.getInstance().getDeviceID());
    }

    @Override
    public void getDevicesFailed() {
        fetching = false;
        setRefreshing(false);
    }

    @Override
    public void gotSharedToList(boolean success, List<ShareObject> shares) {

    }

    @Override
    public void removedShare(boolean success, ShareObject share) {

    }

    /**
     * Starts a device request unless one is already running; the result arrives in gotDevicesList
     * or getDevicesFailed.
     */
    public void refresh() {
        if (!fetching) {
            fetching = true;
            setRefreshing(true);
            getApiClient().getDevicesList();
        }
    }

    @Override
    public void gotMembersList(boolean success, List<ShareMemberObject> members) {
    }

    /**
     * Builds one row per device: an icon chosen by computer type, a display name and a last-backup
     * line.
     */
    private class DevicesArrayAdapter extends ArrayAdapter<DeviceObject> {

        private Context context;
        private List<DeviceObject> devices;

        public DevicesArrayAdapter(Context context, int textViewResourceId,
                List<DeviceObject> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.devices = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, so every field set below must be set again for the new
            // device.
            View view = convertView;

            // first check to see if the view is null. if so, we have to inflate it.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_device, null);
            }

            // The same list object passed to super, so positions match the adapter's count.
            DeviceObject device = devices.get(position);

            if (device != null) {
                ImageView iv = (ImageView)view.findViewById(R.id.iv_device_icon);

                if (iv != null) {
                    // Types are compared without regard to case, so "iPad" gets icon_ipad; a null
                    // or unlisted type gets icon_computer.
                    if (device.getComputerType() != null) {
                        if (device.getComputerType().equalsIgnoreCase("ipad")) {
                            iv.setImageResource(R.drawable.icon_ipad);
                        } else if (device.getComputerType().equalsIgnoreCase("iphone")) {
                            iv.setImageResource(R.drawable.icon_iphone);
                        } else if (device.getComputerType().equalsIgnoreCase("android")) {
                            iv.setImageResource(R.drawable.icon_android);
                        } else if (device.getComputerType().equalsIgnoreCase("blackberry")) {
                            iv.setImageResource(R.drawable.icon_bb);
                        } else {
                            iv.setImageResource(R.drawable.icon_computer);
                        }
                    } else {
                        iv.setImageResource(R.drawable.icon_computer);
                    }
                }

                TypedTextView itemView = (TypedTextView)view.findViewById(R.id.tv_device_name);

                if (itemView != null) {
                    if (device.getComputerName() != null) {
                        // A name of "sdk", in any case, is shown as "Galaxy Nexus"; a null name
                        // shows the android string.
                        if (device.getComputerName().equalsIgnoreCase("sdk")) {
                            itemView.setText("Galaxy Nexus");
                        } else {
                            itemView.setText(device.getComputerName());
                        }
                    } else {
                        itemView.setText(R.string.android);
                    }
                }

                TypedTextView dateView = (TypedTextView)view.findViewById(R.id.tv_device_date);

                if (dateView != null) {
                    // A last backup date is turned into fuzzy text with its first letter raised to
                    // upper case, so "yesterday" becomes "Yesterday" after the last_backup_
                    // prefix; only strings longer than one character are written.
                    if (device != null && device.getLastBackup() != null) {
                        String s = FuzzyDateFormat.fuzzyDateStringFromDate(device.getLastBackup().getTime());

                        if (s != null && s.length() > 1) {
                            // uppercase first letter
                            s = s.substring(0,1).toUpperCase() + s.substring(1);
                            dateView.setText(getString(R.string.last_backup_) + s);
                        }
                    } else {
                        // A device with no last backup date shows the prefix followed by the
                        // unknown string.
                        dateView.setText(getString(R.string.last_backup_) + getString(R.string.unknown));
                    }
                }
            }
            return view;
        }
    }
}
