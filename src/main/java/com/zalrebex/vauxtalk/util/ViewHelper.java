/*
 * Attaches a position tag and a click listener to views, so one shared listener can read the
 * position from the clicked view's tag.
 */
package com.zalrebex.vauxtalk.util;

import android.view.View;

public class ViewHelper {
	/**
	 * Looks the view up inside parentView first. An id not found there gives null, and setTag then
	 * throws NullPointerException.
	 */
	public static void setViewTagAndClick(View parentView, int id, int postion,
			View.OnClickListener cListener) {
		View view = parentView.findViewById(id);
		view.setTag(postion);
		view.setOnClickListener(cListener);

	}

	public static void setChildTagAndClick(View childView, int id, String clTag,
			String buttonTag, int postion, View.OnClickListener cListener) {
		View view = childView.findViewById(id);
		setTagAndClick(view, clTag, buttonTag, postion, cListener);
	}

	public static void setTagAndClick(View childView, String clTag,
			String buttonTag, int postion, View.OnClickListener cListener) {
		// The tag is the position boxed as an Integer, so listeners read it back with a cast.
		childView.setTag(postion);
		childView.setOnClickListener(cListener);

	}
}
