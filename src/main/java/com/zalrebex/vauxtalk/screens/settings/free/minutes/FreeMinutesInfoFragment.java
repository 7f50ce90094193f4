/*
 * Shows at most one row of earned free minutes, built from two config values stored as strings:
 * the country and the minutes count. The list and its adapter are made in code, so no layout is
 * inflated.
 */
package com.zalrebex.vauxtalk.screens.settings.free.minutes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalrebex.vauxtalk.adapter.MyFreeMinutesListAdapter;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.zangi.core.model.http.MyFreeMinutesItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The free minutes the user earned, by country, as the Facebook share screen stored them
 * ("putFreeMinutesCountry" and "minutesCount").
 */
public class FreeMinutesInfoFragment extends ZangiBaseFragment {
    private static final String TAG = FreeMinutesInfoFragment.class.getCanonicalName();

    public FreeMinutesInfoFragment() {
        setJid(TAG);
        setCurrentScreen(ScreenType.FREE_MINUTES_LIST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        MyFreeMinutesListAdapter adapter = new MyFreeMinutesListAdapter(getActivity());
        listView.setAdapter(adapter);
        List<MyFreeMinutesItem> items = new ArrayList<MyFreeMinutesItem>();
        String country = getConfigService().getString("putFreeMinutesCountry", "");
        String minutes = getConfigService().getString("minutesCount", "");
        // Both values must be non-empty; if either is missing, the adapter gets an empty list and
        // the screen shows no rows.
        if (country.length() > 0 && minutes.length() > 0) {
            MyFreeMinutesItem item = new MyFreeMinutesItem();
            item.setCountry(country);
            // The count is stored as text and parsed here, so "30" becomes 30.0.
            item.setCount(Double.valueOf(minutes));
            items.add(item);
        }
        adapter.update(items);
        return listView;
    }
}
