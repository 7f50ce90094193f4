/*
 * Supplies the rows of a bottom sheet that lists one contact's phone numbers, narrowed by a filter
 * mode chosen at construction. The constructor fills the number list once, and getCount, getItem
 * and getView all read that same list, so row positions map directly to its indices. Each row
 * shows the formatted number and an icon that is visible only for Zangi numbers.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

public class NumbersBottomSheetAdapter extends BaseAdapter {

    // Context object
    private Context mContext;
    // LayoutInflater
    private final LayoutInflater inflater;
    // Numbers of the contact shown by this adapter
    private List<ZangiNumber> zangiNumbers = new ArrayList<>();

    /**
     * Constructor for NumbersBottomSheetAdapter
     *
     * @param context Context
     * @param contact ZangiContact
     * @param mode    ContactsFilterMode
     */
    public NumbersBottomSheetAdapter(Context context, ZangiContact contact, ContactsFilterMode mode) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(mContext);
        // The mode must not be null, because switching on a null enum throws a
        // NullPointerException. ALL adopts the contact's list as returned, while the other two
        // modes add matching numbers to the empty list created with the field. For example, a
        // contact with two numbers, one of them a favourite, yields one row under NO_FAVORITES.
        switch (mode) {
            case ALL:
                zangiNumbers = contact.getNumbers();
                break;
            case ZANGI_CONTACTS:
                for (ZangiNumber number : contact.getNumbers()) {
                    if (number.isZangi()) {
                        zangiNumbers.add(number);
                    }
                }
                break;
            case NO_FAVORITES:
                for (ZangiNumber number : contact.getNumbers()) {
                    if (!number.isFavorite()) {
                        zangiNumbers.add(number);
                    }
                }
                break;
        }
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return zangiNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NumbersViewHolder viewHolder;
        // A row is inflated only when there is no recycled view to reuse; its child views are
        // cached in a holder stored as the tag, so recycled rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.numbers_bottom_sheet_item, parent, false);
            viewHolder = new NumbersViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.sheet_item_text);
            viewHolder.icon = (TextView) convertView.findViewById(R.id.sheet_item_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (NumbersViewHolder) convertView.getTag();
        }

        // Visibility is set in both branches because a recycled row may still show the icon state
        // of the number it held before.
        if (zangiNumbers.get(position).isZangi()) {
            viewHolder.icon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.icon.setVisibility(View.GONE);
        }
        String number = AppUtils.formatPhoneNumber(zangiNumbers.get(position).getNumber());
        viewHolder.text.setText(number);
        return convertView;
    }

    /**
     * Contact Numbers filter mode
     */
    public enum ContactsFilterMode {
        ALL,
        ZANGI_CONTACTS,
        NO_FAVORITES
    }

    /**
     * Returns filtered or original zangi number list
     *
     * @return List<ZangiNumber>
     */
    public List<ZangiNumber> getZangiNumbers() {
        // This is the same list the rows are built from, so a position picked in the sheet selects
        // the matching number here.
        return zangiNumbers;
    }

    /**
     * Holds the views of one number row
     */
    class NumbersViewHolder {
        TextView text;
        TextView icon;
    }
}
