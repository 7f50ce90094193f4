package com.zalrebex.vauxtalk.extended.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * A horizontal strip whose first child holds the adapter's views; setCenter scrolls a child to
 * the middle.
 */
public class CenterLockHorizontalScrollview extends HorizontalScrollView {

	public CenterLockHorizontalScrollview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Fills the strip's inner layout with one view per adapter item. */
	public void setAdapter(Context context, CustomListAdapter adapter) {
		if (getChildCount() == 0) {
			return;
		}
		ViewGroup parent = (ViewGroup) getChildAt(0);
		parent.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			parent.addView(adapter.getView(i, null, parent));
		}
	}

	public void setCenter(int index) {
		if (getChildCount() == 0) {
			return;
		}
		View view = ((ViewGroup) getChildAt(0)).getChildAt(index);
		if (view != null) {
			smoothScrollTo(view.getLeft() - (getWidth() - view.getWidth()) / 2, 0);
		}
	}
}
