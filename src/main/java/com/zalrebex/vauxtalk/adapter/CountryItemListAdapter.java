/*
 * Country picker list in which each row shows a flag loaded asynchronously, the country name cut
 * to 20 characters, its dialling code in parentheses, and a check mark when the country's ISO
 * equals the one saved under ACTIVE_COUNTRY_ISO. The anonymous ImageLoader turns the ISO string
 * passed to loadImage into a flag bitmap through AppUtils. The active ISO is read once in the
 * constructor, so a later change in configuration shows only in a new adapter. Rows reuse a
 * CountryViewHolder stored as the view tag.
 */
package com.zalrebex.vauxtalk.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.service.ConfigurationService;

import java.util.ArrayList;
import java.util.List;

public class CountryItemListAdapter extends ArrayAdapter<Country>  {
	
	private static final String TAG = CountryItemListAdapter.class.getCanonicalName();

	ImageLoader imageLoader;
	
	  Activity           mActivity;
	  /**
	   * getCount and getItem are overridden to read this field; setItems swaps the reference
	   * without notifying observers.
	   */
	  List<Country>      mItems = new ArrayList<Country>();
	  ListView           mListView; 
    private String activeCountryIso = null;

    /**
     * Caches a row's views by id. If the layout lacks an id, that field stays null; getView checks
     * for this only on the name and zip code views.
     */
    public class CountryViewHolder extends RecyclerView.ViewHolder {
	        public TextView nameView;
	        public TextView zipCodeView;
	        public ImageView flagView;
	        public ImageView checkView;

	        public CountryViewHolder(View v) {
	            super(v);
	            nameView = (TextView) v.findViewById(R.id.itemCountry);
	            zipCodeView = (TextView) v.findViewById(R.id.itemZipCode);
	            flagView = (ImageView) v.findViewById(R.id.flag_image_view);
                checkView = (ImageView) v.findViewById(R.id.chakc_box);
	        }
	    }
	  
	  public CountryItemListAdapter(Activity activity, List<Country> items, ListView listview) {
		  super(activity, 0, items);
		  mActivity = activity;
		  mItems = items;
		  mListView = listview;
		  activeCountryIso = getConfigurationService().getString("ACTIVE_COUNTRY_ISO", "");
		  imageLoader = new ImageLoader(mActivity, false) {
				
				@Override
				protected Bitmap processBitmap(Object data) {
					if (data instanceof String) {
						return  AppUtils.loadFlagBitmap((String) data);
					}
					return null;
				}
			};
		  
	  }

	protected ConfigurationService getConfigurationService() {
		return NotificationController.getInstance2().getConfigService();
	}
	  
	  @Override
	public int getCount() {
	        return mItems.size();
	    }

	    @Override
	    public Country getItem(final int index) {
	        return mItems.get(index);
	    }
	    
	    @Override
		public boolean hasStableIds() {
			return true;
		}
	    

		@Override
	    public View getView(final int position, View v, ViewGroup parent) {
	        final Country item = getItem(position);
							CountryViewHolder holder;
				        if (v == null) {
				        	
				            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_item, parent, false);

				            holder = new CountryViewHolder(v);

				            v.setTag(holder);
				        } else {
				        	holder = (CountryViewHolder) v.getTag();
				        }

				        imageLoader.loadImage(item.getIso(), holder.flagView, 0);
                // A row is checked only when its ISO is exactly equal to the saved active ISO.
                if (activeCountryIso.equals(item.getIso())) {
                    holder.checkView.setVisibility(View.VISIBLE);
                } else {
                    holder.checkView.setVisibility(View.GONE);
                }
                if (holder.zipCodeView != null) {
                    // The numeric zip code is turned into text, formatted, then wrapped: the
                    // result has the form "(<formatted code>)".
                    String zipCode = "(" + AppUtils.formatPhoneNumber(String.valueOf(item.getZipCode())) + ")";
                    holder.zipCodeView.setText(zipCode);
                }
                    if (holder.nameView != null) {
                        String name = item.getName();
                        // Names over 20 characters keep their first 20 and gain "...", so a
                        // 25-character name is shown as 23 characters.
                        if (name.length() > 20)
                            name = name.substring(0, 20) + "...";
                        holder.nameView.setText(name);
                    }
	        return v;
	    }

	
	public void setItems(List<Country> items) {
		this.mItems = items;
	}
	
}
