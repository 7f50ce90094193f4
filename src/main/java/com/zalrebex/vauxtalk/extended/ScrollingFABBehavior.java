package com.zalrebex.vauxtalk.extended;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Moves the floating button out below the screen while a list scrolls down and back while it
 * scrolls up.
 */
public class ScrollingFABBehavior extends FloatingActionButton.Behavior {

	public ScrollingFABBehavior(Context context, AttributeSet attrs) {
		super();
	}

	/** dy > 0 (scrolling down) hides the button, dy < 0 brings it back. */
	public static void animateFabForScroll(FloatingActionButton fab, int dy) {
		if (dy > 0) {
			int margin = fab.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
					? ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin : 0;
			fab.animate().translationY(fab.getHeight() + margin).setDuration(200).start();
		} else if (dy < 0) {
			fab.animate().translationY(0).setDuration(200).start();
		}
	}

	@Override
	public boolean onStartNestedScroll(CoordinatorLayout parent, FloatingActionButton child, View directTarget, View target, int axes, int type) {
		return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
	}

	@Override
	public void onNestedScroll(CoordinatorLayout parent, FloatingActionButton child, View target, int dxConsumed, int dyConsumed,
							   int dxUnconsumed, int dyUnconsumed, int type) {
		animateFabForScroll(child, dyConsumed);
	}
}
