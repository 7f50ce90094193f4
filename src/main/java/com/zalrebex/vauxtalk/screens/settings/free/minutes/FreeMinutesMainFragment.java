/*
 * A three-row menu for free minutes: the user's minutes, the share screen and rating. Taps are
 * dispatched by row position, so the order of the strings in the adapter must match the branches
 * in onItemClick.
 */
package com.zalrebex.vauxtalk.screens.settings.free.minutes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;

/**
 * Free minutes: the minutes the user has, and the ways to earn more, sharing the app on
 * Facebook or rating it. The Facebook share screen comes back here.
 */
public class FreeMinutesMainFragment extends ZangiBaseFragment {
    private static final String TAG = FreeMinutesMainFragment.class.getCanonicalName();

    public FreeMinutesMainFragment() {
        setJid(TAG);
        setCurrentScreen(ScreenType.FREE_MINUTES_LIST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new String[]{
                getString(R.string.title_my_minutes), getString(R.string.share_on_facebook_text), getString(R.string.free_minutes_rate)}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the minutes row and 1 the share row; any other position, here only
                // 2, opens the rating screen, so a fourth row added to the array would open it
                // too.
                if (position == 0) {
                    getFragmentNavigator().showFragment(FreeMinutesFragment.class);
                } else if (position == 1) {
                    // The share screen is an activity rather than a fragment, so it is started
                    // with an intent instead of the fragment navigator.
                    startActivity(new Intent(getActivity(), ShareFacebookActivity.class));
                } else {
                    getFragmentNavigator().showFragment(RateGetFragment.class);
                }
            }
        });
        return listView;
    }
}
