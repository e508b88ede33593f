/*
 * Hosts one text-editing fragment and, when the upload menu item is chosen, writes its text to a
 * new .txt file in the uploads folder. It then fetches the sync folder asynchronously and opens
 * FolderResourceActivity with that folder's ID and the saved file's path. Pressing back asks for
 * confirmation before discarding the note. When FolderResourceActivity returns the cascade-kill
 * result, this activity passes the same result to its caller and finishes, so the stack of
 * activities closes together.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.fragment.AlertDialogFragment;
import com.norraria.lib.fragment.TextEditorFragment;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class TextEditorActivity extends BaseFragmentActivity {
	private static final String FRAGMENT_TAG                 = "editor-tag";
	private static final int    MENU_ITEM_SAVE               = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Looking the fragment up by tag first means one restored by the fragment manager after
		// recreation is reattached rather than duplicated; a new one is added only when none
		// exists.
		TextEditorFragment f = (TextEditorFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		
		if (f == null) {
			f = new TextEditorFragment();
			t.add(android.R.id.content, f, FRAGMENT_TAG);
		} else {
			t.attach(f);
		}
		
		t.commit();
		
		setActionBarTitle(getString(R.string.create_a_note));
	}

	@Override
	protected boolean enableIndeterminateProgress() {
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Back never finishes directly: only accepting the dialog calls finish, and cancelling
		// leaves the editor open with its text intact.
		AlertDialogFragment.show(this, getString(R.string.are_you_sure_), getString(R.string.your_note_will_be_discarded_), getString(R.string.ok), getString(R.string.cancel), null, new AlertDialogFragment.AlertDialogListener() {
			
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
		menu.add(Menu.NONE, MENU_ITEM_SAVE, Menu.NONE, R.string.upload).setIcon(R.drawable.ic_menu_upload).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, final MenuItem item) {
		switch(item.getItemId()) {
		case MENU_ITEM_SAVE:
			TextEditorFragment f = (TextEditorFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
			if (f != null) {
				// Text is saved only when the fragment exists and returns non-null text; an empty
				// string still produces an empty file.
				if (f.getEditedText() != null) {
					final String filePath = saveStringToFile(f.getEditedText());
					
					// saveStringToFile returns null on any write error, and in that case nothing
					// further happens and no message is shown.
					if (filePath != null) {
						ALog.out("file saved " + filePath);
						
						WebSession.getInstance().getSyncFolder(new WebSession.SyncFolderListener() {
							
							@Override
							public void gotSyncFolder(ResourceObject syncRoot) {
								ALog.out();
								Intent intent = new Intent(getBaseContext(), FolderResourceActivity.class);
								
								// The folder activity receives the sync root ID and a one-element
								// list holding the saved path. It is started with
								// REQUEST_CODE_CASCADE_KILL so onActivityResult can recognise its
								// reply.
								intent.putExtra("res_key", syncRoot.getResourceID());
								ArrayList<String> paths = new ArrayList<String>();
								paths.add(filePath);
								intent.putExtra("res_uploads_key", paths);
								startActivityForResult(intent, FolderResourceActivity.REQUEST_CODE_CASCADE_KILL);
							}
							
							@Override
							public void failedToGetSyncFolder() {
								ALog.out();
								// The saved file is left in the uploads folder; only a toast
								// reports the failure.
								Toast.makeText(TextEditorActivity.this, R.string.upload_error_please_try_again, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
			break;
		}
		
		// The upload item breaks out of the switch and still reaches the superclass handler.
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Writes the text in the platform default charset to a file named by
	 * Utils.generateFilename("txt") in the uploads folder. It returns the absolute path, or null
	 * after printing the stack trace of any I/O error.
	 */
	private String saveStringToFile(String text) {
		String path = Utils.generateFilename("txt");
		File newFile = new File(FileProxy.getUploadsFolder(), path);
		try {
			FileOutputStream fos = new FileOutputStream(newFile);
			try {
				OutputStreamWriter osw = new OutputStreamWriter(fos, Charset.defaultCharset());
				osw.write(text);
				osw.flush();
				osw.close();
			} finally {
				// The finally closes the underlying stream even if writing throws; on success the
				// writer's close has already closed it.
				fos.close();
			}
			return newFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 121: upload destination request, 123: uploads finished
		if (requestCode == FolderResourceActivity.REQUEST_CODE_CASCADE_KILL && resultCode == FolderResourceActivity.RESULT_CODE_CASCADE_KILL) {
			// Re-issuing the result lets whatever started this editor see the cascade kill and
			// finish too.
			setResult(FolderResourceActivity.RESULT_CODE_CASCADE_KILL);
			finish();
		}
	}
}
