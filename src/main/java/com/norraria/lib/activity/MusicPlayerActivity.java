/*
 * Hosts the now-playing screen by placing one music player fragment in the content view and
 * forwarding view clicks and the help menu item to it. It closes with a slide-down animation. A
 * cascade-close result from a folder screen it launched is passed up to its own caller before it
 * finishes, so a chain of screens can close together.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norraria.lib.R;
import com.norraria.lib.fragment.MusicPlayerFragment;

public class MusicPlayerActivity extends BaseFragmentActivity implements View.OnClickListener {
	private static final String FRAGMENT_TAG = "music-tag";
	private static final int MENU_ITEM_HELP = 10;
	private MusicPlayerFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the activity is re-created, the fragment manager already holds the fragment under
		// this tag, so it is reused and attached rather than added a second time.
		mFragment = (MusicPlayerFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if(mFragment == null){
			mFragment = new MusicPlayerFragment();
			ft.add(android.R.id.content, mFragment, FRAGMENT_TAG);
		}else{
			ft.attach(mFragment);
		}
		ft.commit();
		setActionBarTitle(getString(R.string.now_playing));
	}
	
	@Override
	public void finish() {
		super.finish();
		// This runs after super.finish() so the slide-down replaces the default exit transition; 0
		// means no enter animation for the screen revealed beneath.
		overridePendingTransition(0, R.anim.slide_down_out);
	}
	
	@Override
	protected boolean shouldAllowMusicControl() {
		return false;
	}

	@Override
	protected boolean shouldShowMusicQueueEditButton() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this exact pair of cascade-close request and result codes closes the screen; any
		// other result leaves it open.
		if(requestCode == FolderResourceActivity.REQUEST_CODE_CASCADE_KILL && resultCode == FolderResourceActivity.RESULT_CODE_CASCADE_KILL){
			setResult(FolderResourceActivity.RESULT_CODE_CASCADE_KILL);
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ITEM_HELP, Menu.NONE, R.string.help)
			.setIcon(R.drawable.action_help)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		if(item.getItemId() == MENU_ITEM_HELP){
			if(mFragment != null){
				mFragment.toggleHelp();
			}
		}else if(item.getItemId() == android.R.id.home){
			// CLEAR_TOP brings an existing home activity forward and removes the activities above
			// it, instead of stacking a new home screen on top.
			Intent firstIntent = new Intent(this, HomeActivity.class);
			firstIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(firstIntent);
		}else{
			handled = super.onMenuItemSelected(featureId, item);
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		// Views that use this activity as their click listener are handed to the fragment, which
		// does the actual work.
		if(mFragment != null){
			mFragment.onClick(v);
		}
	}
}
