/*
 * Lists the single calls behind one recents entry, one row per call with a kind label and status
 * icon, a duration when it is above zero, and the formatted time. update replaces the adapter's
 * own list and asks the list to redraw. It then builds every row through getView, measures it, and
 * fixes the ListView's layout height to the rows plus their dividers. getView therefore serves
 * both the ListView's own drawing and that measuring pass.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.util.DateTimeUtils;
import com.zalrebex.zangi.core.model.recent.RecentCall;

import java.util.ArrayList;
import java.util.List;

/**
 * The single calls of one recents row on the recent info screen: kind, duration of answered calls
 * and time of day. The list sits inside the screen's scroll view, so each update sizes it to show
 * every row.
 */
public class RecentInfoAdapter extends BaseAdapter {
    /**
     * Passed to DateTimeUtils.formatTime for each row's time.
     */
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The list this adapter fills; update rewrites its layout height.
     */
    private final ListView listView;
    /**
     * The adapter's own copy of the calls, so later changes to the caller's list show only after
     * the next update.
     */
    private final List<RecentCall> calls = new ArrayList<RecentCall>();

    public RecentInfoAdapter(Context context, ListView listView) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listView = listView;
    }

    public void update(List<RecentCall> recentCalls) {
        // Clearing first makes update a replacement, not an append; an empty input leaves zero
        // rows and a height of zero.
        calls.clear();
        calls.addAll(recentCalls);
        notifyDataSetChanged();
        int height = 0;
        for (int i = 0; i < calls.size(); i++) {
            // A null convertView makes getView inflate a fresh row used only for measuring; it is
            // never attached to the list.
            View row = getView(i, null, listView);
            // UNSPECIFIED in both directions lets each row take its natural height, so the sum
            // does not depend on the list's current height, which is about to be replaced.
            row.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, so n rows add n-1 dividers; for example 3 rows of 48px
        // with a 1px divider give 144 + 2 = 146. Math.max keeps an empty list from getting a
        // negative divider term.
        params.height = height + listView.getDividerHeight() * Math.max(0, calls.size() - 1);
        listView.setLayoutParams(params);
    }

    @Override
    public int getCount() {
        return calls.size();
    }

    @Override
    public Object getItem(int position) {
        return calls.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with a call across updates.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list offers one; otherwise the row is inflated without
        // attaching, so the parent's layout params still apply.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_info_item, parent, false);
        }
        RecentCall call = calls.get(position);
        TextView typeText = (TextView) convertView.findViewById(R.id.recent_info_type);
        int text;
        int icon;
        // Each listed call type maps to its own label and left icon; CALLBACK and CANCELED keep
        // their own text but use the outgoing icon, and any other type falls to the outgoing label
        // and icon.
        switch (call.getType()) {
            case MISSED:
                text = R.string.missed_call_title;
                icon = R.drawable.missed_status;
                break;
            case INCOMING:
                text = R.string.string_call_incoming;
                icon = R.drawable.incoming_status;
                break;
            case ZANGI_OUT:
                text = R.string.call_out;
                icon = R.drawable.zangi_out_status;
                break;
            case CALLBACK:
                text = R.string.call_back;
                icon = R.drawable.outgoing_status;
                break;
            case CANCELED:
                text = R.string.recent_call_canceled;
                icon = R.drawable.outgoing_status;
                break;
            default:
                text = R.string.string_call_outgoing;
                icon = R.drawable.outgoing_status;
                break;
        }
        typeText.setText(text);
        // The zeros clear the top, right and bottom drawables, and the left one is set on every
        // bind, so a recycled row never keeps a stale icon.
        typeText.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        ((TextView) convertView.findViewById(R.id.recent_info_duration)).setText(call.getDuration() > 0 ? DateTimeUtils.formatDuration(call.getDuration()) : "");
        ((TextView) convertView.findViewById(R.id.recent_info_time)).setText(DateTimeUtils.formatTime(call.getTime(), context));
        return convertView;
    }
}
