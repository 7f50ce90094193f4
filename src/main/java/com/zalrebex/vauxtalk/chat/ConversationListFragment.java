package com.zalrebex.vauxtalk.chat;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zalrebex.vauxtalk.adapter.ConversationAdapter;

/**
 * The message list of one conversation. ConversationFragment adds it into its message pane and
 * gives it the ConversationAdapter; the adapter reads the list view and the scrolling state.
 */
public class ConversationListFragment extends ListFragment implements AbsListView.OnScrollListener {

    private ConversationAdapter conversationAdapter;
    private long scrollTarget = -1;
    private boolean scrolling = false;

    public void setConversationAdapter(ConversationAdapter adapter) {
        conversationAdapter = adapter;
        if (getView() != null) {
            setListAdapter(adapter);
        }
    }

    /**
     * The id of the message to show once the list is filled (a message search hit); -1 shows the
     * newest message.
     */
    public void setScrollTarget(long messageId) {
        scrollTarget = messageId;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = getListView();
        listView.setDivider(null);
        listView.setStackFromBottom(true);
        listView.setOnScrollListener(this);
        if (conversationAdapter != null) {
            setListAdapter(conversationAdapter);
        }
    }

    /**
     * Shows the message with the given id, or the newest message when the id is negative or not
     * in the list.
     */
    public void scrollToMessage(long messageId) {
        if (getView() == null || conversationAdapter == null) {
            return;
        }
        long target = messageId >= 0 ? messageId : scrollTarget;
        int position = target >= 0 ? conversationAdapter.getPositionById(target) : conversationAdapter.getCount();
        if (position >= conversationAdapter.getCount()) {
            position = conversationAdapter.getCount() - 1;
        }
        scrollTarget = -1;
        if (position >= 0) {
            getListView().setSelection(position);
        }
    }

    public boolean isScrolling() {
        return scrolling;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        scrolling = scrollState != SCROLL_STATE_IDLE;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
