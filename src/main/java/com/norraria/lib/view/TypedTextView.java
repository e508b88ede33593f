/*
 * Makes a TextView whose typeface assignments are replaced by the result of
 * FontUtils.getRobotoTypeface for the given typeface once a context is stored.
 */
package com.norraria.lib.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norraria.lib.FontUtils;

public class TypedTextView extends TextView {

	private Context mContext;
	
	public TypedTextView(Context context) {
		super(context);
		mContext = context;
		// Reapplies the current typeface through the override so the replacement takes effect at
		// creation, skipped in the layout editor's preview.
		if(!this.isInEditMode()) this.setTypeface(this.getTypeface());
	}
	
	public TypedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		if(!this.isInEditMode()) this.setTypeface(this.getTypeface());
	}
	
	public TypedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		if(!this.isInEditMode()) this.setTypeface(this.getTypeface());
	}
	
	@Override
	public void setTypeface(Typeface tf) {
		// The superclass constructor runs before mContext is assigned, so a call made during it
		// passes tf through unchanged.
		if(mContext != null)
			super.setTypeface(FontUtils.getRobotoTypeface(mContext, tf));
		else
			super.setTypeface(tf);
	}
	
	@Override
	public void setTypeface(Typeface tf, int style) {
		if(mContext != null) 
			super.setTypeface(FontUtils.getRobotoTypeface(mContext, tf), style);
		else
			super.setTypeface(tf, style);
	}

}
