/*
 * A list fragment for conversation history. Its adapter is built in onCreate and attached in
 * onActivityCreated, once the activity exists. When the view is created, it hands the click and
 * long-click listener fields to the list. A destroyed flag lets other code check whether the
 * fragment has been torn down.
 */
package com.zalrebex.vauxtalk.screens.sms;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.adapter.ConversationHistoryAdapter;

public class ConversationHistoryFragment extends ListFragment {

    private static final String tag = ConversationHistoryFragment.class.getSimpleName();
    private boolean enabled = true;
    /**
     * Set to false in onCreate and to true in onDestroy, so isDestroyed reports whether this
     * instance's lifecycle has ended.
     */
    private boolean destroyed = false;

    private ConversationHistoryAdapter historyAdapter;

    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(historyAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        // The adapter must exist here because onActivityCreated, which runs after onCreate, passes
        // it to setListAdapter.
        historyAdapter = new ConversationHistoryAdapter(this, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recent_list_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that anything checking isDestroyed during teardown already
        // sees true.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener fields are read once, at this point, so changing them afterwards does not
        // reach the list.
        getListView().setOnItemClickListener(itemClickListener);
        getListView().setHeaderDividersEnabled(true);
        getListView().setOnItemLongClickListener(itemLongClickListener);
        // setNestedScrollingEnabled exists on View only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getListView().setNestedScrollingEnabled(true);
        }
    }
}
