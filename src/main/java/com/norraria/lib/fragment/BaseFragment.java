package com.norraria.lib.fragment;

import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base of the non-list fragments.
 */
public class BaseFragment extends SherlockFragment {

	/**
	 * Starts an activity whose result comes back to this fragment's onActivityResult. It calls the
	 * Fragment's own startActivityForResult, which subclasses such as WebAPIFragment reroute to the
	 * activity.
	 */
	public void startActivityForFragmentResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Receives broadcasts the host activity passes on. Does nothing unless overridden.
	 */
	public void forwardIntentAction(Intent intent) {
	}
}
