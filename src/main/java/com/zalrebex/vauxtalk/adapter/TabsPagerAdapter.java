/*
 * Ties a TabHost to a ViewPager so that each drives the other. Tabs and their fragments are added
 * in matching order. A page swipe selects the tab at the same index and scrolls the horizontal tab
 * strip to keep its neighbours visible, while a tab tap moves the pager. Tab content is an empty
 * view, because the pager shows the real fragment. currentPosition records the last selected index
 * so onPageSelected can tell which way the user moved.
 */
package com.zalrebex.vauxtalk.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.List;
import java.util.Vector;

public class TabsPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
    private final Context context;
    private final TabHost tabHost;
    private final ViewPager viewPager;
    /**
     * Fragments by page index; index i must match the i-th tab added to the TabHost.
     */
    private final List<Fragment> fragments = new Vector<Fragment>();
    private final HorizontalScrollView tabScroller;
    /**
     * Last selected index, compared with the new one to choose the scroll direction.
     */
    int currentPosition = 0;

    /**
     * TabInfo
     */
    private class TabInfo {
        /**
         * Only addTabWithClass builds one, to carry the class name and arguments into
         * Fragment.instantiate.
         */
        private String tag;
        private Class<?> clazz;
        private Bundle args;

        TabInfo(String _tag, Class<?> _class, Bundle _args) {
            tag = _tag;
            clazz = _class;
            args = _args;
        }
    }

    /**
     * DummyTabFactory
     */
    class DummyTabFactory implements TabHost.TabContentFactory {

        private final Context context;

        public DummyTabFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            // Empty placeholder with zero minimum size, so the TabHost's own content area takes no
            // space.
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public TabsPagerAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager, Fragment fragment, HorizontalScrollView scroller) {
        // Uses the given fragment's manager, so the pages belong to the manager that fragment is
        // attached to.
        super(fragment.getFragmentManager());
        context = activity;
        this.tabHost = tabHost;
        viewPager = pager;
        this.tabHost.setOnTabChangedListener(this);
        this.viewPager.addOnPageChangeListener(this);
        // Keeps one page on each side of the current one alive.
        this.viewPager.setOffscreenPageLimit(1);
        tabScroller = scroller;
    }

    public void addTab(TabHost.TabSpec tabSpec, Fragment fragment) {
        tabSpec.setContent(new DummyTabFactory(context));
        String tag = tabSpec.getTag();

        tabHost.addTab(tabSpec);
        fragments.add(fragment);
        notifyDataSetChanged();
    }

    public void addTabWithClass(TabHost.TabSpec tabSpec, final Class<?> clazz, Bundle args) {
        tabSpec.setContent(new DummyTabFactory(context));
        String tag = tabSpec.getTag();

        TabInfo info = new TabInfo(tag, clazz, args);
        tabHost.addTab(tabSpec);
        // The fragment is built from its class and arguments at add time, not when the pager first
        // asks for it.
        fragments.add(Fragment.instantiate(context, info.clazz.getName(), info.args));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        // Moving left: if the tab two places to the left is hidden, the strip scrolls so the tab
        // just left of the selection sits at its left edge. For example, selecting 5 checks tab 3
        // and scrolls to tab 4's left. At positions 0 and 1 getChildAt gets a negative index and
        // returns null, so the strip scrolls to the start.
        if (position < currentPosition) {
            if (tabScroller.canScrollHorizontally(-1)) {
                TabWidget tabWidget = tabHost.getTabWidget();
                View firstTabView = tabWidget.getChildAt(position - 2);
                if (firstTabView != null) {
                    Rect rect = new Rect();
                    tabScroller.getHitRect(rect);
                    if (!firstTabView.getLocalVisibleRect(rect)) {
                        int firstTabPos = tabWidget.getChildAt(position - 1).getLeft();
                        ObjectAnimator animation = ObjectAnimator.ofInt(tabScroller, "scrollX", firstTabPos);
                        animation.setStartDelay(100);
                        animation.setDuration(100).start();
                    }
                } else {
                    ObjectAnimator animation = ObjectAnimator.ofInt(tabScroller, "scrollX", 0);
                    animation.setStartDelay(100);
                    animation.setDuration(100).start();
                }
            }
        } else {
            // Moving right or reselecting: if the tab two places ahead is hidden, the strip
            // scrolls further by the selected tab's width. With no such tab, as near the end,
            // scrollX goes to getMaxScrollAmount. Each animation waits 100 ms and then runs for
            // 100 ms.
            if (tabScroller.canScrollHorizontally(1)) {
                TabWidget tabWidget = tabHost.getTabWidget();
                View lastTabView = tabWidget.getChildAt(position + 2);
                if (lastTabView != null) {
                    Rect rect = new Rect();
                    tabScroller.getHitRect(rect);

                    if (!lastTabView.getLocalVisibleRect(rect)) {
                        int lastTabWidth = tabWidget.getChildAt(position).getWidth();
                        ObjectAnimator animation = ObjectAnimator.ofInt(tabScroller, "scrollX", lastTabWidth + tabScroller.getScrollX());
                        animation.setStartDelay(100);
                        animation.setDuration(100).start();
                    }
                } else {
                    ObjectAnimator animation = ObjectAnimator.ofInt(tabScroller, "scrollX", tabScroller.getMaxScrollAmount());
                    animation.setStartDelay(100);
                    animation.setDuration(100).start();
                }
            }
        }

        // Block focus while switching so the tab widget does not steal it
        TabWidget widget = tabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
        currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabChanged(String tabId) {
        // A tab tap moves the pager to the same index. currentPosition is set here too, so the
        // next swipe is compared against the tapped tab.
        int position = tabHost.getCurrentTab();
        viewPager.setCurrentItem(position);
        currentPosition = position;
    }
}
