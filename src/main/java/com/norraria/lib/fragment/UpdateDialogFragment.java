/*
 * Dialog that opens an update URL in a viewing activity on the positive button and clears
 * WebSession's update-dialog flag when it stops.
 */
package com.norraria.lib.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.norraria.lib.model.BusEvent;
import com.norraria.lib.web.WebSession;

public class UpdateDialogFragment extends EventDialogFragment {

	public static String TAG = "update_dialog";
	
	private String mUpdateURL;
	
	/**
	 * Used when the framework recreates the fragment; such an instance has no URL, so the positive
	 * button does nothing.
	 */
	public UpdateDialogFragment() {
	}

	public UpdateDialogFragment(String title, String message,
			String positiveButtonText, String negativeButtonText,
			BusEvent sourceEvent, String updateURL) {
		super(title, message, positiveButtonText, negativeButtonText, sourceEvent);
		
		mUpdateURL = updateURL;
	}

	public static void show(FragmentActivity context, String title, String message,
			String positiveButtonText, String negativeButtonText,
			BusEvent sourceEvent, String updateURL) {
		
		UpdateDialogFragment frag = new UpdateDialogFragment(title, message, positiveButtonText, negativeButtonText,
				sourceEvent, updateURL);
		
		frag.show(context.getSupportFragmentManager(), TAG);
	}
	
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		if(mUpdateURL != null) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(mUpdateURL));
			try {
				// If no activity can open the URL, the ActivityNotFoundException is dropped and
				// nothing opens.
				startActivity(i);
			} catch(ActivityNotFoundException anfe) {}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Cleared in onStop so WebSession knows the dialog has left the screen.
		WebSession.getInstance().setDisplayingUpdateDialog(false);
	}
	
}
