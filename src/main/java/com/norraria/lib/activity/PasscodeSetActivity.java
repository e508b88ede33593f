/*
 * Runs a two-step passcode setup with the action bar hidden. A set-mode fragment collects the
 * code, then a confirm-mode fragment replaces it on the back stack. A match finishes the activity,
 * and a mismatch pops the back stack to return to the first entry. As with the entry screen,
 * finishing stores the current time on the application object.
 */
package com.norraria.lib.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.norraria.GridApplication;
import com.norraria.lib.R;
import com.norraria.lib.fragment.PasscodeFragment;

public class PasscodeSetActivity extends SherlockFragmentActivity implements PasscodeFragment.PasscodeListener {

	private static final String FRAGMENT_START_TAG = "pass-tag";
	private static final String FRAGMENT_CONFIRM_TAG = "pass-confirm-tag";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		PasscodeFragment fragment = (PasscodeFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_START_TAG);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if(fragment == null){
			fragment = new PasscodeFragment(this);
			// In set mode the fragment reports the first entry through OnPassCodeSetFirst, which
			// swaps in the confirm step.
			fragment.setSetMode(true);
			ft.add(android.R.id.content, fragment, FRAGMENT_START_TAG);
		}else{
			ft.attach(fragment);
			if(fragment.getListener() == null){
				fragment.setListener(this);
			}
		}
		ft.commit();
	}

	@Override
	public void OnPassCodeEntered() {
	}

	@Override
	public int OnPassCodeFailed() {
		// This screen keeps no try count, so every failure returns -1.
		return -1;
	}

	@Override
	public void OnPassCodeSetFirst() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, 
				R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
		PasscodeFragment fragment = (PasscodeFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_CONFIRM_TAG);
		if(fragment == null){
			fragment = new PasscodeFragment(this);
			fragment.setConfirmMode(true);
		}
		ft.replace(android.R.id.content, fragment, FRAGMENT_CONFIRM_TAG);
		// The back stack entry is what lets OnPassCodeMisMatch and the back key return to the
		// first fragment.
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void OnPassCodeConfirmed() {
		finish();
	}
	
	@Override
	public void OnPassCodeMisMatch() {
		getSupportFragmentManager().popBackStack();
	}
	
	@Override
	public void finish() {
		GridApplication app = (GridApplication)getApplication();
		app.setTimeOfLastPause(System.currentTimeMillis());
		super.finish();
	}
}
