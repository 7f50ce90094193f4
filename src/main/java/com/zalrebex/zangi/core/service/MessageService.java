/*
 * Messaging operations. It covers saving and updating messages, and sending text, location,
 * sticker, voice and file messages. It handles transfers, the current conversation, receipts,
 * typing and user status. Send methods that return a ZangiMessage hand back the created message.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.util.ArrayList;

/**
 * Messaging: sending text, location, sticker, voice and file messages, their transfers, the
 * current chat, receipts, typing and online status.
 */
public interface MessageService extends ServiceState {

    /**
     * Returns an int for the saved message.
     */
    public  int saveMessage(ZangiMessage zangiMessage);

    public ZangiMessage sendTextMessage(String jid, String text, boolean isGroup);

    /**
     * Like sendTextMessage, with the location as payload.
     */
    ZangiMessage sendLocationMessage(String jid, String payload, boolean isGroup, String text);

    /**
     * A location message to the current chat.
     */
    ZangiMessage createMessageForJid(String from, boolean incoming, String jid);

    void clearMessages();

    void sendFile(ZangiMessageFile zangiMessageFile);

    /**
     * Pairs with getCurrentConversation and getCurrentJid below.
     */
    void setCurrentConversation(SmsConversation smsConversation);

    void prepareChat(String jid);

    /**
     * Changes a message's state by id; isIncoming tells which direction it belongs to.
     */
    void setMessageState(String msgId, boolean state, boolean isIncoming);

    /**
     * Takes a list of jids, unlike the no-argument requestUserStatus.
     */
    void requestUsersStatus(ArrayList<String> jids);

    void setNotificationsEnabled(boolean b);

    ZangiMessage sendStickerMessage(String jid, String stickerCode, boolean isGroup);

    void requestUserStatus();

    void updateMessage(ZangiMessage zangiMessage);

    void sendVoiceMessage(ZangiMessageFile zangiMessageFile);

    /**
     * Transfers are addressed by message id here, but retry and download take the
     * ZangiMessageFile.
     */
    void cancelTransfer(String messageId);

    void setChatVisible(boolean visible);

    void sendMessageFile(ZangiMessageFile zangiMessageFile);

    /**
     * true and false mark the start and end of typing.
     */
    void sendTyping(boolean typing);

    void downloadFile(ZangiMessageFile zangiMessageFile);

    void sendUserStatus();

    void retryFileTransfer(ZangiMessageFile zangiMessageFile);

    String getCurrentJid();

    SmsConversation getCurrentConversation();
}
