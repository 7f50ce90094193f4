/*
 * Inflates one of five getting-started layouts, chosen by the "SELECTION_TAB_INFO" argument that
 * RegistrationPagerAdapter.getItem sets. Arguments must be present, and any index outside 0 to 4
 * returns a null view.
 */
package com.zalrebex.vauxtalk.screens.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;

public class GettingStartedPageFragment extends ZangiBaseFragment {
    private static String logTag = GettingStartedPageFragment.class.getCanonicalName();
    private View pageView;
    private int tabIndex;

    public GettingStartedPageFragment() {
        super();
        // Registers the screen's identity and type with the base fragment when it is constructed.
        setJid(logTag);
        setCurrentScreen(ScreenType.GETTING_STARTED_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tabIndex = getArguments().getInt("SELECTION_TAB_INFO");
        switch (tabIndex) {
            case 0:
                pageView = inflater.inflate(R.layout.getting_started_first_page, container, false);
                break;
            case 1:
                pageView = inflater.inflate(R.layout.getting_started_second_page, container, false);
                break;
            case 2:
                pageView = inflater.inflate(R.layout.getting_started_third_page, container, false);
                break;
            case 3:
                pageView = inflater.inflate(R.layout.getting_started_fourth_page, container, false);
                break;
            case 4:
                pageView = inflater.inflate(R.layout.getting_started_fifth_page, container, false);
                break;
        }
        return pageView;
    }
}
