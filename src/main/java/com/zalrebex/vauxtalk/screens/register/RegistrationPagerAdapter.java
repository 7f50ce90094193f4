/*
 * Backs the getting-started ViewPager with five GettingStartedPageFragment pages and keeps a
 * TabHost in step with it. A swipe arrives at onPageSelected, which moves the tab and records
 * currentPage, and a tab change arrives at onTabChanged, which moves the pager. Tabs get zero-size
 * placeholder content, since the pager shows the pages.
 */
package com.zalrebex.vauxtalk.screens.register;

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

public class RegistrationPagerAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    Context context;
    private final TabHost tabHost;
    private final ViewPager viewPager;
    private final ArrayList<TabInfo> tabInfos = new ArrayList<>();
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private int currentPage;

    public RegistrationPagerAdapter(FragmentManager fm, Context c, TabHost h, ViewPager p) {
        super(fm);
        context = c;
        tabHost = h;
        viewPager = p;
        // The TabHost listener set here can be replaced by the caller, which then has to forward
        // tab changes to onTabChanged.
        this.tabHost.setOnTabChangedListener(this);
        this.viewPager.setOnPageChangeListener(this);
        // A limit of 5 keeps all five pages alive, so paging back and forth does not recreate
        // them.
        this.viewPager.setOffscreenPageLimit(5);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        // The tab content is an empty view, so the tab row acts only as a page indicator.
        tabSpec.setContent(new DummyTabContentFactory(context));
        String tag = tabSpec.getTag();
        TabInfo info = new TabInfo(tag, clss, args);
        tabInfos.add(info);
        tabHost.addTab(tabSpec);
        Fragment fr = Fragment.instantiate(context, info.clazz.getName(), info.args);
        fragments.add(fr);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Fixed at five, whatever number of tabs has been added.
        return 5;
    }

    @Override
    public Fragment getItem(int position) {
        // Creates a new page fragment each time it is called, carrying its position in the
        // "SELECTION_TAB_INFO" argument.
        Fragment fr = new GettingStartedPageFragment();
        Bundle b = new Bundle();
        b.putInt("SELECTION_TAB_INFO", position);
        fr.setArguments(b);
        return fr;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions are zero-based, so position 0 is titled "Section 1".
        return "Section " + (position + 1);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * This method will be invoked when the current page is scrolled, either as part
     * of a programmatically initiated smooth scroll or a user initiated touch scroll.
     *
     * @param position             Position index of the first page currently being displayed.
     *                             Page position+1 will be visible if positionOffset is nonzero.
     * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
     * @param positionOffsetPixels Value in pixels indicating the offset from position.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        TabWidget widget = tabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        // Descendant focus is blocked while the tab switches so that focus does not move into the
        // tab row, and the old setting is then restored.
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
        // This is the only place currentPage changes, and the previous and next buttons in
        // GettingStartedFragment depend on it.
        currentPage = position;
    }

    @Override
    public void onTabChanged(String tabId) {
        int position = tabHost.getCurrentTab();
        // When the pager is already on this item, as after a swipe, the call has no further
        // effect.
        viewPager.setCurrentItem(position);
    }

    static final class TabInfo {
        private final String tag;
        private final Class<?> clazz;
        private final Bundle args;

        TabInfo(String _tag, Class<?> _class, Bundle _args) {
            tag = _tag;
            clazz = _class;
            args = _args;
        }
    }

    static class DummyTabContentFactory implements TabHost.TabContentFactory {
        private final Context context;

        public DummyTabContentFactory(Context c) {
            context = c;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
}
