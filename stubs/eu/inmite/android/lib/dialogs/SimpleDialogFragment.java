// Stand-in for the styled-dialogs library (not served by any registry): only the members this app calls.
package eu.inmite.android.lib.dialogs;

import android.content.DialogInterface;
import android.view.View;

/**
 * Dialog with a title, a message and up to two buttons, given to the constructor. A button press
 * calls onPositiveButtonClicked / onNegativeButtonClicked with the request code and dismisses; a
 * cancel calls onCancelled. Subclasses override those to act.
 */
public class SimpleDialogFragment extends BaseDialogFragment {

    private final String mTitle;
    private final String mMessage;
    private final String mPositiveText;
    private final String mNegativeText;
    private final int mRequestCode;

    public SimpleDialogFragment() {
        this(null, null, null, null);
    }

    public SimpleDialogFragment(String title, String message, String positiveText, String negativeText) {
        this(title, message, positiveText, negativeText, 0);
    }

    public SimpleDialogFragment(String title, String message, String positiveText, String negativeText, int requestCode) {
        mTitle = title;
        mMessage = message;
        mPositiveText = positiveText;
        mNegativeText = negativeText;
        mRequestCode = requestCode;
    }

    @Override
    protected Builder build(Builder builder) {
        builder.setTitle(mTitle);
        builder.setMessage(mMessage);
        builder.setPositiveButton(mPositiveText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositiveButtonClicked(mRequestCode);
                dismiss();
            }
        });
        builder.setNegativeButton(mNegativeText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegativeButtonClicked(mRequestCode);
                dismiss();
            }
        });
        return builder;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onCancelled(mRequestCode);
    }

    public void onPositiveButtonClicked(int requestCode) {
    }

    public void onNegativeButtonClicked(int requestCode) {
    }

    public void onCancelled(int requestCode) {
    }
}
