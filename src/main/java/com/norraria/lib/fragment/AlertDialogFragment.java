/*
 * A confirmation dialog built on EventDialogFragment that forwards button results to an
 * AlertDialogListener. The positive button calls dialogAccepted, while the negative button and
 * cancellation both call dialogCancelled, each passing the dialog type as the request code. The
 * static show builds and displays one under a fixed tag.
 */
package com.norraria.lib.fragment;

import android.support.v4.app.FragmentActivity;

import com.norraria.lib.model.BusEvent;

public class AlertDialogFragment extends EventDialogFragment {
	public static String TAG = "alert_dialog";

	public static interface AlertDialogListener {
		public void dialogCancelled(int requestCode);
		public void dialogAccepted(int requestCode);
	}
	
	/**
	 * Kept in a field rather than in the fragment arguments. The no-argument constructor leaves it
	 * null, and in that case every button handler does nothing until setListener is called.
	 */
	private AlertDialogListener mListener;

	public AlertDialogListener getListener() {
		return mListener;
	}

	public void setListener(AlertDialogListener listener) {
		this.mListener = listener;
	}
	
	public AlertDialogFragment() {
	}

	public AlertDialogFragment(String title, String message,
      String positiveButtonText, String negativeButtonText,
      BusEvent sourceEvent, AlertDialogListener listener) {
	  super(title, message, positiveButtonText, negativeButtonText, sourceEvent);
	  mListener = listener;
  }

	public AlertDialogFragment(String title, String message,
      String positiveButtonText, String negativeButtonText, int type,
      BusEvent sourceEvent, AlertDialogListener listener) {
	  super(title, message, positiveButtonText, negativeButtonText, type,
        sourceEvent);
	  mListener = listener;
  }

	/**
	 * Uses the constructor without a type; the same TAG is used for every dialog shown this way.
	 */
	public static void show(FragmentActivity context, String title, String message, String posTitle, String negTitle, BusEvent sourceEvent, AlertDialogListener listener) {
		final AlertDialogFragment frag = new AlertDialogFragment(title, message, posTitle, negTitle, sourceEvent, listener);
		frag.show(context.getSupportFragmentManager(), TAG);
	}

	@Override
	public void onCancelled(int type) {
		if (mListener != null) {
			mListener.dialogCancelled(type);
		}
	}

	@Override
	public void onPositiveButtonClicked(int type) {
		if (mListener != null) {
			mListener.dialogAccepted(type);
		}
	}

	@Override
	public void onNegativeButtonClicked(int type) {
		// The negative button is reported exactly like a cancel, so listeners cannot tell the two
		// apart.
		if (mListener != null) {
			mListener.dialogCancelled(type);
		}
	}
}
