/*
 * Lets the user pick a destination folder for a list of local file paths and then starts one
 * UploadService per file. Each folder tap launches a new instance of this activity for the
 * subfolder with the same file list, so the back stack mirrors the folder path. OK and cancel both
 * end with RESULT_CODE_CASCADE_KILL. Each parent's onActivityResult passes that code upward, so
 * the whole chain of choosers and the caller close together. While resumed, a broadcast receiver
 * refreshes the folder list when a refresh request arrives.
 */
package com.norraria.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norraria.lib.MenuHandler;
import com.norraria.lib.R;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.Upload;
import com.norraria.lib.service.UploadService;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.util.ArrayList;

public class FolderResourceActivity extends BaseFragmentActivity implements
		FolderBrowseFragment.OnResourceSelectedListener, View.OnClickListener {

	/**
	 * ID of the folder this instance lists. It is also the parent folder of the uploads started
	 * from here.
	 */
	public static final String EXTRA_KEY_RESOURCE_ID = "res_key";
	public static final String EXTRA_KEY_FILES_TO_UPLOAD = "res_uploads_key";
	public static final String EXTRA_KEY_FROM_EXTERNAL = "res_from_external";

	/**
	 * Bundle key that keeps selectedItemID across recreation.
	 */
	private static final String SAVED_KEY_RESOURCE_ID = "res_key_last";
	private String selectedItemID;

	/**
	 * The request code and result code work as a pair. A launcher that uses this request code and
	 * gets this result code back finishes itself with the same result, which collapses the whole
	 * stack.
	 */
	public static final int REQUEST_CODE_CASCADE_KILL = 121;
	public static final int RESULT_CODE_CASCADE_KILL = 123;

	private ArrayList<String> uploadFilePaths;

	/**
	 * Refreshes the listing when a refresh request carries any ID. The ID is only checked for
	 * null, never compared with the folder shown here.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.norraria.refreshreq")) {
				String rid = intent.getStringExtra("com.norraria.refreshreq.id");
				if (rid != null) {

					FolderBrowseFragment listFold = (FolderBrowseFragment) getSupportFragmentManager()
							.findFragmentById(R.id.fragment_folder_chooser);
					if (listFold != null) {
						listFold.refresh();
					}
				}
			}
		}
	};

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		ALog.outForce();
		switch (item.getItemId()) {
		// Up navigation clears the activities above HomeActivity, including the chooser chain,
		// without setting a result.
		case android.R.id.home:
			Intent i = new Intent(this, HomeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		default:

			ResourceObject root = null;
			FolderBrowseFragment frag = (FolderBrowseFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_folder_chooser);
			if (frag != null) {
				root = frag.getRootResource();
			}
			ALog.outForce();
			// Other items go to MenuHandler together with the root of the fragment currently
			// shown, or null if there is no fragment. They then also reach the base class handler.
			MenuHandler.handleMenuItemSelected(item, null, root, null, this);
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_folder_pick_cancel) {
			// Cancel also sends the cascade code, so every parent chooser and the original caller
			// close too, not just this folder level.
			setResult(RESULT_CODE_CASCADE_KILL);
			finish();
		} else if (v.getId() == R.id.btn_folder_pick_ok) {
			ALog.out();

			// The current device supplies the target computer ID for each upload. Because the
			// lookup is asynchronous, the activity finishes only in the callback.
			WebSession.getInstance().getOrFetchCurrentDevice(
					new WebSession.DeviceRootListener() {

						@Override
						public void gotDeviceRoot(DeviceObject device) {
							// Without a device nothing is uploaded, but the chooser still closes.
							if (device != null) {
								// One Upload and one service start per path, all into this folder.
								// The resource name is the text after the last slash, for example
								// "/sdcard/uploads/a.png" gives "a.png".
								for (String path : uploadFilePaths) {
									Upload ul = new Upload();
									ul.setTargetDeviceID(device
											.getComputerID());
									ul.setLocalPath(path);
									ul.setParentResourceID(selectedItemID);
									ul.setResourceName(path.substring(path
											.lastIndexOf("/") + 1));

									Intent i = new Intent(
											getApplicationContext(),
											UploadService.class);

									// The cast selects the Parcelable overload of putExtra, so the
									// service receives the Upload under "upl-ext".
									i.putExtra("upl-ext", (Parcelable) ul);

									startService(i);
								}
							}
							setResult(RESULT_CODE_CASCADE_KILL);
							finish();
						}

						@Override
						public void failedToGetDeviceRoot() {
							Toast.makeText(FolderResourceActivity.this,
									R.string.upload_error, Toast.LENGTH_SHORT)
									.show();
						}
					});

		}

	}

	@Override
	public void onRootWasListed(ResourceObject resource) {
	}

	@Override
	public void onResourceSelected(ResourceObject resource) {
		pushSubResource(resource);
	}

	/**
	 * A null resource is ignored. The child instance gets the same upload list and this request
	 * code, so its cascade result also closes this level.
	 */
	private void pushSubResource(ResourceObject resource) {
		if (resource != null) {
			ALog.out(resource.getResourceID());
			Intent i = new Intent(getBaseContext(), FolderResourceActivity.class);
			i.putExtra(FolderResourceActivity.EXTRA_KEY_RESOURCE_ID,
					resource.getResourceID());
			i.putExtra(FolderResourceActivity.EXTRA_KEY_FILES_TO_UPLOAD,
					uploadFilePaths);
			startActivityForResult(i, REQUEST_CODE_CASCADE_KILL);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ALog.out();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_folder_chooser);

		Button btn = (Button) findViewById(R.id.btn_folder_pick_cancel);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btn_folder_pick_ok);
		btn.setOnClickListener(this);

		// The folder comes first from the launching intent. After recreation the saved bundle
		// value replaces it further down.
		selectedItemID = getIntent().getStringExtra(EXTRA_KEY_RESOURCE_ID);
		ALog.out("res " + selectedItemID);

		uploadFilePaths = getIntent().getStringArrayListExtra(
				EXTRA_KEY_FILES_TO_UPLOAD);

		TypedTextView tv = (TypedTextView) findViewById(R.id.tv_folder_pick_info);
		// One file: prefix plus the file name, with nothing shown for an empty path. Several
		// files: prefix, count and suffix, for example 3 files gives the prefix, then "3", then
		// the suffix. An empty list leaves the text unchanged.
		if (uploadFilePaths.size() == 1) {
			String filePath = uploadFilePaths.get(0);
			if (filePath.length() > 0) {
				int loc = filePath.lastIndexOf("/");
				tv.setText(getString(R.string.upload_prefix)
						+ filePath.substring(loc + 1));
			}

		} else if (uploadFilePaths.size() > 1) {
			tv.setText(getString(R.string.upload_prefix)
					+ uploadFilePaths.size() + getString(R.string.upload_suffix));
		}

		setActionBarTitle(getString(R.string.choose_a_folder));

		// Only on first creation is the fragment given the folder-only filter and its root. On
		// recreation just selectedItemID is read back from the bundle.
		if (savedInstanceState == null) {
			ALog.out("saved=null");
			if (selectedItemID != null) {

				ResourceObject rootResource = DataEngine.getEngine()
						.resourceForID(selectedItemID);

				// An ID unknown to the DataEngine leaves the fragment unconfigured.
				if (rootResource != null) {
					FolderBrowseFragment listFrag = (FolderBrowseFragment) getSupportFragmentManager()
							.findFragmentById(R.id.fragment_folder_chooser);
					if (listFrag != null) {
						listFrag.setTypeFilter(BaseResourceObject.ResourceType.ResourceTypeFolder);
						listFrag.setRootResource(rootResource);
					}
				}
			} else {
				if (selectedItemID == null) {
					ALog.out("Resource is null");
				}
			}

		} else {

			ALog.out("saved!=null");
			selectedItemID = savedInstanceState.getString(SAVED_KEY_RESOURCE_ID);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This call is paired with registerReceiver in onResume. Unregistering a receiver that was
		// never registered throws IllegalArgumentException, so the two calls must stay balanced.
		unregisterReceiver(mReceiver);

	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intF = new IntentFilter("com.norraria.refreshreq");
		// The receiver is active only while this activity is in the foreground, so refresh
		// requests from other levels of the stack reach the visible chooser.
		registerReceiver(mReceiver, intF);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Saved so a recreated instance still uploads into the same folder.
		outState.putString(SAVED_KEY_RESOURCE_ID, selectedItemID);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuHandler.createMenu(menu, false, true, false, false, false, false);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// The child chooser has closed for OK or cancel, so this level passes the code up and
		// closes too.
		if (requestCode == REQUEST_CODE_CASCADE_KILL
				&& resultCode == RESULT_CODE_CASCADE_KILL) {
			setResult(RESULT_CODE_CASCADE_KILL);
			finish();
		}
	}

}
