package com.zalrebex.vauxtalk.screens.settings.roaming;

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
 * Roaming: the numbers the user is reached on abroad, one per country, of which one is active.
 * Leads to the list of roaming numbers and to adding one.
 */
public class RoamingFragment extends ZangiBaseFragment {
    private static final String TAG = RoamingFragment.class.getCanonicalName();

    public RoamingFragment() {
        setJid(TAG);
        setCurrentScreen(ScreenType.MORE_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.my_free_Roamings), getString(R.string.add_new_number_roaming)}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getFragmentNavigator().showFragment(position == 0 ? RoamingListFragment.class : AddRoamingNumberFragment.class);
            }
        });
        return listView;
    }
}
