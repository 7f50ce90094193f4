/*
 * Shows a searchable list of countries and hands the chosen one back to the calling activity.
 * onCreateView loads every country from the common storage service into an adapter. Each change to
 * the search text replaces both the countries field and the adapter items with the search results,
 * which keeps list positions and the field aligned for getSelectedCountry. A click stores the
 * selected country's ISO code and, for known request codes, finishes the activity with the country
 * as the result. A sign-out broadcast receiver clears the list's checked items; it is registered
 * when the view is created and unregistered when the view is destroyed.
 */
package com.zalrebex.vauxtalk.screens.image;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.adapter.CountryItemListAdapter;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.util.AppConstants;

import java.util.List;

public class CountryListFragment extends ZangiBaseFragment {
	private ListView countryListView;
	private static String className = CountryListFragment.class.getCanonicalName();
	public static int defaultSelection = 0;
	/**
	 * Must hold the same items in the same order as the adapter, because getSelectedCountry
	 * indexes it by the list's checked position.
	 */
	private List<Country> countries = null;
	CountryItemListAdapter adapter = null;
	private BroadcastReceiver signOutReceiver = null;

	public CountryListFragment() {
		setJid(className);
		setCurrentScreen(ScreenType.COUNTRY_T);
    }

	private void registerSignOutReceiver() {
		signOutReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Each checked item id is used as a list position when unchecking it.
				long[] chekItems = countryListView.getCheckItemIds();
				for(long id : chekItems) {
					countryListView.setItemChecked((int) id, false);
				}
			}

		};
		getActivity().registerReceiver(signOutReceiver, new IntentFilter("com.zalrebex.vauxtalk.signout"));
	}

	public Country getSelectedCountry() {
		int position = countryListView.getCheckedItemPosition();
		Country result;
		// A position of -1 means no item is checked: the user gets a toast and the caller receives
		// null.
		if (position == -1) {
			result = null;
			showToast(R.string.not_selected);
		}
		else {
			result = countries.get(position); 
		}
		return result;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.country_list_menu, menu);
		ImageLoader.initMemoryCache(getActivity().getSupportFragmentManager(), 0.05f);

		final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		SearchView.SearchAutoComplete el = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		el.setTextColor(getResources().getColor(R.color.def_text_color));
		el.setHintTextColor(getResources().getColor(R.color.def_text_color_2));
		el.setHint(R.string.search);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit handling to the SearchView itself; filtering
				// already happens on every text change.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				countries = ZangiApplication.getInstance().getZangiCommonStorageService().searchCountries(newText);
				adapter.setItems(countries);
				adapter.notifyDataSetChanged();
				return false;
			}
		});

		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

		super.onCreateOptionsMenu(menu, inflater);
	}

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Country activeCountry = getSelectedCountry();
            // The ISO code is saved before the request code is checked, so it is stored even when
            // the activity stays open.
            getAccountManager().putString("ACTIVE_COUNTRY_ISO", activeCountry.getIso());
            String action = null;
            // The request code comes from the launching intent. A missing extra yields -1, which
            // matches no case.
            int direction = getActivity().getIntent().getIntExtra(AppConstants.afterCountryItemClickAction, -1);
            switch(direction) {
                case 0:
                    action = "com.zalrebex.vauxtalk.selectCountryfirstZipCode";
                    break;
                case 1:
                    action = "com.zalrebex.vauxtalk.selectRoamingCountryZipCode";
                    break;
                case 2:
                    action = "com.zalrebex.vauxtalk.USER_PHONE_NUMBER";
                    break;
                case 3:
                    action = "com.zalrebex.vauxtalk.USER_PHONE_NUMBER";
                    break;
            }
            // Only whether action is null matters here. Codes 0 to 3 all finish the activity with
            // the same result, and any other code leaves it open.
            if (action != null) {
                Intent intent = new Intent();
                intent.putExtra("com.zalrebex.vauxtalk.active_country_new", activeCountry);
                Activity activity = getActivity();
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
		}
	};
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.screen_country, container, false);
		countryListView = (ListView) view.findViewById(R.id.countrylistview);
		countryListView.setItemsCanFocus(false);
		countryListView.setOnItemClickListener(itemClickListener);
		countries = ZangiApplication.getInstance().getZangiCommonStorageService().getAllCountries();
		adapter = new CountryItemListAdapter(getActivity(), countries, countryListView);
		countryListView.setAdapter(adapter);
		// Registered here and unregistered in onDestroyView, so the receiver lives only as long as
		// this view.
		registerSignOutReceiver();
		return view;
	}

    @Override
    public void onDestroyView() {
    	// The null check and the reset stop a second call from unregistering the same receiver
    	// twice.
    	if (signOutReceiver != null) {
    		getActivity().unregisterReceiver(signOutReceiver);
    		signOutReceiver = null;
    	}
    	super.onDestroyView();
    }

    @Override
    public void onPause() {

    	// This flag is set on every pause, including when the activity finishes after a selection.
    	getAccountManager().putBoolean("FROM_COUNTRY_LIST", true);
    	super.onPause();
    }

    @Override
	public void onResume() {
		super.onResume();
	}

}
