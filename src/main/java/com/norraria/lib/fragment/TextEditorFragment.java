/*
 * Shows a single editable text field and lets its host read the entered text.
 */
package com.norraria.lib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norraria.lib.R;

public class TextEditorFragment extends BaseFragment {

	private EditText textField;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_text_editor, container, false);
		
		textField = (EditText)v.findViewById(R.id.et_text_editor);
		
		return v;
	}

	/**
	 * Returns null when called before the view has been created.
	 */
	public String getEditedText() {
		return textField != null ? textField.getText().toString() : null;
	}
	
}
