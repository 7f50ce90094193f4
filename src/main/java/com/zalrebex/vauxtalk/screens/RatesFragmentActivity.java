/*
 * Shows the countries the user can call and, after a tap, the per-minute prices for one country.
 * Both lists share one ListView, and the activity swaps its adapter between them. loadCountries
 * and loadPrices each fetch on an AsyncTask thread and hand the result to the UI thread, where any
 * failure only shows a toast. The canGoBack flag, set by showCountries and show, records which
 * list is up: it blocks country taps while prices are shown, and it turns Back or the Up arrow
 * into a return to the countries. The search box filters whichever adapter is current.
 */
package com.zalrebex.vauxtalk.screens;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zalrebex.vauxtalk.AbstractZangiActivity;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.adapter.CountryPricesListAdapter;
import com.zalrebex.vauxtalk.adapter.RateCountryAdapter;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.model.http.CountryPriceItem;
import com.zalrebex.zangi.core.model.http.RateRequestItem;
import com.zalrebex.zangi.core.model.http.RatesListItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import java.io.IOException;

/**
 * "See our rates": the countries the user can call, searchable; a country opens its per-minute
 * prices by destination, and Back returns to the countries. Prices are shown in the account's
 * currency as the server gives them.
 */
public class RatesFragmentActivity extends AbstractZangiActivity implements RatesScreen {
    private static final String TAG = RatesFragmentActivity.class.getCanonicalName();
    private ListView listView;
    private EditText searchView;
    private View progress;
    private RateCountryAdapter countryAdapter;
    /**
     * True while the price list is shown; item taps and Back read it to tell the two lists apart.
     */
    private boolean canGoBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rates_fragment_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.rates_text);
        }
        listView = (ListView) findViewById(R.id.rates_list);
        searchView = (EditText) findViewById(R.id.rates_search);
        progress = findViewById(R.id.rates_progress);
        searchView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Only adapters that implement Filterable are filtered, so typing reaches whichever
            // list is current, country or price.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ListAdapter adapter = listView.getAdapter();
                if (adapter instanceof Filterable) {
                    ((Filterable) adapter).getFilter().filter(s);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While prices are shown, a position belongs to the price adapter, so it must not
                // be looked up in countryAdapter.
                if (!canGoBack) {
                    loadPrices(countryAdapter.getItem(position));
                }
            }
        });
        loadCountries();
    }

    /**
     * The number sent with both rate requests, read from configuration, or an empty string when
     * none is stored.
     */
    private String getUserNumber() {
        return getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
    }

    private void loadCountries() {
        progress.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, ServiceResult<RateRequestItem>>() {
            @Override
            protected ServiceResult<RateRequestItem> doInBackground(Void... params) {
                try {
                    return ZangiHttpService.getInstance().getRatesForPhone(getUserNumber(), true);
                } catch (IOException e) {
                    Logger.error(TAG, "rates request failed " + e.getMessage());
                    // A null result makes onPostExecute show the server error toast.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ServiceResult<RateRequestItem> result) {
                progress.setVisibility(View.GONE);
                // Any missing piece counts as failure. countryAdapter then stays null, because
                // loadCountries runs only from onCreate, so Back leaves the screen instead of
                // showing an empty list.
                if (result == null || !result.isOk() || result.getBody() == null || result.getBody().getRates() == null) {
                    Toast.makeText(RatesFragmentActivity.this, R.string.not_connected_server_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                countryAdapter = new RateCountryAdapter(result.getBody().getRates(), RatesFragmentActivity.this);
                showCountries();
            }
        }.execute();
    }

    private void loadPrices(final RatesListItem country) {
        progress.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, ServiceResult<CountryPriceItem>>() {
            @Override
            protected ServiceResult<CountryPriceItem> doInBackground(Void... params) {
                try {
                    // The country is sent by its description, the same text that show later puts
                    // in the title.
                    return ZangiHttpService.getInstance().getCountryPrice(country.getDescription(), getUserNumber(), true);
                } catch (IOException e) {
                    Logger.error(TAG, "prices request failed " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ServiceResult<CountryPriceItem> result) {
                progress.setVisibility(View.GONE);
                if (result == null || !result.isOk() || result.getBody() == null || result.getBody().getPrices() == null) {
                    Toast.makeText(RatesFragmentActivity.this, R.string.not_connected_server_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Falls back to USD when no account currency is stored; the factor 1.0 leaves the
                // server's prices as given.
                String currency = getConfigurationService().getString(AppConstants.currencyCodeValueKey, "USD");
                show(new CountryPricesListAdapter(result.getBody().getPrices(), RatesFragmentActivity.this, 1.0, currency), country);
            }
        }.execute();
    }

    private void showCountries() {
        // Clearing the text first lets the watcher filter the outgoing adapter, if it is
        // Filterable, with empty text before the swap, so no old query lingers on a list shown
        // again. show does the same.
        searchView.setText("");
        listView.setAdapter(countryAdapter);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.rates_text);
        }
        setCanGoBack(false);
    }

    @Override
    public ListView getCountryListView() {
        return listView;
    }

    @Override
    public void show(CountryPricesListAdapter adapter, RatesListItem priceList) {
        searchView.setText("");
        listView.setAdapter(adapter);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(priceList.getDescription());
        }
        setCanGoBack(true);
    }

    @Override
    public void setCanGoBack(boolean canGoBack) {
        this.canGoBack = canGoBack;
    }

    @Override
    public void onBackPressed() {
        // Back returns to the countries only when they were loaded; with countryAdapter null it
        // closes the activity.
        if (canGoBack && countryAdapter != null) {
            showCountries();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts as Back, so from the price list it also returns to the countries
        // first.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
