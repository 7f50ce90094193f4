/*
 * Spinner adapter over a String array that shows a prompt text in slot 0 until the drop-down is
 * first opened, then puts back the array's real first element. setDefaultText saves objects[0]
 * into firstElement before overwriting it. The first getDropDownView call restores it and clears
 * isFirstTime. The caller's array is written in place, and both views inflate a new row on each
 * call instead of reusing convertView.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;

public class CustomSpinnerAdapter extends ArrayAdapter<String> {
    Context context;
    String[] objects;
    boolean isFirstTime;
    String firstElement;

    public CustomSpinnerAdapter(Context context, int textViewResourceId, String[] objects, String defaultText) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.objects = objects;
        this.isFirstTime = true;
        setDefaultText(defaultText);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View customView = inflater.inflate(R.layout.tremps_spinner_row, parent, false);
        TextView customText = (TextView) customView.findViewById(R.id.tremps_spinner_text);
        customText.setText(objects[position]);
        return customView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Runs once: for ["Apple", "Pear"] with prompt "Choose", the closed spinner shows "Choose"
        // until the list is first opened, after which slot 0 reads "Apple".
        if (isFirstTime) {
            objects[0] = firstElement;
            isFirstTime = false;
        }
        return getCustomView(position, convertView, parent);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        notifyDataSetChanged();
        return getCustomView(position, convertView, parent);
    }

    /**
     * Calling this again saves whatever slot 0 holds at that moment, which may be an earlier
     * prompt, as the element to restore.
     */
    public void setDefaultText(String defaultText) {
        firstElement = objects[0];
        objects[0] = defaultText;
    }
}
