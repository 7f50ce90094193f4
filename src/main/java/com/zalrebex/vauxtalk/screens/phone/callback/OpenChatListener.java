/*
 * Callback contract with one method that passes a boolean open-chat flag to implementers.
 */
package com.zalrebex.vauxtalk.screens.phone.callback;

public interface OpenChatListener {

    void setOpenChat(boolean openChat);
}
