/*
 * Dialog whose positive button opens a WebSession-generated endpoint URL in a viewing activity
 * unless the reseller skin is enabled. build chooses that endpoint from the source event and can
 * replace the message with a push body, so it must run before the positive button is handled.
 * onPause clears WebSession's expired-dialog flag.
 */
package com.norraria.lib.fragment;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.norraria.lib.model.BusEvent;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

public class UpgradeDialogFragment extends EventDialogFragment {
	
	public static String TAG = "upgrade_dialog";
	
	/**
	 * Set only in build and read in onPositiveButtonClicked.
	 */
	private String mEndpoint;
	
	public static void show(FragmentActivity context, final String title,
			final String message, final String positiveButtonText,
			final String negativeButtonText, BusEvent sourceEvent) {

		UpgradeDialogFragment frag = new UpgradeDialogFragment(title, message, positiveButtonText, negativeButtonText,
				sourceEvent);
		
		frag.show(context.getSupportFragmentManager(), TAG);

	}

	/**
	 * No-argument constructor for framework recreation; such an instance has no source event, so
	 * build chooses "android-upgrade".
	 */
	public UpgradeDialogFragment() {
	}

	public UpgradeDialogFragment(String title, String message, String positiveButtonText, String negativeButtonText, BusEvent sourceEvent) {
		super(title, message, positiveButtonText, negativeButtonText, sourceEvent);
	}

	public UpgradeDialogFragment(String title, String message, String positiveButtonText, String negativeButtonText, int requestCode, BusEvent sourceEvent) {
		super(title, message, positiveButtonText, negativeButtonText, requestCode, sourceEvent);
	}

	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		super.build(builder);

		String endpoint = "android-upgrade";
		
		if(getSourceEvent() != null) {
			// For a Notification event with a push, the push body replaces the message, and the
			// endpoint is the push's own or "account" when it has none; any other event keeps
			// "android-upgrade".
			if(getSourceEvent().getEventType() == BusEvent.BusEventType.Notification && getSourceEvent().getPush() != null) {
				if(getSourceEvent().getPush().getBody() != null)
					builder.setMessage(getSourceEvent().getPush().getBody());
				
				if(getSourceEvent().getPush().getEndpoint() != null)
					endpoint = getSourceEvent().getPush().getEndpoint();
				else
					endpoint = "account";
				
			}
			else if(getSourceEvent().getEventType() == BusEvent.BusEventType.OutOfSpace) {
				//?? fix UI, drop in a different message?
			}
		}
		
		mEndpoint = endpoint;
		
		return builder;
	}
	
	@Override
	public void onCancelled(int requestCode) {
		super.onCancelled(requestCode);
	}
	

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// With the reseller skin enabled, the positive button opens nothing.
		if(!SkinManager.enableResellerSkin(getActivity())) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			
			i.setData(Uri.parse(WebSession.getInstance().generateEndpointUrl(mEndpoint)));
			
			startActivity(i);
		}

	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		ALog.out();
		// Clearing the flag on pause lets WebSession know this dialog is no longer showing.
		WebSession.getInstance().setDisplayingExpiredDialog(false);
	}
}
