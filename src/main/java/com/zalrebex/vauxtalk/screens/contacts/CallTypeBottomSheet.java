/*
 * Bottom sheet dialog that shows a contact name above a list of call types. The caller supplies
 * the adapter, the click listener and the name through the setters before the sheet is shown,
 * since onCreateView reads all three when it builds the view. Tapping a row closes the sheet and
 * then reports the tapped position to the listener.
 */
package com.zalrebex.vauxtalk.screens.contacts;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.listeners.PositionListener;

public class CallTypeBottomSheet extends BottomSheetDialogFragment {

    private BaseAdapter adapter;
    private PositionListener listener;
    private String contactName;

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void setListener(PositionListener listener) {
        this.listener = listener;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_layout, container, false);
        TextView contactName = (TextView) view.findViewById(R.id.contact_name);
        ListView callTypeList = (ListView) view.findViewById(R.id.call_type_list);
        contactName.setText(this.contactName);
        callTypeList.setAdapter(adapter);
        callTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sheet is dismissed before the callback runs; the position passed on is the
                // row index in the adapter the caller supplied.
                dismiss();
                listener.onPositionChanged(position);
            }
        });
        return view;
    }
}
