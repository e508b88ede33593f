/*
 * Holds one context menu entry's title, icon and action code, fixed at construction. The
 * constructors that take resource IDs resolve them through the application's global context when
 * the entry is built, so that context must already exist.
 */
package com.norraria.lib.fragment;

import android.graphics.drawable.Drawable;

import com.norraria.GridApplication;

@SuppressWarnings("deprecation")
class ContextMenuObject {
	public int getAction() {
		return action;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	private String title;
	private Drawable icon;
	private int action;
	
	ContextMenuObject (String title, Drawable icon, int action) {
		this.title = title;
		this.icon = icon;
		this.action = action;
	}
	
	ContextMenuObject (int titleStringID, Drawable icon, int action) {
		this.title = GridApplication.getGlobalContext().getString(titleStringID);
		this.icon = icon;
		this.action = action;
	}
	
	ContextMenuObject (int titleStringID, int iconID, int action) {
		this.title = GridApplication.getGlobalContext().getString(titleStringID);
		this.icon = GridApplication.getGlobalContext().getResources().getDrawable(iconID);
		this.action = action;
	}
}
