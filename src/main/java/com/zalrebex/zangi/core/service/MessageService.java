package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.util.ArrayList;

/**
 * Messaging: message creation and persistence, file attachments, conversations, drafts, and typing
 * and visibility state.
 */
public interface MessageService extends ServiceState {

    public  int saveMessage(ZangiMessage zangiMessage);

    public ZangiMessage createMessage(String from, String to, boolean incoming);

    /**
     * Same as createMessage, but with a payload attached at creation.
     */
    ZangiMessage createMessageWithPayload(String from, String to, boolean incoming, String payload);

    /**
     * Unlike createMessage, the peer is given as a jid instead of a to address.
     */
    ZangiMessage createMessageForJid(String from, boolean incoming, String jid);

    void clearMessages();

    void addFile(ZangiMessageFile zangiMessageFile);

    void addConversation(SmsConversation smsConversation);

    void deleteConversation(String jid);

    void setMessageState(String msgId, boolean state, boolean isIncoming);

    void deleteMessages(ArrayList<String> msgIds);

    void setNotificationsEnabled(boolean b);

    ZangiMessage findMessage(String from, String to, boolean b);

    void refreshConversations();

    void updateMessage(ZangiMessage zangiMessage);

    void removeFile(ZangiMessageFile zangiMessageFile);

    void markConversationRead(String messageId);

    void setTyping(boolean isTyping);

    void updateFile(ZangiMessageFile zangiMessageFile);

    void setVisible(boolean visible);

    void cancelFileTransfer(ZangiMessageFile zangiMessageFile);

    void saveChanges();

    void downloadFile(ZangiMessageFile zangiMessageFile);

    String getDraft();

    SmsConversation getCurrentConversation();
}
