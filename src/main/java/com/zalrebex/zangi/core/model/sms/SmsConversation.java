/*
 * Models one entry in the chat list: the peer's number, display number, name and jid, linked
 * contacts, state flags and the last message. setNumber and setContactWithNumber both strip a
 * leading plus, derive the display fields and the jid from the bare number, and mark the entry
 * resolved. getNumber and getSession fill in missing values from the jid on first use. Entries
 * sort newest first by date through compareTo.
 */
package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.core.enums.ContactListRow;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.util.TypedItem;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("serial")
public class SmsConversation implements TypedItem, Serializable, Comparable {
    private String name;
    private String displayNumber;
    private String number;
    private String jid;
    /**
     * Defaults to the moment the object is created, so an entry never given a date still sorts by
     * its creation time.
     */
    private Date date = new Date();
    private SmsSession session;
    private boolean deleted;
    private ZangiContact contact;
    private Map<String, ZangiContact> contacts = new HashMap<>();
    private Long contactId;
    private boolean dirty = false;
    private ZangiMessage lastMessage;
    private boolean pinned;
    private int status;
    private boolean resolved;
    private int unreadCount;
    private boolean systemAccount;
    private boolean group;
    private boolean newChat;

    /**
     * Compares b1's date against this one, so a later date sorts first: if this date is earlier
     * than b1's, the result is positive and this entry goes after b1. A null argument or a null
     * date throws inside the try and yields 0, so the pair counts as equal.
     */
    public int compareDate(SmsConversation b1)
    {
        try {
            return b1.getDate().compareTo(getDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }

    public ZangiContact getContact() {
        return contact;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setContact(ZangiContact contact) {
        this.contact = contact;
    }

    /**
     * Requires a non-null contact and num. A num of +37455 becomes 37455, which gives the display
     * number +37455 and a jid of 37455 plus the fixed domain suffix; the name and contactId come
     * from the contact.
     */
    public void setContactWithNumber(ZangiContact contact, String num) {
        if (num.startsWith("+")) {
            num = num.replace("+", "");
        }
        this.number = num;
        this.contact = contact;
        this.contactId = contact.getExtId();
        this.name = contact.getName();
        this.displayNumber = "+" + num;
        this.jid = num + "@msg.chat.example";
        resolved = true;
    }

    public void setLastMessage(ZangiMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public void setNumber(String number) {

        if (number.startsWith("+")) {
            number = number.replace("+", "");
        }

        this.number = number;
        // Text that does not parse as a long keeps its raw form as both name and display number. A
        // numeric value gets a plus prefix, so 37455 shows as +37455.
        long tmp_number = StringUtils.parseLongOrDefault(number, -1L);
        if (tmp_number == -1L) {
            this.name = number;
            this.displayNumber = number;
        } else {
            this.name = "+" + number;
            this.displayNumber = "+" + number;
        }
        this.jid = number + "@msg.chat.example";
        resolved = true;

    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setContacts(Map<String, ZangiContact> contacts) {
        this.contacts = contacts;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public int getStatus() {
        return this.status;
    }

    public void addContact(ZangiContact contact) {
        // Keyed like a jid, from the contact's display number plus the fixed domain suffix, so a
        // later contact with the same display number replaces the earlier one.
        contacts.put(contact.getDisplayNumber() + "@msg.chat.example", contact);
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setDeleted(boolean deleted) {
        // Marking the entry deleted unlinks the contact by setting contactId to -1; clearing the
        // flag does not restore the old id.
        if (deleted)
            contactId = -1L;
        this.deleted = deleted;
    }

    public String getJid() {

        return jid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public String getName() {
        if (name != null && name.length() == 0) {
        }

        return name;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public boolean isDirty() {
        return dirty;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public Date getDate() {
        return date;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public Long getContactId() {
        return contactId;
    }

    public boolean isPinned() {
        return pinned;
    }

    public SmsSession getSession() {
        if (session == null) {
            // Looked up by jid on the first call and then cached. A null result is not kept, so
            // the lookup runs again on each call until a session is found. The jid must be set
            // before this runs.
            session = ServiceEngine.getInstance().getChatService().getMessageRecord(getJid());
        }

        return session;
    }

    public String getNumber() {
        if (number == null || number.length() == 0) {
            // With no stored number, derives one from the jid with its domain stripped and keeps
            // it for later calls.
            number = PhoneNumberUtils.stripJidDomain(jid);
        }

        return number;
    }

    public boolean isResolved() {
        return resolved;
    }


    public ZangiMessage getLastMessage() {
        return lastMessage;
    }

    @Override
    @JsonIgnore
    public ContactListRow getType() {
        return ContactListRow.CHAT_CONTACTS;
    }

    @Override
    public int compareTo(Object paramAnother) {
        // The cast is unchecked, so an argument that is not an SmsConversation throws
        // ClassCastException here, outside compareDate's try.
        return compareDate((SmsConversation) paramAnother);
    }


    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * The app's own support chat rather than a user's.
     */
    public void setSystemAccount(boolean systemAccount) {
        this.systemAccount = systemAccount;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    /**
     * A chat screen opened without a peer yet ("new chat"), where the user picks a contact.
     */
    public boolean isNewChat() {
        return newChat;
    }

    public void setNewChat(boolean newChat) {
        this.newChat = newChat;
    }
}
