/*
 * Shows a dialog with a single text field and hands the entered text to a listener. build inflates
 * the input layout into the dialog builder, keeps its EditText and sets the hint. The positive
 * button passes the current text to dialogSubmitted, while the negative button or a cancel calls
 * dialogCancelled. The listener and hint live only in fields set by the constructor, so an
 * instance created through the no-argument constructor has none, and every callback checks for
 * null.
 */
package com.norraria.lib.fragment;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.norraria.lib.R;
import com.norraria.lib.model.BusEvent;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

/**
 *
 * Dialog that presents a title, an input field, and a button to submit the
 * request. An input dialog may be initiated by an app event, in which case
 * it read in a BusEvent to initialize, but it not really necessary.
 *
 */
public class InputDialogFragment extends EventDialogFragment {
    public interface InputDialogListener {
        void dialogSubmitted(String text);
        void dialogCancelled();
    }

    /**
     * Tag under which show() adds the dialog to the fragment manager.
     */
    public static String TAG = "edittext_dialog";

    private InputDialogListener mListener;
    private EditText mEditText;
    private String mHint;

    public InputDialogFragment() {
    }

    public InputDialogFragment(String title, String message, String positiveButtonText, String negativeButtonText,
                               BusEvent sourceEvent, String inputHint, InputDialogListener listener) {
        super(title, message, positiveButtonText, negativeButtonText, sourceEvent);

        this.mListener = listener;
        this.mHint = inputHint;
    }

    public static void show(FragmentActivity context, String title, String positiveButtonText, String negativeButtonText,
                            String inputHint, InputDialogListener listener) {
        // No message and no source event are passed, so the dialog marks no event as consumed when
        // it closes.
        InputDialogFragment frag = new InputDialogFragment(title, null, positiveButtonText, negativeButtonText, null,
                inputHint, listener);
        frag.show(context.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // The field exists only after build has run; without it, or without a listener, submitting
        // does nothing.
        if (mEditText != null && mListener != null) {
            mListener.dialogSubmitted(mEditText.getText().toString());
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        if (mListener != null) {
            mListener.dialogCancelled();
        }
    }

    @Override
    public void onCancelled(int requestCode) {
        if (mListener != null) {
            mListener.dialogCancelled();
        }
    }

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        super.build(builder);
        // The view is inflated without a parent and handed to the builder as the dialog's body.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_input_dialog, null);
        builder.setView(v);
        mEditText = (EditText)v.findViewById(R.id.et_dialog_input);

        if (mEditText != null) {
            // A null hint leaves the field without a hint.
            mEditText.setHint(mHint);
        }
        return builder;
    }
}
