/*
 * Shows a five-page getting-started carousel in which a TabHost row of indicators and a ViewPager
 * are kept on the same page through RegistrationPagerAdapter. The previous and next buttons move
 * the page by calling the adapter's onPageSelected, which switches the tab, and the tab listener
 * set here moves the pager and updates the buttons. Pressing next on the last page tells the
 * RegistrationHost that the carousel has ended.
 */
package com.zalrebex.vauxtalk.screens.register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.Logger;

public class GettingStartedFragment extends ZangiBaseFragment {
    private final String logTag = GettingStartedFragment.class.getCanonicalName();
    private RegistrationHost host;
    private RegistrationPagerAdapter pagerAdapter;
    private final int pageCount = 5;
    private TabHost tabHost;
    private TextView prevButton;
    private TextView nextButton;
    private int activeColor;
    private int inactiveColor;

    /**
     * Colors are read from the application context because the fragment has no context when it is
     * constructed.
     */
    public GettingStartedFragment() {
        Logger.debug(logTag, "Constructor");
        inactiveColor = ContextCompat.getColor(ZangiApplication.getContext(), R.color.app_gray_3);
        activeColor = ContextCompat.getColor(ZangiApplication.getContext(), R.color.app_main_color);
    }

    private void setupTabs(ViewGroup container) {
        tabHost.setup();

        // Each tab's tag is its index as a string, so onTabChanged can turn the tag back into a
        // page number.
        for (int i = 0; i < pageCount; i++) {
            TabHost.TabSpec spec = tabHost.newTabSpec("" + i);
            spec.setIndicator((RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.getting_starred_tab_indikator, container, false));
            Fragment fr = pagerAdapter.getItem(i);
            pagerAdapter.addTab(spec, fr.getClass(), null);
        }

        tabHost.setCurrentTab(0);
        // TabHost keeps a single listener, so this replaces the adapter's own listener and has to
        // forward to pagerAdapter.onTabChanged itself.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                pagerAdapter.onTabChanged(tabId);
                updateNavigation(Integer.valueOf(tabId));
            }
        });
    }

    /**
     * Page 0 hides the previous button; page 4, the last, shows it and colors next active; any
     * other page shows previous with an inactive next.
     */
    private void updateNavigation(int slide) {
        int eclipseActiveColor = inactiveColor;
        switch (slide) {
            case 0:
                prevButton.setVisibility(View.GONE);
                break;
            case 4: {
                prevButton.setVisibility(View.VISIBLE);
                eclipseActiveColor = activeColor;
            }
            break;
            default:
                prevButton.setVisibility(View.VISIBLE);
                break;
        }
        nextButton.setTextColor(eclipseActiveColor);
    }

    public RegistrationHost getRegistrationHost() {
        return host;
    }

    public void setRegistrationHost(RegistrationHost host) {
        this.host = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(logTag, "onCreateView");
        View v = inflater.inflate(R.layout.getting_started_screen, container, false);
        // The host must be set before this runs, and the toolbar is hidden while the carousel is
        // shown.
        getRegistrationHost().setTitle(R.string.titel_zangi);
        getRegistrationHost().setToolbarVisibility(false);
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.view_pager);
        tabHost = (TabHost) v.findViewById(R.id.tab_host);
        prevButton = (TextView) v.findViewById(R.id.prev_button_id);
        prevButton.setVisibility(View.GONE);
        nextButton = (TextView) v.findViewById(R.id.next_button_id);

        pagerAdapter = new RegistrationPagerAdapter(getChildFragmentManager(), getActivity(), tabHost, viewPager);
        viewPager.setAdapter(pagerAdapter);

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            pagerAdapter.getItem(i);
        }

        // Passing a null container means each indicator is inflated without a parent's layout
        // parameters.
        setupTabs(null);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pagerAdapter.getCurrentPage() > 0) {
                    // onPageSelected switches the tab, which fires the listener above to move the
                    // pager and update the buttons.
                    pagerAdapter.onPageSelected(pagerAdapter.getCurrentPage() - 1);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!prevButton.isShown()) {
                    prevButton.setVisibility(View.VISIBLE);
                }
                // Compares against pageCount − 1, so with five pages a press on page 4 ends the
                // carousel.
                if (pagerAdapter.getCurrentPage() == (pageCount - 1)) {
                    getRegistrationHost().gettingStartedEnded();
                } else {
                    pagerAdapter.onPageSelected(pagerAdapter.getCurrentPage() + 1);
                }
            }
        });

        return v;
    }
}
