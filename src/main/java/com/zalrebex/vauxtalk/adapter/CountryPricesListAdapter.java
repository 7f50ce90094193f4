/*
 * Lists per-destination call prices and filters them by dialling-code prefix. Each row shows the
 * destination, the code prefixed with "+", and the price multiplied by currencyRate, formatted to
 * two decimals in the default locale and followed by the currency code and a per-minute string.
 * getFilter matches item codes that start with the typed text. If nothing matches, it retries with
 * the chosen country's zip code from configuration put in front. mOriginalValues holds the full
 * list, and publishResults swaps which list the rows read from.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.zangi.core.model.http.CountryPricesListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryPricesListAdapter extends BaseAdapter implements Filterable {
	
	private List<CountryPricesListItem> countryPricesListItems = new ArrayList<CountryPricesListItem>();
	private LayoutInflater inflater;
    /**
     * Starts as the same list object as countryPricesListItems; filtering only reads it, so every
     * filter pass starts from the full set.
     */
    private List<CountryPricesListItem> mOriginalValues = new ArrayList<>();
    private Context mContext;
    private double currencyRate;
    private String currencyCode;
    
	public CountryPricesListAdapter(List<CountryPricesListItem> countryPricesListItemList, Context c,
                                    double currencyRate, String currencyCode) {
        this.mOriginalValues = countryPricesListItemList;
		this.countryPricesListItems = countryPricesListItemList;
        inflater = LayoutInflater.from(c);
        this.mContext = c;
        this.currencyRate = currencyRate;
        this.currencyCode = currencyCode;
    }

    @Override
    public int getCount() {
        return countryPricesListItems.size();
    }

    @Override
    public Filter getFilter() {
        final Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter calls this on a worker thread and then delivers the returned values to
                // publishResults on the UI thread.
                final FilterResults oReturn = new FilterResults();
                final ArrayList<CountryPricesListItem> results = new ArrayList<CountryPricesListItem>();
                if (mOriginalValues == null)
                    mOriginalValues = new ArrayList<CountryPricesListItem>(countryPricesListItems); // saves the original data in mOriginalValues
                if (constraint != null && constraint.length() != 0) {
                    // Matching is case-insensitive because both the keyword and each code are
                    // lowercased before startsWith.
                    String keyword = constraint.toString().toLowerCase();
                    for (int i = 0 ; i < mOriginalValues.size(); i++){
                        if (mOriginalValues.get(i).getCode().toLowerCase().startsWith(keyword.toString()))
                            results.add(mOriginalValues.get(i));
                    }
                        // Fallback when the typed text matches no code directly: with a chosen zip
                        // code of "44" and input "20", codes starting with "4420" are kept.
                        if (results.size() == 0){
                            String cc = NotificationController.getInstance2().getConfigService().getString("CHOOSEN_COUNRTY_ZIP_CODEcom.beint.zangi.core.c.b", "");
                            keyword = (cc + keyword.toString()).toLowerCase();
                            for (int i = 0 ; i < mOriginalValues.size(); i++){
                                if (mOriginalValues.get(i).getCode().toLowerCase().startsWith(keyword.toString()))
                                    results.add(mOriginalValues.get(i));
                            }
                        }

                    oReturn.count = results.size();
                    oReturn.values = results;
                } else {
                    // An empty or null constraint returns the original list object itself, so the
                    // displayed list becomes mOriginalValues again.
                    oReturn.count = mOriginalValues.size();
                    oReturn.values = mOriginalValues;
                    results.addAll(mOriginalValues);
                }

                return oReturn;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                countryPricesListItems = (ArrayList<CountryPricesListItem>) results.values; // has
                // the
                // filtered
                // values
                notifyDataSetChanged(); // notifies the data with new filtered
                // values
            }
        };

        return filter;
    }

    @Override
    public CountryPricesListItem getItem(int position) {
        return countryPricesListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; the adapter does not declare stable ids.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PriceViewHolder holder;
        if (convertView == null){
            convertView = inflater.inflate(R.layout.country_prices_list, parent, false);
            holder = new PriceViewHolder();
            holder.destinationView = (TextView) convertView.findViewById(R.id.country_operator_name);
            holder.codeView = (TextView) convertView.findViewById(R.id.country_phone_code);
            holder.priceView = (TextView) convertView.findViewById(R.id.country_number_prise);
            convertView.setTag(holder);

        } else {
            holder = (PriceViewHolder) convertView.getTag();
        }
        holder.destinationView.setText(countryPricesListItems.get(position).getDestination());
        String phoneCode = "+" + AppUtils.formatPhoneNumber(countryPricesListItems.get(position).getCode());
        holder.codeView.setText(phoneCode);
        // The stored price is converted by the rate given at construction: a price of 0.05 with
        // rate 2.0 shows "0.10 USD" followed by the per-minute string. Some default locales use a
        // comma as the decimal separator.
        double val = countryPricesListItems.get(position).getPrice() * currencyRate;
        String price = String.format(Locale.getDefault(),"%.2f", val);

        holder.priceView.setText(price + " " + currencyCode + mContext.getString(R.string.value_minute));
        return convertView;
    }

    private class PriceViewHolder{
        public TextView destinationView;
        public TextView codeView;
        public TextView priceView;

    }
}
