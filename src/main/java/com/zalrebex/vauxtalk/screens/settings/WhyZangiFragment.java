/*
 * Hosts the getting-started guide: a ViewPager of three GettingStartedFragment pages kept in step
 * with a TabHost that serves as the page indicator, plus close, previous and next buttons.
 * onCreateView builds SectionsPagerAdapter on the child fragment manager and calls setupTabs only
 * after that, because setupTabs uses pagerAdapter. The previous and next buttons call
 * pagerAdapter.onPageSelected, which switches the tab. The tab listener installed in setupTabs
 * then moves the pager and updates which buttons are visible.
 */
package com.zalrebex.vauxtalk.screens.settings;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;

public class WhyZangiFragment extends ZangiBaseFragment {
	private static String TAG = WhyZangiFragment.class.getCanonicalName();
	private SectionsPagerAdapter pagerAdapter;

	private TabHost tabHost;
	private ViewPager viewPager;

	private ImageView closeButton;
	private TabWidget tabWidget;
	private TextView previewButton;
	private TextView nextButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.why_zangi_fragment,
				container, false);
		closeButton = (ImageView) rootView.findViewById(R.id.close_button);
		viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
		tabHost = (TabHost) rootView.findViewById(R.id.tab_host);
		tabWidget = (TabWidget) rootView.findViewById(android.R.id.tabs);
		previewButton = (TextView) rootView.findViewById(R.id.preview_button_id);
		nextButton = (TextView) rootView.findViewById(R.id.next_button_id);
		pagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(),
				getActivity(), tabHost, viewPager);
		viewPager.setAdapter(pagerAdapter);

		setupTabs();

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		previewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getCurrentPosition returns the last position passed to onPageSelected, whether
				// from a swipe or from these buttons.
				if (pagerAdapter.getCurrentPosition() > 0) {
					pagerAdapter.onPageSelected(pagerAdapter.getCurrentPosition() - 1);
				}
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pagerAdapter.getCurrentPosition() < pagerAdapter.getCount()) {
					pagerAdapter.onPageSelected(pagerAdapter.getCurrentPosition() + 1);
				}
			}
		});
		
		return rootView;
	}
	
	private void setupTabs() {
		tabHost.setup();
		// The tag strings "0" to "2" double as page indexes, which the tab listener parses back
		// with Integer.valueOf.
		for (int i = 0; i < 3; i++) {
			TabHost.TabSpec tab = tabHost.newTabSpec("" + i);
			RelativeLayout indikator = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.getting_starred_tab_indikator, null);
			tab.setIndicator(indikator);
			// getItem is called only to get the fragment class; the instance it builds is
			// discarded, and the tab is registered with null arguments.
			pagerAdapter.addTab(tab, pagerAdapter.getItem(i).getClass(), null);
		}
		tabHost.setCurrentTab(0);
		// Replaces the listener the adapter set on itself in its constructor, so this one forwards
		// to pagerAdapter.onTabChanged before updating the buttons.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				pagerAdapter.onTabChanged(tabId);
				int position = Integer.valueOf(tabId);
				updateNavigationButtons(position);
			}
		});
	}
	
	/**
	 * Page 0 hides the previous button, page 2 hides the next button, and any other page shows
	 * both; for example, tab "1" shows both buttons.
	 */
	private void updateNavigationButtons(int position) {
		switch (position) {
		case 0:
			previewButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.VISIBLE);
			break;
		case 2:
			previewButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.GONE);
			break;
		default:
			previewButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
		}	
	}
}
