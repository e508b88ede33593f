/*
 * Hosts a SoundRecorderFragment for recording a voice memo and uploads the result. The upload item
 * asks the fragment for its recorded file path and gets the sync folder from WebSession through a
 * callback. It then opens FolderResourceActivity on that folder with the path queued for upload.
 * When that screen returns the cascade-kill result, this activity passes the same result up and
 * closes. The back button closes it only after the user confirms discarding the recording.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norraria.lib.R;
import com.norraria.lib.fragment.AlertDialogFragment;
import com.norraria.lib.fragment.SoundRecorderFragment;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.util.ArrayList;

public class SoundRecorderActivity extends BaseFragmentActivity {

    private static final String FRAGMENT_TAG = "editor-tag";
	private static final int MENU_ITEM_SAVE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reusing the fragment found under FRAGMENT_TAG keeps a restored instance from being
        // replaced by a new one.
        SoundRecorderFragment f = (SoundRecorderFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();

        if (f == null) {
            f = new SoundRecorderFragment();
            t.add(android.R.id.content, f, FRAGMENT_TAG);
        } else {
            t.attach(f);
        }

        t.commit();

        setActionBarTitle(getString(R.string.record_a_voice_memo));
    }

    @Override
    protected boolean enableIndeterminateProgress() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // The back button never finishes directly. finish runs only when the dialog is accepted,
        // and cancelling leaves the recorder open.
        AlertDialogFragment.show(this, this.getString(R.string.are_you_sure_), getString(R.string.your_recording_will_be_discarded), getString(R.string.ok), getString(R.string.cancel), null, new AlertDialogFragment.AlertDialogListener() {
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
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ITEM_SAVE:
				SoundRecorderFragment f = (SoundRecorderFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
				if (f != null) {
					final String filePath = f.getRecordedAudio();
					// A null path means there is nothing recorded. The user is told so, and no
					// sync-folder request is made.
					if (filePath != null) {
						ALog.out("file saved "+filePath);
						WebSession.getInstance().getSyncFolder(new WebSession.SyncFolderListener() {
							@Override
							public void gotSyncFolder(ResourceObject syncRoot) {
								ALog.out();
								Intent intent = new Intent(SoundRecorderActivity.this.getBaseContext(), FolderResourceActivity.class);
								// The folder id goes in under "res_key" and a one-element path
								// list under "res_uploads_key". The screen is started for a result
								// so that onActivityResult sees the cascade code.
								intent.putExtra("res_key", syncRoot.getResourceID());
								ArrayList<String> paths = new ArrayList<String>();
								paths.add(filePath);
								intent.putExtra("res_uploads_key", paths);
								startActivityForResult(intent, FolderResourceActivity.REQUEST_CODE_CASCADE_KILL);
							}

							@Override
							public void failedToGetSyncFolder() {
								ALog.out();
								Toast.makeText(SoundRecorderActivity.this, R.string.upload_error_please_try_again, Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						Toast.makeText(this, R.string.nothing_to_upload, Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
		// Every item, save included, also goes on to the superclass handler.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Upload screen finished: pass the result on and close
		if (requestCode == FolderResourceActivity.REQUEST_CODE_CASCADE_KILL && resultCode == FolderResourceActivity.RESULT_CODE_CASCADE_KILL){
			// Hands the cascade code on to whichever activity started this one for a result before
			// finishing.
			setResult(FolderResourceActivity.RESULT_CODE_CASCADE_KILL);
			finish();
		}
	}
}
