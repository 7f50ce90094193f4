/*
 * Storage layer for the app's data. It covers contacts and their numbers, messages and message
 * files, conversations and message sessions, recent calls, profiles and key-value settings.
 * Contact lookups here mirror ContactService by id and number, and add lookups by external id.
 * Message reads are paged by limit and offset or before a timestamp. Receipts are recorded by
 * message id.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.SmsSession;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public interface StorageService extends ServiceState {

    /**
     * insertNumber, updateNumber and getNumber work on single ZangiNumber rows. updateNumbers
     * rewrites those of one contact.
     */
    public void insertNumber(ZangiNumber number);

    public ZangiContact getContactById(Long id);

    public ZangiContact getContactByNumber(String number);

    /**
     * Looks up by external id, a separate key from the internal id above.
     */
    public ZangiContact getContactByExtId(Long extId);

    public ZangiNumber getNumber(String number);

    public List<ZangiContact> getContacts();

    public List<ZangiContact> getZangiContacts();

    /**
     * Reads numbers for a ContactFilter range, the same type ContactService uses.
     */
    public List<ZangiNumber> getNumbers(ContactFilter range);

    /**
     * A TreeSet keeps its entries ordered and drops any that compare equal. zangiStatus selects
     * app users or the others.
     */
    public TreeSet<ZangiContact> getContactSet(int zangiStatus);

    /**
     * Ordered the same way as getContactSet, so favorites that compare equal collapse into one
     * entry.
     */
    public TreeSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactFilter range);

    public void updateProfile(Profile profile, String accountId);

    /**
     * readBefore is passed with the contact to the number update.
     */
    public void updateNumbers(ZangiContact contact, boolean readBefore);

    public void updateNumber(ZangiNumber number);

    /**
     * Deletes by contact object; an overload below deletes by Long id.
     */
    public void deleteContact(ZangiContact contact);

    /**
     * ignoreFields is passed with the contact to the update.
     */
    public void updateContact(ZangiContact contact, boolean ignoreFields);

    /**
     * Combines the seen and delivered marks that markSeen and markDelivered set separately.
     */
    public void markSeenDelivered(String jid, String msgId);

    boolean saveLocationImage(ZangiMessage message);

    /**
     * Pages messages for one jid by limit and offset.
     */
    List<ZangiMessage> getMessages(String jid, int limit, int offset);

    void updateMessage(ZangiMessage message);

    List<ZangiMessage> getPendingMessages();

    /**
     * Paired with getSetting and putString as the key-value part of storage.
     */
    boolean getBoolean(String key, boolean defaultValue);

    /**
     * Reads earlier messages for a jid, given a timestamp, offset and order field.
     */
    List<ZangiMessage> getMessagesBefore(String jid, int timestamp, int offset, long orderField);

    /**
     * idList is varargs, so callers may pass none.
     */
    List<ZangiMessageFile> getMessageFiles(String fileId, String extra, int... idList);

    List<ZangiMessageFile> getMessageFilesByJid(String jid, boolean flag);

    /**
     * Marks every message of the jid as read; getUnreadCount reflects such marks.
     */
    void markAllRead(String jid);

    int getUnreadCount();

    List<ZangiMessage> getUnseenIncoming(String jid);

    List<ZangiMessage> getUndeliveredMessages(String jid);

    SmsConversation getConversation(String jid);

    List<RecentCall> getRecentCalls();

    /**
     * Removes a chat by jid.
     */
    void deleteChat(String jid);

    RecentCall getRecentByJid(String value1);

    void deleteAllContacts();

    List<ZangiMessage> getOutgoingMessages(String jid);

    void clearRecentCalls();

    void clearMessageCache();

    void removeRecentCall(String number);

    void deleteContact(Long id);

    void deleteMessage(String msgId);

    void addRecentCall(RecentCall recentCall);

    void insertMessage(ZangiMessage msg);

    /**
     * The peer has seen the message.
     */
    void markSeen(String from, String msgId);

    /**
     * Takes only the message id, unlike markSeen, which also takes the sender.
     */
    void markDelivered(String msgId);

    List<SmsConversation> getConversations();

    List<ZangiMessage> searchMessages(String text);

    /**
     * shouldClear decides whether existing contacts are dropped before the insert.
     */
    void insertContacts(Collection<ZangiContact> contacts, boolean shouldClear);

    void putString(String key, String value);

    void saveProfile(Profile p, String number);

    /**
     * Returns a String, with defaultValue passed alongside the key.
     */
    String getSetting(String key, String defaultValue);

    ZangiMessage getMessageById(String id);

    List<Profile> getAllProfiles();

    List<RecentCall> getMissedCalls();

    SmsConversation getConversationByJid(String fromMessage);

    /**
     * Returns a boolean for the insert; getMessageRecord reads the same record type back.
     */
    boolean insertMessageRecord(SmsSession messageRecord);

    SmsSession getMessageRecord(String fromMessage);

    int getMessageCount(String fromMessage);

    /**
     * Results are keyed by a Long.
     */
    Map<Long, Profile> searchProfiles(String name);

    Profile getProfile(String jid);

    SmsConversation getLastConversation();

}
