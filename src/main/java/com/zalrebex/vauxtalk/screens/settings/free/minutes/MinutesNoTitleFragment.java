/*
 * Lists the country names stored under "putFreeMinutesCountry" as one comma separated string, one
 * row per country, through GetFreeMinutesAdapter.
 */
package com.zalrebex.vauxtalk.screens.settings.free.minutes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalrebex.vauxtalk.adapter.GetFreeMinutesAdapter;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The countries the earned free minutes call, without a title of its own (the stored
 * "putFreeMinutesCountry", comma separated).
 */
public class MinutesNoTitleFragment extends ZangiBaseFragment {
    private static final String TAG = MinutesNoTitleFragment.class.getCanonicalName();

    public MinutesNoTitleFragment() {
        setJid(TAG);
        setCurrentScreen(ScreenType.FREE_MINUTES_LIST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        GetFreeMinutesAdapter adapter = new GetFreeMinutesAdapter(getActivity());
        listView.setAdapter(adapter);
        String countries = getConfigService().getString("putFreeMinutesCountry", "");
        // An empty value gives an empty list rather than one blank row, because splitting ""
        // yields one empty string. "AM,US" gives two rows; names aren't trimmed, so "AM, US" keeps
        // a leading space.
        List<String> names = countries.length() > 0 ? Arrays.asList(countries.split(",")) : new ArrayList<String>();
        adapter.update(names);
        return listView;
    }
}
