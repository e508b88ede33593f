/*
 * Plain holder for an activity's package, title, class name, icon and an optional replacement
 * intent.
 */
package com.norraria.lib;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class ActivityIntentWrapper {
	public String packageName;
	public String title;
	public String activityName;
	
	public Intent overrideIntent;
	public Drawable icon;
	
}
