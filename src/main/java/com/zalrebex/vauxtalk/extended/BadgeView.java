package com.zalrebex.vauxtalk.extended;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.TabLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * A small red counter on a tab of a TabLayout (unread chats, missed calls), hidden until shown.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, TabLayout tabLayout, int tabIndex) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(10 * density);
		setBackgroundDrawable(background);
		setTextColor(Color.WHITE);
		setTextSize(11);
		setGravity(Gravity.CENTER);
		setMinWidth((int) (18 * density));
		setPadding((int) (5 * density), 0, (int) (5 * density), 0);
		setVisibility(View.GONE);
		TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
		View tabView = tab == null ? null : tab.getCustomView();
		if (tabView instanceof ViewGroup) {
			((ViewGroup) tabView).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (18 * density)));
		}
	}

	/** Shows the badge, playing grow then settle when it was hidden. */
	public void show(Animation grow, final Animation settle) {
		if (getVisibility() == View.VISIBLE) {
			return;
		}
		setVisibility(View.VISIBLE);
		grow.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				startAnimation(settle);
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
		startAnimation(grow);
	}

	public void hide() {
		clearAnimation();
		setVisibility(View.GONE);
	}
}
