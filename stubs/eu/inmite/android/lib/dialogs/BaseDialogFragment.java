// Stand-in for the styled-dialogs library (not served by any registry): only the members this app calls.
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norraria.lib.R;

/**
 * A DialogFragment whose view is made by {@link #build(Builder)}: title, message, a custom view
 * and a button panel, top to bottom. Parts left unset are not shown.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Only onCreateView is overridden here, so the window is the plain DialogFragment one; the
     * library also supplies its own styled dialog in onCreateDialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return build(new Builder(inflater)).create();
    }

    protected abstract Builder build(Builder builder);

    public static class Builder {
        private final LayoutInflater mInflater;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        private CharSequence mPositiveText;
        private View.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private View.OnClickListener mNegativeListener;

        public Builder(LayoutInflater inflater) {
            mInflater = inflater;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public View create() {
            Context context = mInflater.getContext();
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);

            if (mTitle != null) {
                View title = mInflater.inflate(R.layout.dialog_part_title, content, false);
                ((TextView) title.findViewById(R.id.sdl__title)).setText(mTitle);
                content.addView(title);
            }
            if (mMessage != null) {
                View message = mInflater.inflate(R.layout.dialog_part_message, content, false);
                ((TextView) message.findViewById(R.id.sdl__message)).setText(mMessage);
                content.addView(message);
            }
            if (mView != null) {
                content.addView(mView);
            }
            if (mPositiveText != null || mNegativeText != null) {
                View panel = mInflater.inflate(R.layout.dialog_part_button_panel, content, false);
                ViewGroup buttons = (ViewGroup) panel.findViewById(R.id.sdl__button_panel);
                addButton(buttons, mNegativeText, mNegativeListener);
                addButton(buttons, mPositiveText, mPositiveListener);
                content.addView(panel);
            }
            return content;
        }

        private void addButton(ViewGroup panel, CharSequence text, View.OnClickListener listener) {
            if (text == null) return;
            TextView button = (TextView) mInflater.inflate(R.layout.dialog_part_button, panel, false);
            button.setText(text);
            button.setOnClickListener(listener);
            panel.addView(button);
        }
    }
}
