/*
 * Screen contract for per-country prices: it exposes its list view, shows an adapter with a price
 * list, and toggles going back.
 */
package com.zalrebex.vauxtalk.screens;

import android.widget.ListView;

import com.zalrebex.vauxtalk.adapter.CountryPricesListAdapter;
import com.zalrebex.zangi.core.model.http.RatesListItem;

public interface RatesScreen {
    ListView getCountryListView();

    void show(final CountryPricesListAdapter adapter, RatesListItem priceList);

    void setCanGoBack(boolean canGoBack);
}
