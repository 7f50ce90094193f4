/*
 * Finds the name, data-text and last-message views of a conversation row once, when the
 * RecyclerView holder is built, so binding code can reuse the same references each time the row is
 * recycled.
 */
package com.zalrebex.vauxtalk.screens.conversations;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.util.ViewUtils;

public class ConversationViewHolder extends RecyclerView.ViewHolder {
    public TextView displayName, dataText, lastMessage;

    public ConversationViewHolder(View v) {
        super(v);
        displayName = (TextView) v.findViewById(R.id.display_name);
        dataText = (TextView) v.findViewById(R.id.data_text_id);
        lastMessage = (TextView) v.findViewById(R.id.last_message);

        // Only the name and the last message go through ViewUtils.setRtlTextDirection; the data
        // text keeps its default direction.
        ViewUtils.setRtlTextDirection(displayName);
        ViewUtils.setRtlTextDirection(lastMessage);
    }
}
