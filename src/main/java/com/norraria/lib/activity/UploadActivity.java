package com.norraria.lib.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.norraria.lib.R;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.util.ArrayList;

/**
 * The app's entry in other apps' share menus. It turns the shared stream(s) of ACTION_SEND or
 * ACTION_SEND_MULTIPLE into local paths, hands them to the folder chooser rooted at the sync
 * folder, and finishes.
 */
public class UploadActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<Uri> uris = new ArrayList<Uri>();
		Intent intent = getIntent();
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri != null)
				uris.add(uri);
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (list != null)
				uris.addAll(list);
		}

		final ArrayList<String> paths = new ArrayList<String>();
		for (Uri uri : uris) {
			String path = getPath(uri);
			if (path != null)
				paths.add(path);
		}
		ALog.out(paths.toString());

		// Nothing that resolves to a local file (e.g. shared text) cannot be uploaded.
		if (paths.isEmpty()) {
			Toast.makeText(this, R.string.sorry_upload_is_not_supported_for_this_file, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		WebSession.getInstance().getSyncFolder(new WebSession.SyncFolderListener() {
			@Override
			public void gotSyncFolder(ResourceObject syncRoot) {
				Intent i = new Intent(getBaseContext(), FolderResourceActivity.class);
				i.putExtra(FolderResourceActivity.EXTRA_KEY_RESOURCE_ID, syncRoot.getResourceID());
				i.putExtra(FolderResourceActivity.EXTRA_KEY_FILES_TO_UPLOAD, paths);
				i.putExtra(FolderResourceActivity.EXTRA_KEY_FROM_EXTERNAL, true);
				startActivity(i);
				finish();
			}

			@Override
			public void failedToGetSyncFolder() {
				Toast.makeText(UploadActivity.this, R.string.upload_error_please_try_again, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	/**
	 * A file uri gives its path; a content uri the DATA column of its row, or null when it has
	 * none.
	 */
	private String getPath(Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			if (column >= 0 && cursor.moveToFirst())
				path = cursor.getString(column);
			cursor.close();
		}
		return path;
	}
}
