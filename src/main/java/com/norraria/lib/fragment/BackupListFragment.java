/*
 * Lists the backup history of one device. The device must be set with setDevice before onResume,
 * because onResume uses it to request history from the API client. gotBackupHistory stores a
 * successful result, and loadResources creates the adapter on the first result or hands the new
 * list to the existing adapter. The host activity must implement OnResourceSelectedListener, which
 * is checked on attach. Each row shows a completion tick, a fuzzy date of the last update, a
 * change count and an H:MM duration.
 */
package com.norraria.lib.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norraria.lib.FuzzyDateFormat;
import com.norraria.lib.R;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.model.BackupObject;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.List;

public class BackupListFragment extends WebAPIListFragment {
	private OnResourceSelectedListener mListener;
	private DeviceObject mDevice;
	private BackupListAdapter listAdapter;
	int mCurCheckPosition = 0;
	/**
	 * Starts empty and is replaced as a whole by each successful result; the adapter holds the
	 * same list reference.
	 */
	private List<BackupObject> backups = new ArrayList<BackupObject>();

	public DeviceObject getDevice() {
		return mDevice;
	}

	public void setDevice(DeviceObject mDevice) {
		this.mDevice = mDevice;
	}

	public interface OnResourceSelectedListener {
		/**
		 * Callback for when a resource has been selected
		 * 
		 * @param resource
		 *            the resource selected
		 */
		public void onResourceSelected(ResourceObject resource);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ALog.out();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ALog.out();
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// A host activity that lacks the interface fails at once with a message naming the
			// activity.
			mListener = (OnResourceSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnResourceSelectedListener");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a device no request is sent, so the list stays empty.
		if (mDevice != null) {
			getApiClient().getBackupHistory(mDevice.getComputerID());
		}

	}

	private void loadResources() {
		if (getActivity() != null) {
			// The adapter is created on the first load and then only refreshed; if the activity is
			// gone, the stored list waits for a later load or refreshList.
			if (listAdapter == null) {
				listAdapter = new BackupListAdapter(getActivity(), backups);
				this.setListAdapter(listAdapter);
			} else {
				listAdapter.refresh(backups);
			}

		} else {
			ALog.out("Activity is null");
		}
	}

	public void refreshList() {
		if (listAdapter != null && backups != null) {
			listAdapter.refresh(backups);
		}
	}


	@Override
	public void gotBackupHistory(boolean success, List<BackupObject> lbackups) {
		ALog.out();
		// The refresh indicator stops on failure as well as success; a failed request keeps the
		// previous list.
		setRefreshing(false);
		if (success) {
			backups = lbackups;
			loadResources();
		}
	}

	@Override
	public void gotSharedToList(boolean success, List<ShareObject> shares) {

	}

	@Override
	public void removedShare(boolean success, ShareObject share) {

	}

	

	@Override
	public void gotMembersList(boolean success, List<ShareMemberObject> members) {

	}
	

	private class BackupListAdapter extends BaseAdapter {
		private Context context;
		private List<BackupObject> backups;

		/**
		 * Guards the list swap in refresh against the reads in getCount and getBackup.
		 */
		private final Object lock = new Object();

		public BackupListAdapter(Context c, List<BackupObject> objects) {
			this.context = c;
			this.backups = objects;
		}

		@Override
		public int getCount() {
			synchronized (lock) {
				return backups != null ? backups.size() : 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return backups != null ? backups.get(position) : null;
		}

		public BackupObject getBackup(int position) {
			synchronized (lock) {
				return backups != null ? backups.get(position) : null;
			}
		}

		public void refresh(List<BackupObject> objects) {
			synchronized (lock) {
				this.backups = objects;
				this.notifyDataSetChanged();
			}
		}

		@Override
		public long getItemId(int position) {
			// Every row reports the same item ID, 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.row_backup, null);
			}
			BackupObject backup = this.getBackup(position);

			if (backup != null) {
				view.setTag(backup);

				ImageView iv = (ImageView) view.findViewById(R.id.iv_tick);
				if (iv != null) {
					// The tick shows only when the backup state equals "completed", ignoring case.
					iv.setVisibility(backup.getState().equalsIgnoreCase("completed") ? View.VISIBLE : View.INVISIBLE);
				}

				TypedTextView itemView = (TypedTextView) view
						.findViewById(R.id.tv_date);
				if (itemView != null) {
					itemView.setText(FuzzyDateFormat
							.fuzzyDateStringFromDate(backup.getUpdated()
									.getTime()));
				}

				TypedTextView chng = (TypedTextView) view
						.findViewById(R.id.tv_change_count);
				if (chng != null) {
					// The change count is the added files plus the added folders.
					chng.setText(Integer.toString(backup.getAdded_files() + backup.getAdded_folders()));
				}

				TypedTextView duration = (TypedTextView) view
						.findViewById(R.id.tv_duration);
				if (duration != null) {

					// H:MM formatted
					long dur = backup.getUpdated().getTime()
							- backup.getStarted().getTime();
					// The duration runs from start to last update; for example, 5,430,000 ms is
					// 90.5 minutes, which gives 1 hour and 30 minutes and the text "1:30", and 7
					// minutes gives "0:07". Hours are not capped at 24.
					float totalMinutes = ((float) dur / 1000f / 60f);
					int hours = (int) (totalMinutes / 60f);
					int minutes = ((int) totalMinutes) % 60;

					String durationString = "" + hours + ":" + (minutes < 10 ? "0" : "") + minutes;
					duration.setText(durationString);
				}

			}

			return view;
		}

	}

}
