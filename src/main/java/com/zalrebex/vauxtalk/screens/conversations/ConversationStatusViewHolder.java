/*
 * Caches the extra views of a conversation row that shows a profile picture, a badge, a
 * last-message status icon and a divider. The name, data-text and last-message views are found by
 * the ConversationViewHolder constructor before these are looked up by id.
 */
package com.zalrebex.vauxtalk.screens.conversations;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;

public class ConversationStatusViewHolder extends ConversationViewHolder {
    public ImageView profilePic, statusIcon;
    public TextView badge;
    public View divider;

    public ConversationStatusViewHolder(View v) {
        super(v);
        profilePic = (ImageView) v.findViewById(R.id.profile_pic);
        badge = (TextView) v.findViewById(R.id.conversation_history_item_badge);
        statusIcon = (ImageView) v.findViewById(R.id.last_message_status);
        divider = v.findViewById(R.id.divider_line);
    }
}
