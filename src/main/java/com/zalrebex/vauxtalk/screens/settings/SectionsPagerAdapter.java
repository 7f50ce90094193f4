/*
 * Keeps a TabHost and a ViewPager showing the same page of the three-page guide. The constructor
 * registers the adapter as the listener on both: a page swipe selects the matching tab, and a tab
 * change moves the pager. addTab only records tab metadata and gives each tab an empty content
 * view. The pages themselves come from getItem, which builds a fresh GettingStartedFragment for
 * each position. currentPosition holds the last page passed to onPageSelected.
 */
package com.zalrebex.vauxtalk.screens.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

public class SectionsPagerAdapter extends FragmentPagerAdapter  implements
TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	private final TabHost tabHost;
	private final ViewPager viewPager;
	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();;
	static final class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(String _tag, Class<?> _class, Bundle _args) {
			tag = _tag;
			clss = _class;
			args = _args;
		}
	}
	/**
	 * The tabs serve only as indicators, but TabHost still needs content for each tab, so each one
	 * gets a zero-sized placeholder view.
	 */
	static class EmptyTabContentFactory implements TabHost.TabContentFactory {
		private final Context context;

		public EmptyTabContentFactory(Context aContext) {
			context = aContext;
		}

		public View createTabContent(String tag) {
			View vv = new View(context);
			vv.setMinimumWidth(0);
			vv.setMinimumHeight(0);
			return vv;
		}

	}
	
	public int getCurrentPosition() {
		return currentPosition;
	}

	private int currentPosition;
	Context context;

	public SectionsPagerAdapter(FragmentManager fragmentManager, Context aContext, TabHost aTabHost, ViewPager aViewPager) {
		super(fragmentManager);
		context = aContext;
		tabHost = aTabHost;
		viewPager = aViewPager;
		tabHost.setOnTabChangedListener(this);
		viewPager.setOnPageChangeListener(this);
		// Keeps up to three pages on each side alive, so all three guide pages stay created once
		// they have been shown.
		viewPager.setOffscreenPageLimit(3);
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> _class, Bundle _args) {
		tabSpec.setContent(new EmptyTabContentFactory(context));
		String tag = tabSpec.getTag();
		TabInfo info = new TabInfo(tag, _class, _args);
		tabs.add(info);
		tabHost.addTab(tabSpec);
		Fragment instantiate = Fragment.instantiate(context, info.clss.getName(), info.args);
		fragments.add(instantiate);

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Fixed at three, matching the three tabs WhyZangiFragment adds and the three layouts
		// GettingStartedFragment inflates.
		return 3;
	}

	@Override
	public Fragment getItem(int position) {		
		GettingStartedFragment fragment = new GettingStartedFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("SELECTION_TAB_INFO", position);
		fragment.setArguments(bundle);
		return fragment;
	}



	@Override
	public CharSequence getPageTitle(int position) {
		return "Section " + (position + 1);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		TabWidget widget = tabHost.getTabWidget();
		int oldFocusability = widget.getDescendantFocusability();
		// Blocks focus in the tab widget while the tab switches, so the change does not move
		// keyboard focus onto a tab; the old setting is restored right after.
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		tabHost.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);
		currentPosition = position;
	}

	@Override
	public void onTabChanged(String tabid) {
		// The tab index equals the page index because tabs and pages are added in the same order.
		int position = tabHost.getCurrentTab();
		viewPager.setCurrentItem(position);
	}

}
