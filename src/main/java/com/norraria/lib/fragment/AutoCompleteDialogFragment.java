/*
 * A dialog with an AutoCompleteTextView whose hint and suggestion adapter come from the
 * constructor. build inflates the layout and wires the field, and afterwards the positive button
 * submits the typed text while the negative button or cancellation calls dialogCancelled. Focusing
 * the field opens the suggestion dropdown.
 */
package com.norraria.lib.fragment;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.norraria.lib.R;
import com.norraria.lib.model.BusEvent;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

public class AutoCompleteDialogFragment extends EventDialogFragment implements View.OnFocusChangeListener{
	public static String TAG = "autocomptext_dialog";

	public static interface InputDialogListener {
		public void dialogCancelled();
		public void dialogSubmitted(String text);
	}
	
	private String mHint;
	
	private AutoCompleteTextView mEditText;
	private InputDialogListener mListener;
	private ArrayAdapter<String> mListAdapter;

	
	public AutoCompleteDialogFragment() {
	}

	public AutoCompleteDialogFragment(String title, String message,
      String positiveButtonText, String negativeButtonText,
      BusEvent sourceEvent, String inputHint, ArrayAdapter<String> list, InputDialogListener listener) {
	  super(title, message, positiveButtonText, negativeButtonText, sourceEvent);
		mListener = listener;
		mHint = inputHint;
		
		// A null or empty adapter is dropped, so the field then offers no suggestions.
		if (list != null && list.getCount() > 0) {
			mListAdapter = list;
		}
  }
	
	public void onFocusChange(View view, boolean hasFocus) {
	   if (view == mEditText && hasFocus)
	   {
	       // The dropdown opens on focus, so suggestions appear before anything is typed.
	       mEditText.showDropDown();
	   }
	}

	public static void show(FragmentActivity context, String title, String posTitle, String negTitle, String hintText, ArrayAdapter<String> list, InputDialogListener listener) {
		// The dialog has no message and no source event.
		final AutoCompleteDialogFragment frag = new AutoCompleteDialogFragment(title, null, posTitle, negTitle, null, hintText, list, listener);
		frag.show(context.getSupportFragmentManager(), TAG);
	}
	
	@Override
  public void onPositiveButtonClicked(int type) {
		// If build has not run, mEditText is null and pressing the button does nothing. The
		// submitted text may be empty.
		if (mEditText != null && mListener != null) {
			mListener.dialogSubmitted(mEditText.getText().toString());
		}
  }

	@Override
  public void onNegativeButtonClicked(int type) {
		if (mListener != null) {
			mListener.dialogCancelled();
		}
  }

	@Override
  public void onCancelled(int type) {
		if (mListener != null) {
			mListener.dialogCancelled();
		}
  }
	
	@Override
  public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
	  super.build(builder);

		// The view is inflated without a parent and handed to the builder as the dialog's content.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_autoinput_dialog, null);

		builder.setView(v);
		
		mEditText = (AutoCompleteTextView)v.findViewById(R.id.et_dialog_autoinput);

		if (mEditText != null) {
			mEditText.setHint(mHint);
			if (mListAdapter != null) {
				mEditText.setAdapter(mListAdapter);
			}
			mEditText.setOnFocusChangeListener(this);
		}

		return builder;
  }
	
	@Override
	public void onResume() {
		// Only delegates to the superclass.
		super.onResume();
	}
}
