/*
 * Shows ContactSelection entries as rows with a name, a formatted number and a checkbox, and
 * writes checkbox changes back into the same list. Each row's holder sits in the row's tag, and
 * each checkbox's tag holds the position it is currently bound to, so the single listener attached
 * at inflation updates the right entry even after the row is recycled.
 */
package com.zalrebex.vauxtalk.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.model.ContactSelection;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;

public class MultiSelectListAdapter extends ArrayAdapter<ContactSelection> {

    static class MultiSelectViewHolder {
        protected TextView nameView;
        protected TextView numberView;
        protected CheckBox checkBox;
    }
    private List<ContactSelection> list;
    private LayoutInflater inflator;

    public MultiSelectListAdapter(Activity context, List<ContactSelection> list) {
        super(context, R.layout.multi_select_list_item, list);
        this.list = list;
        this.inflator = context.getLayoutInflater();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView = view;

        MultiSelectViewHolder viewHolder;
        if (rowView == null) {
            rowView = inflator.inflate(R.layout.multi_select_list_item, null);

            viewHolder = new MultiSelectViewHolder();
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.contact_name);
            viewHolder.numberView = (TextView) rowView.findViewById(R.id.contact_number);
            viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
            // Attached once per inflated row; it reads the position from the checkbox tag when the
            // event fires rather than capturing it, because the row will later show other
            // positions.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int getPosition = (Integer) buttonView.getTag();
                    list.get(getPosition).setSelected(buttonView.isChecked());
                }
            });

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (MultiSelectViewHolder) rowView.getTag();
        }

        // The tag must be set before setChecked, since setChecked can fire the listener, which
        // reads this tag. For example, a row recycled from checked position 2 to unchecked
        // position 7 gets tag 7 first, so the listener writes false to entry 7, which it already
        // holds; in the other order entry 2 would be cleared.
        viewHolder.checkBox.setTag(position);
        ZangiNumber contact = this.list.get(position).getNumber();
        // The number is shown formatted by AppUtils.formatPhoneNumber, while the name is shown as
        // it is stored.
        String numberToDisplay = AppUtils.formatPhoneNumber(contact.getNumber());
        viewHolder.nameView.setText(contact.getName());
        viewHolder.numberView.setText(numberToDisplay);
        viewHolder.checkBox.setChecked(list.get(position).isSelected());
        return rowView;
    }
}
