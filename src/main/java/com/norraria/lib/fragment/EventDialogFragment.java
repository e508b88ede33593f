package com.norraria.lib.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.norraria.lib.R;
import com.norraria.lib.model.BusEvent;
import com.norraria.util.ALog;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

/**
 *
 * Base class to house Dialog code
 *
 */
public class EventDialogFragment extends SimpleDialogFragment {
    /**
     * Marked consumed when this dialog is cancelled or dismissed. May be null, which skips that.
     */
    private BusEvent sourceEvent;

    /**
     * For the system, which rebuilds a dialog after the process died. What the dialog was given
     * (texts, listeners, source event) is gone then, so onCreate closes it.
     */
    public EventDialogFragment() {
    }

    public EventDialogFragment(String title, String message, String positiveButtonText, String negativeButtonText, BusEvent sourceEvent) {
        super(title, message, positiveButtonText, negativeButtonText);
        this.sourceEvent = sourceEvent;
        // Retained across configuration changes, so the source event and subclass fields survive
        // rotation.
        setRetainInstance(true);
    }

    public EventDialogFragment(String title, String message, String positiveButtonText, String negativeButtonText, int requestCode, BusEvent sourceEvent) {
        super(title, message, positiveButtonText, negativeButtonText, requestCode);
        this.sourceEvent = sourceEvent;
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained dialog is created once; saved state here means the system rebuilt it.
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public void onDestroyView() {
        // On rotation the retained dialog's window goes, but the dialog stays: without this, its
        // dismiss message would reach onDismiss and remove the fragment.
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the JDI_Dialog style instead of the library's default dialog.
        return new Dialog(getActivity(), R.style.JDI_Dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Cancelling also dismisses the dialog, so setConsumed(true) can run twice for one close.
        if (sourceEvent != null) sourceEvent.setConsumed(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        ALog.out();
        if (sourceEvent != null) sourceEvent.setConsumed(true);
    }

    public void setSourceEvent(BusEvent sourceEvent) {
        this.sourceEvent = sourceEvent;
    }

    public BusEvent getSourceEvent() {
        return sourceEvent;
    }
}
