package com.norraria.lib;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Applies the Roboto typeface (from the app's assets) to text views.
 */
public class FontUtils {

	private static final String REGULAR = "fonts/Roboto-Regular.ttf";
	private static final String BOLD = "fonts/Roboto-Bold.ttf";

	private static final HashMap<String, Typeface> sCache = new HashMap<String, Typeface>();

	/**
	 * Gives every TextView under root (root included) the Roboto face matching its current style.
	 */
	public static void setRobotoFont(Context context, View root) {
		if (root instanceof TextView) {
			TextView tv = (TextView) root;
			tv.setTypeface(getRobotoTypeface(context, tv.getTypeface()));
		} else if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				setRobotoFont(context, group.getChildAt(i));
			}
		}
	}

	/**
	 * Maps the style of tf (null counts as normal) to the Roboto face: bold styles use the bold
	 * file, italic is slanted from it. The result keeps the style, so mapping it again gives the
	 * same face.
	 */
	public static Typeface getRobotoTypeface(Context context, Typeface tf) {
		int style = tf == null ? Typeface.NORMAL : tf.getStyle();
		Typeface face = load(context, (style & Typeface.BOLD) != 0 ? BOLD : REGULAR);
		return style == Typeface.NORMAL ? face : Typeface.create(face, style);
	}

	private static Typeface load(Context context, String asset) {
		Typeface face = sCache.get(asset);
		if (face == null) {
			face = Typeface.createFromAsset(context.getAssets(), asset);
			sCache.put(asset, face);
		}
		return face;
	}
}
