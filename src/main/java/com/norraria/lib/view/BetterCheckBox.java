package com.norraria.lib.view;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Wraps a CheckBox so its state can be set from code without firing its listener.
 */
public class BetterCheckBox {

	private final CheckBox mCheckBox;
	private CompoundButton.OnCheckedChangeListener mListener;

	public BetterCheckBox(Context context, CheckBox checkBox) {
		mCheckBox = checkBox;
	}

	/**
	 * The listener is set on the wrapped CheckBox, so it receives that CheckBox as buttonView.
	 */
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		mListener = listener;
		mCheckBox.setOnCheckedChangeListener(listener);
	}

	public void silentlySetChecked(boolean checked) {
		mCheckBox.setOnCheckedChangeListener(null);
		mCheckBox.setChecked(checked);
		mCheckBox.setOnCheckedChangeListener(mListener);
	}

	public CheckBox getCheckBox() {
		return mCheckBox;
	}
}
