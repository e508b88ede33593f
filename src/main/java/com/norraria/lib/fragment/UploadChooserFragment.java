/*
 * Lets the user add content to upload and shows the current upload queue. Buttons open the editor,
 * picker, doodle and recorder activities, or the device camera for a photo or video. A camera
 * result comes back to onActivityResult, which uploads the captured file by opening
 * FolderResourceActivity on the session's sync folder with the file's path. The capture target is
 * kept in tmpPhotoOutputFile and saved in the instance state, so a result that arrives after the
 * fragment is rebuilt can still find its file. On each resume the list view is bound to the upload
 * controller's queue through UploadAdapter, whose cancel buttons call back into onClick.
 */
package com.norraria.lib.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.activity.DoodlerActivity;
import com.norraria.lib.activity.FolderResourceActivity;
import com.norraria.lib.activity.PhotoPickerActivity;
import com.norraria.lib.activity.PickFromSDActivity;
import com.norraria.lib.activity.SoundRecorderActivity;
import com.norraria.lib.activity.TextEditorActivity;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.Upload;
import com.norraria.lib.service.UploadService;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UploadChooserFragment extends BaseFragment implements
View.OnClickListener {

	/**
	 * Bundle key under which onSaveInstanceState stores the pending capture path and onCreate
	 * reads it back.
	 */
	public static final String KEY_PHOTO_OUTPUT_PATH = "key_path";
	/**
	 * Shared by photo and video capture, so onActivityResult handles both results the same way.
	 */
	public static final int PHOTO_CAPTURE_REQUEST_CODE = 1;

	/**
	 * Activity class name that isSenseUI looks for among the activities that resolve the home
	 * intent.
	 */
	private static final String SENSE_UI_LAUNCHER_NAME = "com.htc.launcher.Launcher";

	/**
	 * Destination of the current camera capture; set just before the camera is launched and reset
	 * to null once an upload has been started from it.
	 */
	private File tmpPhotoOutputFile;

	private ListView mListView;
	
	private UploadAdapter mAdapter;

	/**
	 * Cached answer of isSenseUI: null until the first call, then shared by every instance for the
	 * life of the process.
	 */
	private static Boolean senseUI = null;

	/**
	 * Wires each action button to onClick. Capture and memo buttons are disabled when the device
	 * lacks a camera or microphone, and on the Blackberry runtime the photo-choosing and memo
	 * buttons are hidden. The upload list is filled on resume, not here.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_upload_choose, container, false);
		
		Button btn = (Button) v.findViewById(R.id.btn_upload_write_note);
		btn.setOnClickListener(this);
		btn = (Button) v.findViewById(R.id.btn_upload_choose_photo);
		btn.setOnClickListener(this);
		if (WebServiceClient.isBlackberryAndroidRuntime()) {
			btn.setVisibility(View.GONE);
		}
		btn = (Button) v.findViewById(R.id.btn_upload_take_photo);
		// Feature checks use the package manager of the session context rather than the fragment's
		// activity.
		PackageManager pm = WebSession.getSessionContext().getPackageManager();
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
			btn.setEnabled(false);
		btn.setOnClickListener(this);

		btn = (Button) v.findViewById(R.id.btn_upload_take_video);
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
			btn.setEnabled(false);
		btn.setOnClickListener(this);

		btn = (Button) v.findViewById(R.id.btn_upload_draw_doodle);
		btn.setOnClickListener(this);

		btn = (Button) v.findViewById(R.id.btn_upload_choose_a_file);
		btn.setOnClickListener(this);

		btn = (Button) v.findViewById(R.id.btn_upload_record_memo);
		btn.setOnClickListener(this);
		if (! pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE))
			btn.setEnabled(false);
		if (WebServiceClient.isBlackberryAndroidRuntime()) {
			btn.setVisibility(View.GONE);
		}
		mListView = (ListView) v.findViewById(R.id.lv_uploads);
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebinding on every resume picks up uploads that were queued while the editor, picker or
		// camera was in front.
		connectListViewToService();
	}
	
	/**
	 * Does nothing until both an activity and an upload controller exist. In that case mAdapter
	 * stays null, and refreshUploadList retries the binding on its next call.
	 */
	private void connectListViewToService() {
		if (getActivity() != null && UploadService.getUploadController() != null) {
			mAdapter = new UploadAdapter(getActivity(), UploadService.getUploadController().getUploadQueue());
			mListView.setAdapter(mAdapter);
			mListView.setVisibility(View.VISIBLE);
			refreshUploadList();
		}
	}
	
	/**
	 * With no adapter it tries a fresh binding. With an adapter it swaps in the controller's
	 * current queue; when the queue is empty or the controller is gone, it detaches the adapter
	 * and hides the list, so the next call rebinds from scratch.
	 */
	public void refreshUploadList() {
		if (mAdapter == null) {
			connectListViewToService();
		} else {
			if (UploadService.getUploadController() != null && UploadService.getUploadController().getUploadQueue().size() > 0)
				mAdapter.refresh(UploadService.getUploadController().getUploadQueue());
			else{
				mListView.setAdapter(null);
				mAdapter = null;
				mListView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Dispatches by view id. Row cancel buttons share this listener, and each carries its row
	 * position as its tag.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.btn_upload_write_note) {
			Intent it = new Intent(getActivity(), TextEditorActivity.class);
			startActivity(it);
		} else if (v.getId() == R.id.btn_upload_take_photo) {
			initiateImageCapture();
		} else if (v.getId() == R.id.btn_upload_take_video) {
			initiateVideoCapture();
		} else if (v.getId() == R.id.btn_upload_choose_photo) {
			Intent it = new Intent(getActivity(), PhotoPickerActivity.class);
			startActivity(it);
		} else if (v.getId() == R.id.btn_upload_choose_a_file) {
			Intent it = new Intent(getActivity(), PickFromSDActivity.class);
			// With more than one storage root the picker is asked to detect the roots itself; with
			// a single root it opens directly on the external storage directory.
			List<FileProxy.StorageInfo> storageRoots = FileProxy.getStorageList();
			if (storageRoots.size() > 1)
				it.putExtra("detect_multi_root", true);
			else
				it.putExtra("filepath_key", Environment.getExternalStorageDirectory().getAbsolutePath());
			startActivity(it);
		} else if (v.getId() == R.id.btn_upload_draw_doodle) {
			Intent it = new Intent(getActivity(), DoodlerActivity.class);
			startActivity(it);
		} else if (v.getId() == R.id.btn_upload_record_memo) {
			Intent it = new Intent(getActivity(), SoundRecorderActivity.class);
			startActivity(it);
		} else if (v.getId() == R.id.btn_upload_cancel) {
			ALog.out();
			// The tag is the row position set by getView. After the upload is cancelled,
			// checkQueue(0) is called on the controller and the list is redrawn with the new
			// statuses.
			int position = (Integer) v.getTag();
			Upload upload = mAdapter.getUpload(position);
			if (upload != null) {
				upload.cancel();
				UploadService.getUploadController().checkQueue(0);
				refreshUploadList();
			}
		}
	}

	/**
	 * List adapter over the upload controller's queue. The list reference is swapped by refresh
	 * and read under lock, so count and item lookups see the same list.
	 */
	private class UploadAdapter extends BaseAdapter {

		private Context context;
		private List<Upload> uploads;
		
		private Object lock = new Object();

		public UploadAdapter(Context context, List<Upload> objects) {
			this.context = context;
			uploads = objects;
		}

		@Override
		public int getCount() {
			synchronized (lock) {
				return (uploads != null) ? uploads.size() : 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return (uploads != null) ? uploads.get(position) : null;
		}

		public Upload getUpload(int position) {
			synchronized (lock) {
				return (uploads != null) ? uploads.get(position) : null;
			}
		}

		public void refresh(List<Upload> objects) {
			synchronized(lock) {
				uploads = objects;
				notifyDataSetChanged();
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses convertView when one is given. Each row shows an icon, a name and a status text;
		 * the cancel button is shown and wired to the fragment only for pending and failed
		 * uploads.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_upload, null);
			}
			
			Upload upload = getUpload(position);
			
			if (upload != null) {

				v.setTag(upload);

				ImageView iv = (ImageView) v.findViewById(R.id.iv_file_icon);
				if (iv != null) {
					iv.setImageResource(Utils.getIconForViewableFile(upload));
				}
				TypedTextView tv = (TypedTextView) v.findViewById(R.id.tv_file_name);
				if (tv != null) {
					tv.setText(upload.getResourceName());
				}

				Button btn = (Button) v.findViewById(R.id.btn_upload_cancel);

				tv = (TypedTextView) v.findViewById(R.id.tv_file_meta);
				if (tv != null && btn != null) {
					// The position tag lets onClick look up this row's upload in the adapter.
					btn.setTag(position);
					String status = null;
					switch(upload.getStatus()) {
					case UploadStatusComplete:
						btn.setVisibility(View.GONE);
						btn.setOnClickListener(null);
						status = context.getString(R.string.complete);
						break;
					case UploadStatusCreated:
						status = context.getString(R.string.pending);
						btn.setVisibility(View.VISIBLE);
						btn.setOnClickListener(UploadChooserFragment.this);
						btn.setTag(position);
						break;
					case UploadStatusFailed:
						status = context.getString(R.string.failed);
						btn.setVisibility(View.VISIBLE);
						btn.setOnClickListener(UploadChooserFragment.this);
						break;
					case UploadStatusUploading:
						btn.setVisibility(View.GONE);
						btn.setOnClickListener(null);
						// Progress is scaled by 100 and truncated, so a progress of 0.427 appears
						// as 42 between the prefix and suffix strings.
						status = context.getString(R.string.in_progress_prefix) +
						(int) (upload.getProgress() * 100) +
						context.getString(R.string.in_progress_suffix);
						break;
					case UploadStatusCancelled:
						status = context.getString(R.string.cancelled);
						btn.setVisibility(View.GONE);
						btn.setOnClickListener(null);
						break;
					}
					tv.setText(status);
				}
			}
			return v;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tmpPhotoOutputFile != null)
			outState.putString(KEY_PHOTO_OUTPUT_PATH,
					tmpPhotoOutputFile.getAbsolutePath());
	}

	/**
	 * Restores the capture path saved by onSaveInstanceState, so a camera result delivered to a
	 * recreated fragment can still locate its file.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			String restorePath = savedInstanceState
					.getString(KEY_PHOTO_OUTPUT_PATH);
			if (restorePath != null)
				tmpPhotoOutputFile = new File(restorePath);
		}
	}

	/**
	 * Creates the uploads folder if needed, picks a fresh .jpeg name in it and asks the camera to
	 * write there. The result returns to onActivityResult under PHOTO_CAPTURE_REQUEST_CODE.
	 */
	private void initiateImageCapture() {
		Intent imgCapIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		File outputFolder = FileProxy.getUploadsFolder();
		if (!outputFolder.exists())
			outputFolder.mkdirs();
		tmpPhotoOutputFile = new File(outputFolder,
				Utils.generateFilename("jpeg"));
		imgCapIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
				.fromFile(tmpPhotoOutputFile));
		startActivityForFragmentResult(imgCapIntent, PHOTO_CAPTURE_REQUEST_CODE);
	}

	/**
	 * Works like photo capture with a .3gp name, but the output location is passed only when no
	 * activity is attached or the home screen check reports false.
	 */
	private void initiateVideoCapture() {
		Intent videoCapIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		File outputFolder = FileProxy.getUploadsFolder();
		if (!outputFolder.exists())
			outputFolder.mkdirs();
		tmpPhotoOutputFile = new File(outputFolder,
				Utils.generateFilename("3gp"));
		// The HTC Sense camera ignores the output extra, so the result is copied from the returned URI instead
		if (getActivity() == null || !isSenseUI(getActivity()))
			videoCapIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
					.fromFile(tmpPhotoOutputFile));
		// Caps recording at 20 × 1024 × 1024 = 20,971,520 bytes; the L suffix makes the product a
		// long, the type this extra takes.
		videoCapIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 20L * 1024 * 1024);
		startActivityForFragmentResult(videoCapIntent,
				PHOTO_CAPTURE_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PHOTO_CAPTURE_REQUEST_CODE:
				// When the camera did not write the requested file, the content behind the
				// intent's data URI is copied into it in 1 KB chunks and then uploaded. On an I/O
				// error the partial file is deleted.
				if (tmpPhotoOutputFile == null
						|| !tmpPhotoOutputFile.exists()) {
					ALog.out("file doesn't exist");
					if (tmpPhotoOutputFile != null
							&& intent != null && intent.getData() != null) {
						AssetFileDescriptor videoAsset = null;
						FileInputStream fis = null;
						FileOutputStream fos = null;
						try {
							videoAsset = getActivity().getContentResolver().openAssetFileDescriptor(intent.getData(), "r");
							fis = videoAsset.createInputStream();
							fos = new FileOutputStream(tmpPhotoOutputFile);
							byte[] buf = new byte[1024];
							int len;
							while ((len = fis.read(buf)) > 0) {
								fos.write(buf,0,len);
							}
							fis.close();
							fos.close();
							ALog.out("copied file");
							startUpload();
							// Reset after the upload starts so the same capture is neither
							// uploaded again nor saved in the instance state.
							tmpPhotoOutputFile = null;
						} catch (IOException e) {
							ALog.out("couldn't recover for SenseUI");
							tmpPhotoOutputFile.delete();
						} finally {
							// Each resource is closed in its own try, so one failing close does
							// not skip the others. The streams were already closed on success, and
							// closing them again has no effect.
							try { if (fis != null) fis.close(); } catch (IOException ignored) { }
							try { if (fos != null) fos.close(); } catch (IOException ignored) { }
							try { if (videoAsset != null) videoAsset.close(); } catch (IOException ignored) { }
						}
					}
				}
				else {
					ALog.out("file exists");
					startUpload();
					tmpPhotoOutputFile = null;
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, intent);
				break;
			}
		}
	}

	/**
	 * Scans the activities that resolve the home intent for the launcher named by
	 * SENSE_UI_LAUNCHER_NAME. The flag is set to false before the scan and then cached, so later
	 * calls skip the package manager query.
	 */
	public static final boolean isSenseUI(Context context) {
		if (senseUI == null) {
			senseUI = false;
			PackageManager packageManager = context.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			List<ResolveInfo> resolveInfos = packageManager
			.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo info : resolveInfos) {
				if ((info.activityInfo != null)
						&& SENSE_UI_LAUNCHER_NAME
						.equals(info.activityInfo.name)) {
					senseUI = true;
					break;
				}
			}
		}
		return senseUI;
	}

	private void startUpload() {
		// The path is copied into a final local before the asynchronous call, because the callers
		// set tmpPhotoOutputFile to null as soon as startUpload returns.
		final String photoPath = tmpPhotoOutputFile.getAbsolutePath();
		(WebSession.getInstance()).getSyncFolder(new WebSession.SyncFolderListener() {
			// Opens the sync folder's resource screen and passes the captured file as a
			// one-element list of paths to upload.
			public void gotSyncFolder(ResourceObject syncRoot) {
				ALog.out();
				Intent intent = new Intent(getActivity(),
						FolderResourceActivity.class);
				intent.putExtra("res_key",
						syncRoot.getResourceID());
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(photoPath);
				intent.putExtra("res_uploads_key", paths);
				startActivity(intent);
			}

			// The toast is shown only while the fragment is attached, since the callback may
			// arrive after it has detached.
			public void failedToGetSyncFolder() {
				ALog.out();
				if (getActivity() != null)
					Toast.makeText(getActivity(), R.string.upload_error_please_try_again, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
