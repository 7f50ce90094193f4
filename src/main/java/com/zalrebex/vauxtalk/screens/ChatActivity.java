/*
 * Implemented by activities that can return the conversation fragment they host.
 */
package com.zalrebex.vauxtalk.screens;

import com.zalrebex.vauxtalk.screens.sms.ConversationFragment;

public interface ChatActivity {
    ConversationFragment getChatFragment();
}
