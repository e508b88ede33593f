/*
 * Shared base for fragment screens. It pads action bar titles with leading spaces and enables the
 * home button unless a subclass opts out. It records the pause time and shows the passcode after
 * PASSCODE_TIMEOUT. It also persists the DataEngine on destroy and rebuilds the options menu when
 * a list fragment's refresh state changes.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.os.Bundle;

import com.norraria.GridApplication;
import com.norraria.lib.fragment.WebAPIListFragment;
import com.norraria.lib.model.DataEngine;
import com.norraria.util.ALog;

public class BaseFragmentActivity extends JDIFragmentActivity implements WebAPIListFragment.RefreshListener {	
	
	public void setActionBarTitle(String title) {
		if(title == null) {
			title = "";
		} else if(title.length() > 2 && !title.regionMatches(0, "  ", 0, 2)) {
			title = "  " + title;
		}			
		if(getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
		}		
	}

	//prefix titles with padding so they aren't drawn flush against the bar edge
	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged("  " + title, color);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Guarded because getSupportActionBar() can return null.
		if(enableHomeButton() && getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}
		
	protected boolean enableHomeButton() {
		//override this if this is where the user can only tap back to navigate away
		return true;
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		GridApplication app = ((GridApplication)getApplication());
		app.setTimeOfLastPause(System.currentTimeMillis());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GridApplication app = ((GridApplication)getApplication());
		ALog.out("timediff " + (System.currentTimeMillis() - app.getTimeOfLastPause()));
		if(System.currentTimeMillis() - app.getTimeOfLastPause() > GridApplication.PASSCODE_TIMEOUT) {
			app.presentPassCode(this);
		}
	}	
			
	
	protected boolean enableIndeterminateProgress() {
		return true;
	}
	
	@Override
	public void finish() {
		
		super.finish();
	}
	
	@Override
	public void startActivity(Intent intent) {		
	
		super.startActivity(intent);
	}
	
	/**
	 * Delegates exactly as startActivity does here.
	 */
	public void startActivityDefaultAnim(Intent intent) {			
		
		super.startActivity(intent);
	}
	
	@Override 
	public void startActivityForResult(Intent intent, int requestCode) {			
		
		super.startActivityForResult(intent, requestCode);
	}
	
	public void startActivityForResultDefaultAnim(Intent intent, int requestCode) {			
	
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs whenever any subclass is destroyed, including recreation on configuration change,
		// so DataEngine state is saved each time a screen goes away.
		DataEngine.getEngine().persist();
	}

	@Override
	public void refreshStateChanged(boolean refreshing) {
	
		// WebAPIListFragment calls this when refreshing starts or stops, so menu items that depend
		// on refresh state are rebuilt.
		invalidateOptionsMenu();
	}
}
