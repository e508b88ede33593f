/*
 * Lets the user draw a doodle in a full-screen fragment and then upload it. The upload menu action
 * saves the fragment's bitmap as a PNG in the uploads folder and asks the web session for the sync
 * folder. It then opens the folder chooser at that folder, passing a one-element list with the
 * saved path. When the chooser chain reports RESULT_CODE_CASCADE_KILL, this activity passes that
 * code to its own caller and finishes. Pressing back asks for confirmation before discarding the
 * doodle, and view clicks are forwarded to the fragment.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.fragment.AlertDialogFragment;
import com.norraria.lib.fragment.DoodlerFragment;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DoodlerActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	/**
	 * Tag used to find the fragment again after the activity is recreated, so onCreate reuses it
	 * instead of adding a second copy.
	 */
	private static final String FRAGMENT_TAG = "editor-tag";
	private static final int MENU_ITEM_SAVE = 0;

	private DoodlerFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After a configuration change the fragment manager has already restored the tagged
		// fragment. Looking it up first keeps mFragment pointing at that instance instead of
		// stacking a new DoodlerFragment over android.R.id.content.
		mFragment = (DoodlerFragment) getSupportFragmentManager()
				.findFragmentByTag(FRAGMENT_TAG);
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		if (mFragment == null) {
			// Create the new fragment and add it as our content.
			mFragment = new DoodlerFragment();
			ft.add(android.R.id.content, mFragment, FRAGMENT_TAG);
		} else {
			// Re-attach the existing fragment.
			ft.attach(mFragment);
		}
		ft.commit();
		setActionBarTitle(getString(R.string.doodler_title));
		
	}

	@Override
	protected boolean enableIndeterminateProgress() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back is always consumed here and super.onBackPressed is never called. The activity
		// finishes only when the dialog is accepted; cancelling leaves the doodle open.
		AlertDialogFragment
				.show(DoodlerActivity.this, getString(R.string.are_you_sure_),
						getString(R.string.your_doodle_will_be_discarded_),
						getString(R.string.ok), getString(R.string.cancel),
						null, new AlertDialogFragment.AlertDialogListener() {

							@Override
							public void dialogCancelled(int requestCode) {
							}

							@Override
							public void dialogAccepted(int requestCode) {
								finish();
							}
						});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem save = menu
				.add(Menu.NONE, MENU_ITEM_SAVE, Menu.NONE, R.string.upload);
		save.setIcon(R.drawable.ic_menu_upload).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// Each step can quietly end the action: with no fragment, a null bitmap or a failed save,
		// nothing is logged, shown or uploaded.
		case MENU_ITEM_SAVE:
			if (mFragment != null) {
				Bitmap bmp = mFragment.getDoodle();
				if (bmp != null) {
					final String filePath = saveBitmapToFile(bmp);
					if (filePath != null) {
						ALog.out("file saved " + filePath);
						// The sync folder arrives through an asynchronous callback. That is why
						// filePath is final, so the listener can capture it.
						WebSession.getInstance().getSyncFolder(
								new WebSession.SyncFolderListener() {

									@Override
									public void gotSyncFolder(
											ResourceObject syncRoot) {
										ALog.out();
										Intent i = new Intent(
												getBaseContext(),
												FolderResourceActivity.class);
										// The chooser opens at the sync root. The request code
										// lets onActivityResult recognise the cascade result when
										// the chooser chain closes.
										i.putExtra(
												FolderResourceActivity.EXTRA_KEY_RESOURCE_ID,
												syncRoot.getResourceID());
										ArrayList<String> arr = new ArrayList<String>();
										arr.add(filePath);
										i.putExtra(
												FolderResourceActivity.EXTRA_KEY_FILES_TO_UPLOAD,
												arr);
										startActivityForResult(
												i,
												FolderResourceActivity.REQUEST_CODE_CASCADE_KILL);
									}

									@Override
									public void failedToGetSyncFolder() {
										ALog.out();
										Toast.makeText(DoodlerActivity.this, R.string.upload_error_please_try_again, Toast.LENGTH_SHORT).show();

									}
								});
					}
				}
			}
			break;
		}

		// Every item, save included, still falls through to the base class handler.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Interpret type of result from last activity
		super.onActivityResult(requestCode, resultCode, data);
		// The chooser returns this pair after starting the uploads or after cancel. Passing it on
		// closes this activity as well, instead of leaving the user back on the used doodle.
		if (requestCode == FolderResourceActivity.REQUEST_CODE_CASCADE_KILL
				&& resultCode == FolderResourceActivity.RESULT_CODE_CASCADE_KILL) {
			setResult(FolderResourceActivity.RESULT_CODE_CASCADE_KILL);
			finish();
		}
	}

	/**
	 * Returns the absolute path of a new PNG in the uploads folder, or null if the file cannot be
	 * opened or written. PNG is lossless, so the quality value 90 does not change the output.
	 */
	private String saveBitmapToFile(Bitmap bmp) {
		final String fileName = Utils.generateFilename("png");
		File file = new File(FileProxy.getUploadsFolder(), fileName);
		FileOutputStream out;
		try {
			out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
			return file.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Clicks from views that name this activity as their listener are handed to the fragment. They
	 * are ignored while mFragment is null.
	 */
	@Override
	public void onClick(View v) {

		if (mFragment != null) {
			mFragment.onClick(v);
		}

	}

}
