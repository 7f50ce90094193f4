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

/**
 * Persistence layer for contacts, numbers, messages, files, conversations, profiles and recents.
 * Many lookups mirror those on ContactService and MessageService.
 */
public interface StorageService extends ServiceState {

    public void insertNumber(ZangiNumber number);

    public ZangiContact getContactById(Long id);

    public ZangiContact getContactByNumber(String number);

    public ZangiContact getContactByUserId(Long userId);

    public ZangiNumber getNumber(String number);

    public List<ZangiContact> getAllContacts();

    public List<ZangiContact> getRegisteredContacts();

    public List<ZangiNumber> getNumbersByType(ContactFilter range);

    /**
     * A TreeSet keeps its entries ordered and drops any that compare equal. idStartFrom sets where
     * the listing starts.
     */
    public TreeSet<ZangiContact> getContactsSorted(int idStartFrom);

    /**
     * Ordered the same way as getContactsSorted, so favorites that compare equal collapse into one
     * entry.
     */
    public TreeSet<ZangiFavoriteNumber> getFavoriteNumbersSorted(ContactFilter range);

    public void updateProfile(Profile profile, String accountId);

    public void setContactFavorite(ZangiContact contact, boolean favorite);

    public void updateNumber(ZangiNumber number);

    public void insertContact(ZangiContact contact);

    public void updateContactFlag(ZangiContact contact, boolean flag);

    public void updateStatus(String jid, String status);

    boolean updateMessageStatus(ZangiMessage message);

    /**
     * offset and limit page through a single conversation's messages.
     */
    List<ZangiMessage> getMessages(String jid, int offset, int limit);

    List<ZangiMessage> getMessagesBefore(String jid, int timestamp, int offset, long orderField);

    /**
     * idList is varargs, so callers may pass no ids, one id or several.
     */
    List<ZangiMessageFile> getMessageFiles(String fileId, String extra, int... idList);

    List<ZangiMessageFile> getMessageFilesByJid(String jid, boolean flag);

    void deleteMessagesFor(String jid);

    int getUnreadCount();

    List<ZangiMessage> getFailedMessages(String jid);

    void deleteMessage(ZangiMessage message);

    List<ZangiMessage> getUnreadMessages(String jid);

    List<ZangiMessage> getMessagesByContact(String contactId);

    SmsConversation getConversation(String jid);

    /**
     * updateMessages selects whether the conversation's messages are updated along with it.
     */
    boolean updateConversationFlag(String id, boolean updateMessages);

    List<RecentCall> getRecents();

    void deleteRecent(String id);

    RecentCall getRecentByJid(String value1);

    void deleteAllMessages();

    List<ZangiMessage> getOutgoingMessages(String jid);

    void optimize();

    void clearMessageCache();

    void deleteRecentFor(String param);

    void deleteContact(Long id);

    void deleteMessageFile(String id);

    void insertRecent(RecentCall recentCall);

    void insertMessage(ZangiMessage msg);

    /**
     * Renames a message from its temporary id to its final id.
     */
    void updateMessageId(String tempId, String originalId);

    void deleteConversationMessages(String jid);

    List<SmsConversation> getConversations();

    /**
     * shouldClear selects whether existing contacts are cleared before the insert.
     */
    void insertContacts(Collection<ZangiContact> contacts, boolean shouldClear);

    void updateFileStatus(String status, String fileId);

    void updateProfile3(Profile p, String fileName);

    String getFileIdentifier(String fileId, String extra);

    List<ZangiMessage> getAllMessages();

    ZangiMessage getMessageById(String id);

    List<Profile> getAllProfiles();

    List<RecentCall> getAllRecents();

    SmsConversation getConversationByJid(String fromMessage);

    boolean insertMessageRecord2(SmsSession messageRecord);

    SmsSession getMessageRecord(String fromMessage);

    int getMessageCount(String fromMessage);

    Map<Long, Profile> getProfilesMap(String param);

    Profile getProfile(String jid);

    SmsConversation getLastConversation();

}
