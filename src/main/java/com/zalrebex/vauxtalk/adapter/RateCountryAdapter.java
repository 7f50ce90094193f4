/*
 * Lists rate entries by country, each row showing a flag image, the country description and its
 * phone code, and filters them as the user types. Both list fields start out pointing at the list
 * given to the constructor. mOriginalValues stays the full source, while ratesListItemArrayList is
 * what the rows read and what the filter replaces with its results. A query is always matched
 * against the full source, so narrowing and then widening a query needs no reload.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.zangi.core.model.country.CountryNameResolver;
import com.zalrebex.zangi.core.model.http.RatesListItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RateCountryAdapter extends BaseAdapter implements Filterable {

    private List<RatesListItem> mOriginalValues = new ArrayList<RatesListItem>();
    private LayoutInflater inflater;

    private List<RatesListItem> ratesListItemArrayList = new ArrayList<RatesListItem>();
    private Context mContext;

    public RateCountryAdapter(List<RatesListItem> list, Context cotext) {
        this.mOriginalValues = list;
        // Both fields share one list until the first filter result is published.
        ratesListItemArrayList = list;
        inflater = LayoutInflater.from(cotext);
        this.mContext = cotext;
    }

    @Override
    public int getCount() {
        return ratesListItemArrayList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after filtering; swapping in the result list and notifying
                // redraws the rows with only the matches.
                ratesListItemArrayList = (ArrayList<RatesListItem>) results.values;
                notifyDataSetChanged();
            }

            // Keeps the items whose country name or phone code starts with the query
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<RatesListItem> FilteredArrayNames = new ArrayList<RatesListItem>();

                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<RatesListItem>(ratesListItemArrayList);
                }

                // An empty or null query returns the full source, which brings every row back.
                if (constraint == null || constraint.length() == 0) {

                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                } else {
                    // Lowercasing both the query and each candidate makes the prefix match
                    // case-insensitive. For example, the query "Ar" keeps an entry described as
                    // "Argentina", and "37" keeps one whose phone code is "374". The else-if adds
                    // an entry once even when both its name and its code match.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        String country = mOriginalValues.get(i).getDescription();
                        String code = mOriginalValues.get(i).getPhoneCode();
                        if (country.toLowerCase().startsWith(constraint.toString())) {
                            FilteredArrayNames.add(mOriginalValues.get(i));
                        } else if (code.toLowerCase().startsWith(constraint.toString())) {
                            FilteredArrayNames.add(mOriginalValues.get(i));
                        }
                    }
                    results.count = FilteredArrayNames.size();
                    results.values = FilteredArrayNames;
                }
                return results;
            }
        };
    }

    @Override
    public RatesListItem getItem(int position) {
        return ratesListItemArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RateCountryViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.country_rate_lint_item, parent, false);
            viewHolder = new RateCountryViewHolder();
            viewHolder.flag = (ImageView) convertView.findViewById(R.id.flag_image);
            viewHolder.countryName = (TextView) convertView.findViewById(R.id.country_name);
            viewHolder.geoCode = (TextView) convertView.findViewById(R.id.geo_code_text);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RateCountryViewHolder) convertView.getTag();
        }

        // The flag file name comes from the country code that CountryNameResolver gives for the
        // description, lowercased, so the asset path has the form flags/<code>.png.
        String name = CountryNameResolver.getInstance().getCountryCode(ratesListItemArrayList.get(position).getDescription());


        AssetManager assets = ZangiMainApplication.getContext().getAssets();
        InputStream istr = null;
        // A missing asset only prints the stack trace; istr stays null and the row is still bound.
        try {
            istr = assets.open("flags/" + name.toLowerCase() + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = null;
        // Any decoding error is swallowed and leaves bitmap null. Setting a null bitmap clears any
        // flag left over from a recycled row instead of showing the wrong one.
        try {
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (Exception e) {}
        // The stream is closed once it has been decoded; a failure while closing is ignored.
        if (istr != null) {
            try {
                istr.close();
            } catch (IOException e) {}
        }

        viewHolder.flag.setImageBitmap(bitmap);
        viewHolder.countryName.setText(ratesListItemArrayList.get(position).getDescription());

        // A plus sign is put in front of the formatted phone code for display.
        String geoCode = "+" + AppUtils.formatPhoneNumber(ratesListItemArrayList.get(position).getPhoneCode());
        viewHolder.geoCode.setText(geoCode);
        return convertView;
    }

    private class RateCountryViewHolder {
        public ImageView flag;
        public TextView countryName;
        public TextView geoCode;
    }
}
