package com.zalrebex.vauxtalk.screens.stikers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.zalrebex.vauxtalk.screens.settings.SectionsPagerAdapter;
import com.zalrebex.zangi.core.model.http.StickersTabInfoItem;

import java.util.ArrayList;

/**
 * The sticker store's pages: one StickerListFragment per store tab, listing the packs of that
 * tab's key. Tabs and pager are kept in step as in SectionsPagerAdapter.
 */
public class StickersPagerAdapter extends SectionsPagerAdapter {
    private final ArrayList<StickersTabInfoItem> tabInfo;

    public StickersPagerAdapter(FragmentManager fragmentManager, ArrayList<StickersTabInfoItem> tabInfo, Context context, TabHost tabHost, ViewPager viewPager) {
        super(fragmentManager, context, tabHost, viewPager);
        this.tabInfo = tabInfo;
    }

    @Override
    public int getCount() {
        // The store shows its first three tabs.
        return Math.min(3, tabInfo.size());
    }

    @Override
    public Fragment getItem(int position) {
        StickerListFragment fragment = new StickerListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("SELECTION_TAB_LIST", tabInfo.get(position).getKey());
        fragment.setArguments(bundle);
        return fragment;
    }
}
