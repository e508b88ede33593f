/*
 * Shows a progress dialog with a title and a custom progress layout, which the user cannot cancel.
 * The static show method builds it with only a title, attaches it under TAG and returns it so the
 * caller can dismiss it later. The layout is inflated in build, after EventDialogFragment has
 * applied its own settings to the builder.
 */
package com.norraria.lib.fragment;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.norraria.lib.R;
import com.norraria.lib.model.BusEvent;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

public class ProgressDialogFragment extends EventDialogFragment {
    public static String TAG = "progress_dialog";

    public ProgressDialogFragment() {
    }

    public ProgressDialogFragment(String title, String message, String positiveButtonText, String negativeButtonText, BusEvent sourceEvent) {
        super(title, message, positiveButtonText, negativeButtonText, sourceEvent);
    }

    /**
     * The message, button texts and source event are all null, so only the title and the inflated
     * layout fill the dialog.
     */
    public static ProgressDialogFragment show(FragmentActivity context, String title) {
        ProgressDialogFragment frag = new ProgressDialogFragment(title, null, null, null, null);
        frag.show(context.getSupportFragmentManager(), TAG);
        return frag;
    }

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        super.build(builder);

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_progress_dialog, null);

        builder.setView(v);
        // The dialog cannot be cancelled, so it stays until code dismisses it.
        setCancelable(false);
        return builder;
    }


}
