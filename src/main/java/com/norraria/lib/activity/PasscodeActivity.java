/*
 * Shows a passcode entry fragment with the action bar hidden and acts as its listener, reporting
 * success to the caller and counting wrong attempts. The count survives re-creation through the
 * saved state bundle. Once five wrong entries are reached, the web session is logged out.
 * Finishing stores the current time on the application object.
 */
package com.norraria.lib.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.norraria.GridApplication;
import com.norraria.lib.fragment.PasscodeFragment;
import com.norraria.lib.web.WebSession;

public class PasscodeActivity extends SherlockFragmentActivity implements PasscodeFragment.PasscodeListener {
	public static final int RESPONSE_CODE_SUCCESS = 11;
	public static final int INCORRECT_CODE_MAX_TRIES = 5;
	private static final String FRAGMENT_TAG = "pass-tag";
	public static final String EXTRA_REQUEST_CODE_SENT = "request-sent";
	public static final int REQUEST_CODE_DISABLE = 10;
	private int currentTries = 0;
	private static final String STATE_CURRENT_TRIES = "current-tries";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null){
			// Restoring the count means rotating the screen does not reset the number of tries.
			currentTries = savedInstanceState.getInt(STATE_CURRENT_TRIES, 0);
		}
		getSupportActionBar().hide();
		PasscodeFragment fragment = (PasscodeFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if(fragment == null){
			fragment = new PasscodeFragment(this);
			ft.add(android.R.id.content, fragment, FRAGMENT_TAG);
		}else{
			ft.attach(fragment);
			// A fragment restored by the system may have lost its listener, so it is pointed back
			// at this activity.
			if(fragment.getListener() == null){
				fragment.setListener(this);
			}
		}
		ft.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_CURRENT_TRIES, currentTries);
	}

	@Override
	public void OnPassCodeEntered() {
		setResult(RESPONSE_CODE_SUCCESS);
		finish();
	}

	@Override
	public int OnPassCodeFailed() {
		currentTries++;
		// For example, the third failure leaves 5 - 3 = 2, while the fifth leaves 0, which is
		// below 1 and triggers logout; the remaining count is returned to the fragment.
		int remainingTries = INCORRECT_CODE_MAX_TRIES - currentTries;
		if(remainingTries < 1){
			WebSession.getInstance().logout(this, false);
		}
		return remainingTries;
	}

	@Override
	public void OnPassCodeSetFirst() {
	}
	
	@Override
	public void finish() {
		GridApplication app = (GridApplication)getApplication();
		// The timestamp is stored on each finish, including the one that follows a correct code.
		app.setTimeOfLastPause(System.currentTimeMillis());
		super.finish();
	}
	
	@Override
	public void OnPassCodeConfirmed() {
	}

	@Override
	public void OnPassCodeMisMatch() {
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Unless the screen was opened with the disable request code, back also sends the whole
		// task to the background.
		if(getIntent().getIntExtra(EXTRA_REQUEST_CODE_SENT, 0) != REQUEST_CODE_DISABLE){
			moveTaskToBack(true);
		}
	}
}
