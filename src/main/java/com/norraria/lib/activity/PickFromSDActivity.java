/*
 * Lets the user browse device storage and pick one file to upload. Tapping a directory pushes a
 * new browser fragment for it onto the back stack. Tapping a file fetches the sync folder and
 * opens that folder's screen with the file path to upload. Intent extras set the starting point,
 * either a list of all storage roots or a single start path. A cascade-close result from the
 * folder screen is passed up and finishes this activity as well.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.norraria.lib.R;
import com.norraria.lib.fragment.SDBrowserFragment;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PickFromSDActivity extends BaseFragmentActivity implements SDBrowserFragment.OnFileSelectedListener {
	public static final String EXTRA_KEY_FILE_PATH = "filepath_key";
	public static final String EXTRA_KEY_MULTI_ROOT = "detect_multi_root";
	/**
	 * Holds the absolute path of the directory being shown; it is updated on each directory tap
	 * and by the fragment through onRootPathChanged.
	 */
	private String currentPath;
	
	
	@Override
	public void onFileSelected(File file) {
		if(file.isDirectory()){
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, 
					R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
			currentPath = file.getAbsolutePath();
			SDBrowserFragment fragment = SDBrowserFragment.newInstance(currentPath, false);
			// Each directory fragment is tagged with its own path, and the back stack entry lets
			// back return to the parent listing.
			ft.replace(R.id.sd_list_container, fragment, currentPath);
			ft.addToBackStack(null);
			ft.commit();
		}else{
			final String filePath = file.getAbsolutePath();
			if(filePath != null){
				ALog.out("file saved " + filePath);
				WebSession.getInstance().getSyncFolder(new WebSession.SyncFolderListener() {
					@Override
					public void gotSyncFolder(ResourceObject syncRoot) {
						ALog.out();
						Intent intent = new Intent(getBaseContext(), FolderResourceActivity.class);
						intent.putExtra("res_key", syncRoot.getResourceID());
						// The single path goes inside a list under the same extra key the photo
						// picker uses for its paths.
						ArrayList<String> paths = new ArrayList<String>();
						paths.add(filePath);
						intent.putExtra("res_uploads_key", paths);
						
						// Starting for a result lets a cascade-close from the folder screen reach
						// onActivityResult below.
						startActivityForResult(intent, FolderResourceActivity.REQUEST_CODE_CASCADE_KILL);
					}
					@Override
					public void failedToGetSyncFolder() {
						ALog.out();
						Toast.makeText(PickFromSDActivity.this, R.string.upload_error_please_try_again, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
	@Override
	public void onRootPathChanged(String rootPath) {
		currentPath = rootPath;
	}
	
	@Override
	protected boolean enableIndeterminateProgress() {
		return false;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP brings an existing home activity forward and removes the activities above
			// it.
			Intent firstIntent = new Intent(this, HomeActivity.class);
			firstIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(firstIntent);
			break;

		default:
			handled = super.onMenuItemSelected(featureId, item);		
			break;
		}
		return handled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ALog.out();
		setContentView(R.layout.layout_sd_browse);
		
		setSupportProgressBarIndeterminateVisibility(false);
		setActionBarTitle(getString(R.string.pick_a_file_to_upload));
		// The field is always null here on a fresh instance, so the start path comes from the
		// intent extra.
		if(currentPath == null){
			currentPath = getIntent().getStringExtra(EXTRA_KEY_FILE_PATH);			
		}
		boolean multiRoot = getIntent().getBooleanExtra(EXTRA_KEY_MULTI_ROOT, false);
		// Fragments are added only on first creation; after re-creation the fragment manager
		// restores them, and adding again would stack duplicates.
		if(savedInstanceState == null){
			ALog.out("saved=null");
			// Multi-root mode lists every storage root from FileProxy as an entry of a single
			// browser fragment and takes precedence over any start path.
			if(multiRoot){
				List<FileProxy.StorageInfo> storageRoots = FileProxy.getStorageList();
				ArrayList<SDBrowserFragment.FileViewable> files = new ArrayList<SDBrowserFragment.FileViewable>();
				for(FileProxy.StorageInfo storage : storageRoots){
					SDBrowserFragment.FileViewable viewable = new SDBrowserFragment.FileViewable(storage.path);
					files.add(viewable);
				}
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				SDBrowserFragment fragment = SDBrowserFragment.newInstance(files);
				ft.add(R.id.sd_list_container, fragment, EXTRA_KEY_MULTI_ROOT);
				ft.commit();
			}else if(currentPath != null){
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				SDBrowserFragment fragment = SDBrowserFragment.newInstance(currentPath, false);
				ft.add(R.id.sd_list_container, fragment, currentPath);
				ft.commit();

			} else if ( currentPath == null ){
				ALog.out("Resource is null");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the cascade-close pair of codes finishes this activity, after passing the same
		// result on to its own caller.
		if(requestCode == FolderResourceActivity.REQUEST_CODE_CASCADE_KILL && resultCode == FolderResourceActivity.RESULT_CODE_CASCADE_KILL){
			setResult(FolderResourceActivity.RESULT_CODE_CASCADE_KILL);
			finish();
		}
	}

}
