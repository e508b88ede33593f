/*
 * Lets the user choose gallery photos to upload. The picker fragment holds the selection, and the
 * Next menu item is enabled only while at least one photo is selected. Pressing Next turns each
 * selected photo's media store id into a file path, fetches the sync folder asynchronously, and
 * opens that folder's screen with the paths to upload. A cascade-close result coming back from
 * that screen is passed up and closes this activity too.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norraria.lib.R;
import com.norraria.lib.fragment.PhotoPickerFragment;
import com.norraria.lib.model.LibraryPhoto;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.util.ArrayList;

public class PhotoPickerActivity extends BaseFragmentActivity
{
	PhotoPickerFragment mFragment;
	private static final int MENU_ITEM_NEXT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActionBarTitle(getString(R.string.photos_to_upload));
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		PhotoPickerFragment fragment = (PhotoPickerFragment)getSupportFragmentManager().findFragmentByTag("PhotoPickerFragment");
		if (fragment == null)
		{
			fragment = new PhotoPickerFragment();
			// A retained fragment, and the photo selection it holds, is kept across configuration
			// changes.
			fragment.setRetainInstance(true);
			ft.add(android.R.id.content, fragment, "PhotoPickerFragment");
		} else
		{
			ft.attach(fragment);
		}
		mFragment = fragment;
		ft.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Next starts disabled; onPrepareOptionsMenu sets its real state each time the menu is
		// prepared.
		menu.add(Menu.NONE, MENU_ITEM_NEXT, Menu.NONE, R.string.next).setEnabled(false)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (mFragment != null)
		{
			int count = mFragment.getPhotoSelectionCount();
			ALog.out("selection count: " + count);
			// Index 0 refers to the Next item added in onCreateOptionsMenu.
			menu.getItem(0).setEnabled(count > 0);
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_ITEM_NEXT:
		{
			if (mFragment != null)
			{
				ArrayList<LibraryPhoto> photos = mFragment.getPhotoSelection();
				if (photos.size() > 0)
				{
					final ArrayList<String> paths = new ArrayList<String>();
					for (LibraryPhoto libraryPhoto : photos)
					{
						ALog.out("id " + libraryPhoto.getPhotoID());
						// The photo id is appended to the external images content URI, so id 42
						// gives a URI ending in /42 that names that one image.
						Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + libraryPhoto.getPhotoID());
						ALog.out("id " + uri.toString());
						String path = getRealPathFromURI(uri);
						ALog.out("id " + path);
						// Photos whose path cannot be resolved are dropped, so fewer paths than
						// selected photos may be sent.
						if (path != null)
						{
							paths.add(path);
						}
					}
					ALog.out(paths.toString());
					// The paths list is final so the callback, which runs later, can read it; on
					// success the sync root's id and the paths go to the folder screen as extras.
					WebSession.getInstance().getSyncFolder(new WebSession.SyncFolderListener()
					{
						@Override
						public void gotSyncFolder(ResourceObject syncRoot)
						{
							ALog.out();
							Intent intent = new Intent(getBaseContext(), FolderResourceActivity.class);
							intent.putExtra("res_key", syncRoot.getResourceID());
							intent.putExtra("res_uploads_key", paths);
							// Starting for a result lets a cascade-close from the folder screen
							// reach onActivityResult here.
							startActivityForResult(intent, FolderResourceActivity.REQUEST_CODE_CASCADE_KILL);
						}

						@Override
						public void failedToGetSyncFolder()
						{
							ALog.out();
							Toast.makeText(PhotoPickerActivity.this, R.string.upload_error_please_try_again, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Queries the content resolver for the DATA column of the given URI and returns the first
	 * row's value, or null when the query yields no rows.
	 */
	public String getRealPathFromURI(Uri contentUri)
	{
		String[] proj =
		{ MediaStore.Images.Media.DATA };
		String ret = null;
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		// getColumnIndexOrThrow throws if the DATA column is absent from the result.
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			ret = cursor.getString(column_index);
		}
		cursor.close();
		return ret;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == FolderResourceActivity.REQUEST_CODE_CASCADE_KILL && resultCode == FolderResourceActivity.RESULT_CODE_CASCADE_KILL){
			setResult(FolderResourceActivity.RESULT_CODE_CASCADE_KILL);
			finish();
		}
	}
}
