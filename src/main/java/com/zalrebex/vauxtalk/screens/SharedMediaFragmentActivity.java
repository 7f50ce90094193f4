/*
 * Activity that shows shared media in a tab layout bound to a view pager, under a toolbar.
 * onCreate picks a layout by API level, sets up the toolbar with an up arrow, and builds two tabs,
 * media and documents, each described by a TabInfo. The pager adapter turns each TabInfo into a
 * SharedMediaFragment that receives its TabType in its arguments. The static sInstance points at
 * the live activity from onCreate until onDestroy.
 */
package com.zalrebex.vauxtalk.screens;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.sharedmedia.SharedMediaFragment;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SharedMediaFragmentActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy, so code reading it gets null once the activity is
     * destroyed.
     */
    static public SharedMediaFragmentActivity sInstance = null;
    /**
     * Key under which getItem stores the tab's TabType as a Serializable in each fragment's
     * arguments.
     */
    public static final String MEDIA_TYPE_BUNDLE_KEY = "MEDIA_TYPE_BUNDLE_KEY";
    private final String TAG = SharedMediaFragmentActivity.class.getCanonicalName();

    /**
     * Logs and returns when there is no action bar. Otherwise it shows the up arrow, whose taps
     * reach onOptionsItemSelected as android.R.id.home.
     */
    private void setupActionBar(ActionBar actionBar) {
        if (actionBar == null) {
            Logger.w(TAG, "ActionBar is NULL");
            return;
        }
        actionBar.setShowHideAnimationEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(R.string.shared_media_text);
    }

    public enum TabType {
        MEDIA,
        FILE,
        LINK
    }

    /**
     * Position codes stored in each TabInfo; getItem switches on these codes rather than on the
     * adapter index.
     */
    public static final int MEDIA_TYPE_POSITION = 0;
    public static final int FILE_TYPE_POSITION = 1;
    public static final int LINK_TYPE_POSITION = 3;

    /**
     * Both tabs are listed in tabs in code order, so each list index matches its position code (0
     * and 1).
     */
    private void setupTabs(TabLayout tabLayout, ViewPager viewPager) {
        if (tabLayout == null || viewPager == null) {
            Logger.w(TAG, "tabLayout || viewPager is NULL");
            return;
        }
        List<TabInfo> tabs = new ArrayList<TabInfo>();
        String media = getString(R.string.shared_media_tab_media);
        String files = getString(R.string.shared_media_tab_documents);

        tabLayout.addTab(tabLayout.newTab().setText(media).setTag(TabType.MEDIA), MEDIA_TYPE_POSITION);
        tabLayout.addTab(tabLayout.newTab().setText(files).setTag(TabType.FILE), FILE_TYPE_POSITION);

        tabs.add(new TabInfo(TabType.MEDIA, media, MEDIA_TYPE_POSITION));
        tabs.add(new TabInfo(TabType.FILE, files, FILE_TYPE_POSITION));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final SharedMediaPagerAdapter adapter = new SharedMediaPagerAdapter(getSupportFragmentManager(), tabs);
        viewPager.setAdapter(adapter);
        // A limit of 1 keeps one page on each side of the current one alive, so with two tabs both
        // fragments stay created.
        viewPager.setOffscreenPageLimit(1);
        // Linking the tab layout to the pager keeps the selected tab and page in step; page titles
        // come from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    class TabInfo {
        TabType tabType;
        String title;
        int position;

        TabInfo(TabType type, String t, int i) {
            setTabType(type);
            setTitle(t);
            setPosition(i);
        }

        TabType getTabType() {
            return tabType;
        }

        public void setPosition(int i) {
            this.position = i;
        }

        void setTabType(TabType tabType) {
            this.tabType = tabType;
        }

        public void setTitle(String t) {
            this.title = t;
        }

        public String getTitle() {
            return this.title;
        }

        public int getPosition() {
            return this.position;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        // Both layouts must provide the toolbar, tab_layout and pager ids; setupTabs logs and does
        // nothing if either of the last two is missing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.shared_media_activity_lollipop);
        } else {
            setContentView(R.layout.shared_media_activity);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());

        setupTabs(tabLayout, viewPager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sInstance = null;
    }

    /**
     * FragmentStatePagerAdapter can destroy pages and later call getItem again, so getItem builds
     * a fresh fragment each time.
     */
    class SharedMediaPagerAdapter extends FragmentStatePagerAdapter {
        List<TabInfo> tabs;

        SharedMediaPagerAdapter(FragmentManager fragmentManager, List<TabInfo> t) {
            super(fragmentManager);
            this.tabs = t;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(final int position) {
            // Example: position 1 reads the documents TabInfo, whose code 1 matches
            // FILE_TYPE_POSITION, so a SharedMediaFragment is built with TabType.FILE in its
            // arguments. A code outside the three constants falls through the switch, and null is
            // returned.
            ZangiBaseFragment fragment = null;
            Bundle bundle;
            TabInfo tabInfo = tabs.get(position);
            TabType tabType = tabInfo.getTabType();
            switch (tabInfo.getPosition()) {
                case MEDIA_TYPE_POSITION:
                case FILE_TYPE_POSITION:
                case LINK_TYPE_POSITION:
                    fragment = new SharedMediaFragment();
                    bundle = new Bundle();
                    bundle.putSerializable(MEDIA_TYPE_BUNDLE_KEY, tabType);
                    fragment.setArguments(bundle);
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).getTitle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like Back, and the event is still passed to the superclass afterward.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
