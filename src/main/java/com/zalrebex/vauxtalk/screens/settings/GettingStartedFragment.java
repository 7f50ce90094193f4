/*
 * One page of the three-page getting-started guide: the pager creates it with an int argument, and
 * onCreateView inflates the layout that matches page 0, 1 or 2.
 */
package com.zalrebex.vauxtalk.screens.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;

public class GettingStartedFragment extends ZangiBaseFragment {
	private static String TAG = GettingStartedFragment.class.getCanonicalName();
	private int selectedTab;
	private View pageView;

	public GettingStartedFragment() {
		setJid(TAG);
		setCurrentScreen(ScreenType.GETTING_STARTED_FRAGMENT);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Requires arguments set before display, as SectionsPagerAdapter.getItem sets them. A
		// value outside 0–2 inflates nothing and returns the pageView field, which is null on a
		// fresh instance.
		selectedTab = getArguments().getInt("SELECTION_TAB_INFO");
	switch (selectedTab) {
		case 0:
			pageView = inflater.inflate(R.layout.getting_started_first_page, container, false);
			break;
		case 1:
			pageView = inflater.inflate(R.layout.getting_started_second_page, container, false);
			break;
		case 2:
			pageView = inflater.inflate(R.layout.getting_started_third_page, container, false);
			break;
		default:
			break;
		}
	
		return pageView;
	}
}
