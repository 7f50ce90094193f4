/*
 * Contact lookup and sync. It finds single contacts by id, number, user id, xmpp id or hash, and
 * lists all, registered or non-registered contacts. It also covers numbers, favorites and search.
 * The refresh, sync and check methods update what these lookups return.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;
import java.util.SortedSet;

public interface ContactService extends ServiceState {

    /**
     * Takes a boxed Long.
     */
    public ZangiContact getContactById(Long id);

    public ZangiContact getContactByNumber(String number);

    public ZangiContact getContactByUserId(Long userId);

    public ZangiContact getPhoneContactInfo(String phoneNumber);

    public ZangiContact getContactByXmpp(String xmpp);

    public ZangiContact getContactByHash(String hash);

    public List<ZangiContact> getAllContacts();

    public List<ZangiContact> getNonZangiContacts();

    public List<ZangiContact> getRegisteredContacts();

    /**
     * The range picks the contact group, and the filter text narrows the numbers within it.
     */
    public List<ZangiNumber> getNumbers(ContactFilter range, String filter);

    /**
     * Returns a SortedSet, so entries come ordered, and any that compare equal appear once.
     */
    public SortedSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactFilter range);

    /**
     * One entry per contact that has at least one favorite number.
     */
    public List<ZangiContact> getFavoriteContacts();

    public List<ZangiContact> searchContacts(String searchString, int idStartFrom, boolean isPair);

    public void refreshContacts();

    public void checkContactsWithoutChanges();

    public void syncContacts();

    /**
     * isSync separates updates made during a sync from other updates.
     */
    public void updateContact(ZangiContact contact, boolean isSync);

    public void removeFavoriteNumber(ZangiFavoriteNumber favoriteNumber);

    public void putContact(String uuid, ZangiContact contact);

    /**
     * Takes raw phone strings to check against app users.
     */
    public void checkZangiNumbers(List<String> phones);

    /**
     * Returns a boxed Integer count.
     */
    public Integer getZangiContactsCount();
}
