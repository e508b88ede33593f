/*
 * Shows a list in a dialog, where choosing means tapping a row. The list comes either from a
 * caller's adapter or from a list of strings wrapped in an ArrayAdapter. build inflates the list
 * layout, attaches that adapter and registers this fragment as the item click listener. A tap
 * reports the row position to the listener and closes the dialog; the negative button or a cancel
 * reports dialogCancelled, and the positive button does nothing. No constructor passes a source
 * event, so closing never marks an event as consumed.
 */
package com.norraria.lib.fragment;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norraria.lib.R;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import java.util.List;

/**
 *
 * ListDialog fragment
 *
 */
public class ListDialogFragment extends EventDialogFragment implements AdapterView.OnItemClickListener {
    public interface ListDialogListener {
        void itemSelected(int which);
        void dialogCancelled();
    }

    public static String TAG = "list_dialog";

    private ListDialogListener mListener;

    private ListView mListView;
    /**
     * Held until build attaches it; rows stay empty if the adapter is null.
     */
    private ListAdapter mListAdapter;

    public ListDialogFragment() {
    }

    /**
     * The caller's adapter is used as given, so its rows decide how each item looks.
     */
    public ListDialogFragment(String title, String positiveButtonText, String negativeButtonText, ListAdapter adapter, ListDialogListener listener) {
        super(title, null, positiveButtonText, negativeButtonText, null);

        this.mListener = listener;
        this.mListAdapter = adapter;
    }

    public ListDialogFragment(Context context, String title, String positiveButtonText, String negativeButtonText, List<String> items, ListDialogListener listener) {
        super(title, null, positiveButtonText, negativeButtonText, null);

        this.mListener = listener;
        // Each string goes into tv_dialog_list_row_title of the dialog_list_row_no_img row layout.
        this.mListAdapter = new ArrayAdapter<String>(context, R.layout.dialog_list_row_no_img, R.id.tv_dialog_list_row_title, items);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener != null) {
            // The position counts from the top of the adapter, so tapping the third row reports 2.
            mListener.itemSelected(position);
        }
        // Dismissal follows the callback, so a single tap both selects and closes.
        dismiss();
    }

    public static void show(FragmentActivity context, String title, String positiveButtonText, String negativeButtonText, ListAdapter adapter, ListDialogListener listener) {
        ListDialogFragment frag = new ListDialogFragment(title, positiveButtonText, negativeButtonText, adapter, listener);
        frag.show(context.getSupportFragmentManager(), TAG);
    }

    public static void show(FragmentActivity context, String title, List<String> items, ListDialogListener listener) {
        // No button texts are passed; picking a row is the only way to choose.
        ListDialogFragment frag = new ListDialogFragment(context, title, null, null, items, listener);
        frag.show(context.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // nothing to do here - single selection done in list selection handler
        // we need to override because it exists in parent class
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        if (mListener != null) {
            mListener.dialogCancelled();
        }
    }

    @Override
    public void onCancelled(int requestCode) {
        // A cancel is reported the same way as the negative button.
        if (mListener != null) {
            mListener.dialogCancelled();
        }
    }

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        super.build(builder);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_list, null);
        builder.setView(v);
        // A missing list view leaves the dialog without items or click handling.
        mListView = (ListView)v.findViewById(R.id.lv_dialog);

        if (mListView != null) {
            mListView.setAdapter(mListAdapter);
            // Taps reach onItemClick on this fragment.
            mListView.setOnItemClickListener(this);
        }
        return builder;
    }

}
