/*
 * Spinner adapter over a String array whose first slot shows a hint until the dropdown is first
 * opened. The constructor puts the hint into objects[0] and saves the real first element. The
 * first getDropDownView call puts that element back, after which the array holds the original
 * values. Every row is inflated fresh on each call, and an empty string hides its label.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;

public class ContactsSpinerAdapter extends ArrayAdapter<String> {
    Context context;
    /**
     * getCustomView reads labels straight from this array, so the swaps made in setDefaultText and
     * getDropDownView change what is shown.
     */
    String[] objects;
    String firstElement;
    boolean isFirstTime;

    public ContactsSpinerAdapter(Context context, int resource, String[] objects,String hint) {
        super(context, resource, objects);
        this.context = context;
        this.objects = objects;
        this.isFirstTime = true;
        setDefaultText(hint);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.tremps_spinner_row, parent, false);
        TextView label = (TextView) row.findViewById(R.id.tremps_spinner_text);

        // The row is freshly inflated each time, so hiding the label for an empty string never has
        // to be undone.
        if (objects[position].length() > 0) {
            label.setText(objects[position]);
        } else {
            label.setVisibility(View.GONE);
        }
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        // Only the first dropdown request restores the saved first element; after that the hint no
        // longer appears in the list.
        if (isFirstTime) {
            objects[0] = firstElement;
            isFirstTime = false;
        }
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        notifyDataSetChanged();
        return getCustomView(pos, cnvtView, prnt);
    }
    
    /**
     * Requires at least one element. Calling it again after the constructor would save the earlier
     * hint, not the real first element, as firstElement.
     */
    public void setDefaultText(String hint) {
    	firstElement = objects[0];
    	objects[0] = hint;
    }
}
