package com.norraria.lib.fragment;

import android.content.Intent;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * Base of the list fragments.
 */
public class BaseListFragment extends SherlockListFragment {

	/**
	 * Starts an activity whose result comes back to this fragment's onActivityResult.
	 */
	public void startActivityForFragmentResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}
}
