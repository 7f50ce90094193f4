/*
 * Keeps the phone address book and the server's contact list in step, and answers contact queries
 * by merging phone contacts with the registered contacts stored through the presence service. A
 * ContentObserver on the contacts URI marks a change and calls checkContacts. When the app is in
 * the foreground and logged in, that starts a low-priority thread running syncContacts2, which
 * imports everything on the first run and later pushes local adds, updates and deletes to the HTTP
 * service. syncContacts instead pulls a server-side diff since the stored last sync time. The
 * persisted syncing and sync-done flags gate these threads, and started (set by isAvailable,
 * cleared by isEnabled) also aborts a running diff. A number-keyed map caches contacts until the
 * next invalidation.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.service.ContactService;
import com.zalrebex.zangi.core.service.ProfileService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ContactHelper;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class ContactsManager extends CoreServiceBase implements ContactService {

    private static final String LOG_TAG = ContactsManager.class.getCanonicalName();

    private boolean syncing = false;
    /**
     * True between isAvailable and isEnabled; diffContacts reads it to stop partway through when
     * the manager is stopped.
     */
    private boolean started = false;
    /**
     * Set by the observer on any address-book change and cleared when checkContacts launches a
     * sync thread; refreshContacts uses it to decide whether a second check is needed.
     */
    private boolean changed = false;
    /**
     * The observer sets this to false so the next foreground checkContacts invalidates the caches
     * once and then sets it back to true.
     */
    private boolean firstCheck = true;

    /**
     * Static, so registration state is shared by every instance, while the observer object itself
     * belongs to this instance.
     */
    private static boolean registered;

    /**
     * Cache from phone number string to contact, filled only through putContact and emptied by
     * clearContactMap; all access goes through contactMapLock.
     */
    private Map<String, ZangiContact> contactMap = new HashMap<String, ZangiContact>();

    private final Object contactMapLock = new Object();
    /**
     * Serializes searchContacts so concurrent searches do not interleave their phone and profile
     * lookups.
     */
    private final Object searchLock = new Object();

    /**
     * Registered on the phone contacts URI by registerContentObserver2 and removed by
     * unregisterContentObserver2.
     */
    ContactObserver observer = new ContactObserver();

    public ContactsManager() {
        context = ZangiApplication.getContext();
    }

    /**
     * For every pair with equal ext ids, overwrites the server contact's modified date with the
     * phone contact's date. This way the dates stored afterwards are phone dates, which is what
     * compareContacts later compares against the live phone dates. The nested loop costs phone
     * count times server count comparisons.
     */
    private void copyModifiedDates(List<ZangiContact> phoneContacts, List<ZangiContact> serverContact) {
        for (ZangiContact contact : phoneContacts) {
            for (ZangiContact c2 : serverContact) {
                if (contact.getExtId().equals(c2.getExtId())) {
                    c2.setModifiedDate(contact.getModifiedDate());
                }
            }
        }
    }

    /**
     * Empties the number cache and the profile cache before telling listeners to refresh, so a
     * listener that reloads right away sees fresh data rather than cached entries.
     */
    private void invalidateContactsCache2(boolean _isImageCache) {
        Logger.info(LOG_TAG, "invalidateContactsCache() + _isImageCache = " + _isImageCache);
        clearContactMap();
        context.sendBroadcast(new Intent("com.zalrebex.vauxtalk.updateContactListUI"));
        if (_isImageCache) {
            // Only callers passing true (import, compare with changes, foreground re-check) ask
            // for the image cache refresh; diffContacts passes false.
            context.sendBroadcast(new Intent("com.zalrebex.vauxtalk.updateImageCache"));
        }
    }

    /**
     * Sends modified contacts to the server and returns one of three results. On success it
     * returns the server's list. On a failure whose message contains "invalid" or "contact" in any
     * case it returns an empty list. Otherwise, including an IOException, it returns null.
     * compareContacts treats the empty list as "apply locally anyway" and null as "leave local
     * data untouched".
     */
    private List<ZangiContact> uploadContacts(List<ZangiContact> updatedPhoneContacts) {
        ServiceResult<List<ZangiContact>> serviceResult = null;

        try {
            serviceResult = ZangiHttpService.getInstance().updateContacts(updatedPhoneContacts);
        } catch (IOException e) {
            Logger.error(LOG_TAG, e.getMessage());
        }

        if (serviceResult != null) {
            if (serviceResult.getStatus() == ServiceResultEnum.SUCCESS
                    && serviceResult.getBody() != null) {

                Logger.debug(LOG_TAG, "Contacts from server!!!!!" + serviceResult.getBody().size());
                return serviceResult.getBody();

            } else if (serviceResult.getStatus() == ServiceResultEnum.FAILED
                    && serviceResult.getMessage() != null){
                String message = serviceResult.getMessage();
                // Example: a FAILED result with message "Contact not found" lowercases to text
                // containing "contact", so an empty list is returned instead of null.
                if (message.toLowerCase().contains("invalid") || message.toLowerCase().contains("contact")) {
                    return new ArrayList<>();
                }
            }
        }

        return null;
    }

    /**
     * Picks the phone contacts whose ext id is in added, marks them with status 0 and posts them
     * to the server. It returns the server's contacts on success and null on any other status or
     * on an IOException. The nested loop means a phone list with two entries for one ext id sends
     * both.
     */
    private List<ZangiContact> addContacts(List<Long> added, List<ZangiContact> phoneContacts) {

        List<ZangiContact> addedPhoneContacts = new ArrayList<ZangiContact>();

        for (Long contactId : added) {
            for (ZangiContact phoneContact : phoneContacts) {
                if (contactId.equals(phoneContact.getExtId())) {
                    phoneContact.setStatus(0);
                    addedPhoneContacts.add(phoneContact);
                }
            }
        }

        ServiceResult<List<ZangiContact>> serviceResult = null;

        try {
            serviceResult = ZangiHttpService.getInstance().addContacts(addedPhoneContacts);
        } catch (IOException e) {
            Logger.error(LOG_TAG, e.getMessage());
        }

        if (serviceResult != null
                && serviceResult.getStatus() == ServiceResultEnum.SUCCESS
                && serviceResult.getBody() != null) {

            Logger.debug(LOG_TAG, "Contacts from server!!!!!" + serviceResult.getBody().size());
            return serviceResult.getBody();
        }

        if (serviceResult != null) {
            Logger.debug(LOG_TAG, "!!!!!Contacts from server serviceResult.getStatus()=" + serviceResult.getStatus());

        }

        return null;
    }

    /**
     * Maps removed ext ids to server ids through the stored contacts, then asks the server to
     * delete them. It returns 0 on success, -2 on a failure whose message mentions "invalid" or
     * "contact", and -1 otherwise. compareContacts deletes locally on 0 or -2, so a server that
     * already rejects those contacts does not keep them stored forever.
     */
    private int deleteContacts(List<Long> removed, List<ZangiContact> registeredZangiContacts) {

        List<Long> deletedZangiContactIds = new ArrayList<Long>();

        for (Long contactId : removed) {
            for (ZangiContact zangiContact : registeredZangiContacts) {
                if (contactId.equals(zangiContact.getExtId())) {
                    // The server call takes the stored contact's own id, not the ext id used on
                    // the phone; an ext id with no stored match is skipped silently.
                    deletedZangiContactIds.add(zangiContact.getId());
                }
            }
        }

        ServiceResult<Boolean> serviceResult = null;

        try {
            serviceResult = ZangiHttpService.getInstance().deleteContacts(deletedZangiContactIds, false);
        } catch (IOException e) {
            Logger.error(LOG_TAG, e.getMessage());
        }

        if (serviceResult != null) {
            if (serviceResult.getStatus() == ServiceResultEnum.SUCCESS
                    && serviceResult.getBody() != null) {

                return 0;
            } else if (serviceResult.getStatus() == ServiceResultEnum.FAILED
                    && serviceResult.getMessage() != null){
                String message = serviceResult.getMessage();
                if (message.toLowerCase().contains("invalid") || message.toLowerCase().contains("contact")) {
                    return -2;
                }
            }
        }

        if (serviceResult != null) {
            Logger.debug(LOG_TAG, "!!!!!Contacts from server serviceResult.getStatus()=" + serviceResult.getStatus());
        }
        return -1;
    }

    /**
     * Synchronized on this, so two check threads started close together run one after the other
     * instead of comparing the same data at once. The persisted syncing flag is raised for the
     * duration so checkContacts and syncContacts do not start further threads while it runs.
     */
    private synchronized void syncContacts2() {

        boolean importDone = getNetworkEngine().getSystemBoolean(AppConstants.syncDoneKey, false);

        Logger.debug(LOG_TAG, "syncing contacts: syncing = " + syncing + ", sync_done = " + importDone + ", changes = " + changed);

        getNetworkEngine().setSystemBoolean(AppConstants.syncingKey, true, true);

        // Until an import has succeeded, each run retries the full import; afterwards only the
        // incremental comparison runs, and caches are invalidated only if it found some
        // difference.
        if (importDone) {
            if (compareContacts()) {
                invalidateContactsCache2(true);
            }
        } else
            importPhoneContacts();

        getNetworkEngine().setSystemBoolean(AppConstants.syncingKey, false, true);
    }

    /**
     * First full import: every phone contact is sent through ContactHelper.importContacts. The
     * result's profiles are saved, and the stored contacts are replaced wholesale. The sync-done
     * flag and last sync time are written only after that. With no phone contacts, or a null
     * result or contact list, nothing is stored and the sync-done flag stays unset, so the next
     * sync tries again.
     */
    private void importPhoneContacts() {
        List<ZangiContact> phoneContacts = ContactHelper.getPhoneContacts(context, false);

        if (phoneContacts.size() > 0) {
            try {
                Logger.debug(LOG_TAG, "trying to import contacts");

                ZangiContactsSet importedContacts = ContactHelper.importContacts(phoneContacts);

                long startTime = System.currentTimeMillis();
                Logger.debug(LOG_TAG, "Duration import startTime");

                if (importedContacts != null) {
                    List<ZangiContact> contacts = importedContacts.getContacts();

                    if (contacts != null) {
                        // Modified dates are only used for change detection on API 18 and later;
                        // older devices compare contact versions instead, so the dates are not
                        // copied there.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            copyModifiedDates(phoneContacts, contacts);
                        }

                        ServiceEngine.getInstance().getProfileService().saveProfiles(contacts);
                        // Stored contacts are deleted before the insert so the imported list fully
                        // replaces whatever an earlier partial run left behind.
                        getPresenceService().deleteAllContacts();
                        getPresenceService().insertContacts(contacts, true);
                        getNetworkEngine().setSystemBoolean(AppConstants.syncDoneKey, true, true);
                        getNetworkEngine().setSystemLong(AppConstants.lastSyncTimeKey, importedContacts.getSyncTyme(), true);

                        Logger.debug(LOG_TAG, "Duration import = " + (System.currentTimeMillis() - startTime));

                        invalidateContactsCache2(true);
                        Logger.debug(LOG_TAG, "contacts imported succesfully");
                    }
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, "contacts NOT imported: " + e.getMessage());
                // Any exception resets the sync-done flag, forcing the next syncContacts2 to
                // import again rather than diff against an incomplete store.
                getNetworkEngine().setSystemBoolean(AppConstants.syncDoneKey, false, true);
            }
        } else {
            Logger.debug(LOG_TAG, "phone contacts size = 0");
        }
    }

    /**
     * Diffs phone contacts against stored registered contacts by ext id and pushes each kind of
     * change to the server, returning true if any list was non-empty, even when the server call
     * failed. Example: stored ext ids {1,2,3} and phone ext ids {2,3,4} give added [4] and removed
     * [1], while 2 and 3 are checked for modification. Both passes are nested loops, so cost grows
     * with phone count times stored count.
     */
    private boolean compareContacts() {
        Logger.debug(LOG_TAG, "Trying to COMPARE contacts");
        List<ZangiContact> registeredZangiContacts = getPresenceService().getContacts();
        List<ZangiContact> phoneContacts = ContactHelper.getPhoneContacts(context, false);
        List<Long> added = new ArrayList<Long>();
        List<ZangiContact> updated = new ArrayList<ZangiContact>();
        List<Long> removed = new ArrayList<Long>();

        // check for added/updated contacts
        for (ZangiContact lContact : phoneContacts) {
            long contactId = lContact.getExtId();

            ZangiContact contact = null;
            // No break, so if several stored contacts share the ext id the last one wins.
            for (ZangiContact c : registeredZangiContacts) {
                if (c.getExtId().equals(contactId))
                    contact = c;
            }

            if (contact == null) {
                added.add(contactId);
            } else {
                boolean isModified = false;
                boolean isForcedUpdate = false;

                // On API 18 and later a newer phone modified date marks the contact changed; below
                // that a higher contact version does.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if(lContact.getModifiedDate() > contact.getModifiedDate()) {
                        isModified = true;
                    }
                } else {
                    if (lContact.getVersion() > contact.getVersion()) {
                        isModified = true;
                    }
                }

                // Status 1 marks a pending upload. The phone copy also takes the stored id so the
                // server can match it.
                if (isModified) {
                    lContact.setStatus(1);
                    contact.setStatus(1);
                    lContact.setId(contact.getId());
                }

                // A stored status of 1 forces an upload even without a fresh modification, so a
                // contact that was marked earlier but never confirmed is sent again on every
                // comparison until its stored status is reset.
                if (contact.getStatus() == 1) {
                    isForcedUpdate = true;
                }

                if (isForcedUpdate) {
                    lContact.setId(contact.getId());
                    lContact.setStatus(contact.getStatus());
                    updated.add(lContact);
                }
            }
        }

        // check for removed contacts
        for (ZangiContact c : registeredZangiContacts) {
            long contactId = c.getExtId();
            boolean found = false;

            for (int i = 0; i < phoneContacts.size(); i++) {
                ZangiContact lContact = phoneContacts.get(i);

                // Keeps scanning after a match; only whether any phone contact has the ext id
                // matters.
                if (lContact.getExtId().equals(contactId)) {
                    found = true;
                }
            }

            if (!found)
                removed.add(contactId);
        }

        // hasChange is set for every non-empty list regardless of the server result, so the caller
        // invalidates caches whenever something was attempted.
        boolean hasChange = false;

        if (added.size() > 0) {
            Logger.debug(LOG_TAG, "added contacts count = " + added.size());
            List<ZangiContact> contactsAddedOnTheServer = addContacts(added, phoneContacts);

            if (contactsAddedOnTheServer != null) {
                ServiceEngine.getInstance().getProfileService().saveProfiles(contactsAddedOnTheServer);
                // Cleared before the store is updated so lookups after this point rebuild from the
                // newly saved profiles.
                clearContactMap();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    copyModifiedDates(phoneContacts, contactsAddedOnTheServer);
                }
                getPresenceService().insertContacts(contactsAddedOnTheServer, true);
            }

            hasChange = true;
        } else
            Logger.debug(LOG_TAG, "NO ADDED CONTACTS");

        if (updated.size() > 0) {
            Logger.debug(LOG_TAG, "updated contacts count = " + updated.size());
            List<ZangiContact> contactsUpdatedOnTheServer = uploadContacts(updated);

            if (contactsUpdatedOnTheServer != null) {
                ServiceEngine.getInstance().getProfileService().saveProfiles(contactsUpdatedOnTheServer);
                clearContactMap();

                // An empty list means uploadContacts saw an "invalid"/"contact" failure. The local
                // copies are then written as they are, still carrying the status copied from the
                // stored contact. A non-empty list is the server's version, stored with status 0
                // to end the pending state.
                if (contactsUpdatedOnTheServer.size() == 0) {
                    for (ZangiContact bout : updated) {
                        getPresenceService().updateContact(bout, false);
                    }
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        copyModifiedDates(phoneContacts, contactsUpdatedOnTheServer);
                    }
                    for(ZangiContact cont : contactsUpdatedOnTheServer) {
                        cont.setStatus(0);
                        getPresenceService().updateContact(cont, true);
                    }
                }
            }

            hasChange = true;
        } else
            Logger.debug(LOG_TAG, "NO UPDATED CONTACTS");

        if (removed.size() > 0) {
            Logger.debug(LOG_TAG, "deleted contacts count = " + removed.size());
            int status = deleteContacts(removed, registeredZangiContacts);
            boolean needDel = false;
            // -1 (transport or other failure) keeps the stored contacts, so they are found missing
            // again and retried on the next comparison.
            if(status == 0 || status == -2) {
                needDel = true;
            }
            if(needDel) {
                for(Long el : removed) {
                    getPresenceService().deleteContact(el);
                }
            }
            hasChange = true;
        } else
            Logger.debug(LOG_TAG, "NO DELETED CONTACTS");

        return hasChange;
    }

    /**
     * Registers at most once, guarded by the static flag; notifications for descendant URIs are
     * not requested.
     */
    private void registerContentObserver2() {
        if (!registered) {
            Logger.debug(LOG_TAG, "!!!!!REGISTER CONTENT OBSERVER");
            ZangiApplication.getContext().getContentResolver()
                    .registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, observer);
            registered = true;
        }
    }

    @Override
    public ZangiContact getContactById(Long extId) {
        return getPresenceService().getContactByExtId(extId);
    }

    /**
     * Only returns what putContact cached since the last clearContactMap; a miss returns null
     * without consulting the phone or the store.
     */
    @Override
    public ZangiContact getContactByNumber(String number) {
        synchronized (contactMapLock) {
            if(contactMap.containsKey(number)) {
                return contactMap.get(number);
            }
        }
        return null;
    }

    @Override
    public List<ZangiNumber> getNumbers(ContactFilter filter, String searchFilter) {
        List<ZangiNumber> phoneNumbers = ContactHelper.getPhoneNumbers(context, searchFilter);
        List<ZangiNumber> contacts;

        switch (filter) {
            case ALL:
                List<ZangiNumber> zangiNumbers = getPresenceService().getNumbers(ContactFilter.ALL);

                if (zangiNumbers.size() > 0) {
                    for (ZangiNumber phone : phoneNumbers) {
                        for (ZangiNumber number : zangiNumbers) {
                            if (number.getNumber().equals(phone.getNumber())) {
                                phone.setZangi(number.isZangi());
                                phone.setId(number.getId());
                                phone.setFavorite(number.isFavorite());
                            }
                        }
                    }
                }
                contacts = phoneNumbers;
                break;
            case ZANGI:
                List<ZangiNumber> zangiNumbersList = getPresenceService().getNumbers(ContactFilter.ZANGI);
                contacts = new ArrayList<ZangiNumber>();
                if (zangiNumbersList.size() > 0) {
                    for (ZangiNumber phone : phoneNumbers) {
                        for (ZangiNumber zNumber : zangiNumbersList) {
                            if (zNumber.getNumber().equals(phone.getNumber())) {
                                phone.setZangi(true);
                                phone.setId(zNumber.getId());
                                phone.setFavorite(zNumber.isFavorite());
                                // A phone number can match several stored entries; contains (which
                                // uses equals) prevents adding it twice.
                                if (!contacts.contains(phone)) {
                                    contacts.add(phone);
                                }
                            }
                        }
                    }
                }
                break;
            case NON_ZANGI:
                // The registered (ZANGI) list is what gets subtracted here, leaving numbers
                // without a registered match.
                List<ZangiNumber> regContacts = getPresenceService().getNumbers(ContactFilter.ZANGI);
                Iterator<ZangiNumber> iterator = phoneNumbers.iterator();

                while (iterator.hasNext()) {
                    ZangiNumber n = iterator.next();

                    for (ZangiNumber z : regContacts) {
                        if (n.getNumber().equals(z.getNumber())) {
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException; break stops after the first match
                            // since the number is already gone.
                            iterator.remove();
                            break;
                        }
                    }
                }

                contacts = phoneNumbers;
                break;
            default:
                contacts = phoneNumbers;
                break;
        }

        return contacts;
    }

    @Override
    public List<ZangiContact> searchContacts(String searchQuery, int sort, boolean isFromShare) {
        synchronized (searchLock) {
            List<ZangiContact> contacts;

            if (searchQuery != null && !searchQuery.isEmpty()) {
                contacts = new ArrayList<ZangiContact>();
                List<ZangiContact> phoneContacts = ContactHelper.searchPhoneContacts(searchQuery, isFromShare);

                // May be null; every use below checks for that.
                Map<Long, Profile> searchResult = getPresenceService().searchProfiles(searchQuery);

                if (phoneContacts.size() > 0) {
                    if(sort == 1) {
                        Set<ZangiContact> registeredContacts = getPresenceService().getContactSet(1);

                        for (ZangiContact registered : registeredContacts) {
                            for (ZangiContact phone : phoneContacts) {
                                if (registered.getExtId().equals(phone.getExtId())) {
                                    if (searchResult != null) {
                                        try {
                                            // Removing the entries already matched through phone
                                            // contacts leaves only profile hits the phone search
                                            // missed, so the append step further down does not add
                                            // them twice. The map may not support removal, which
                                            // is caught and logged.
                                            searchResult.remove(phone.getExtId());
                                        } catch (UnsupportedOperationException e) {
                                            Logger.error(LOG_TAG, e.getMessage());
                                        }
                                    }
                                    // Stored contacts not flagged as registered are skipped in
                                    // this mode even though they matched the phone search.
                                    if (registered.isZangi()) {
                                        phone.setZangi(true);
                                        ContactHelper.applyProfile(phone, ContactHelper.getProfile(phone), registered.getPpUriSuffix());
                                        contacts.add(phone);
                                    }
                                }
                            }
                        }
                    } else {
                        Set<ZangiContact> registeredContacts = getPresenceService().getContactSet(1);

                        for (ZangiContact c : phoneContacts) {
                            for (ZangiContact z : registeredContacts) {
                                if (z.getExtId().equals(c.getExtId())) {
                                    if (searchResult != null) {
                                        try {
                                            searchResult.remove(c.getExtId());
                                        } catch (UnsupportedOperationException e) {
                                            Logger.error(LOG_TAG, e.getMessage());
                                        }
                                    }
                                    if(z.isZangi()) {
                                        c.setZangi(true);
                                        ContactHelper.applyProfile(c, ContactHelper.getProfile(c), z.getPpUriSuffix());
                                    }
                                }
                            }

                            // Added whether or not a registered entry matched, so this mode
                            // returns every phone match.
                            contacts.add(c);
                        }
                    }
                }

                // The leftover hits are matched against the full phone list, and the profile's
                // number is passed as the last applyProfile argument where other paths pass the
                // stored suffix.
                if (searchResult != null && searchResult.size() > 0) {
                    long start = System.currentTimeMillis();
                    Logger.info(LOG_TAG, "COMPAREING SEARCH start");
                    List<ZangiContact> regcontacts = ContactHelper.getPhoneContacts(context, false);

                    for (Map.Entry<Long, Profile> entry : searchResult.entrySet()) {
                        Long contactId = entry.getKey();
                        Profile p = entry.getValue();

                        for(ZangiContact c : regcontacts) {
                            if(contactId.equals(c.getExtId())) {
                                ContactHelper.applyProfile(c, ContactHelper.getProfile(c), p.getNumber());
                                c.setZangi(true);
                                contacts.add(c);
                            }
                        }
                    }
                    Logger.info(LOG_TAG, "COMPAREING SEARCH end dur = " + (System.currentTimeMillis() - start));
                }

                long start = System.currentTimeMillis();
                Logger.info(LOG_TAG, "SORTING start");
                // Uses the contacts' natural ordering, so the combined result comes back in one
                // order whatever source each entry came from.
                Collections.sort(contacts);
                Logger.info(LOG_TAG, "SORTING end dur = " + (System.currentTimeMillis() - start));
            } else {
                // Any sort value other than 1 returns all contacts.
                if (sort == 1) {
                    contacts = getRegisteredContacts();
                } else {
                    contacts = getAllContacts();
                }
            }

            return contacts;
        }
    }

    @Override
    public SortedSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactFilter filter) {
        return getPresenceService().getFavoriteNumbers(filter);
    }

    /**
     * Follows the sorted order of the favorite numbers and resolves each to its stored contact. A
     * contact with two favorite numbers appears once; favorites whose contact is no longer stored
     * are skipped.
     */
    @Override
    public List<ZangiContact> getFavoriteContacts() {
        List<ZangiContact> contacts = new ArrayList<ZangiContact>();
        for (ZangiFavoriteNumber favorite : getFavoriteNumbers(ContactFilter.ALL)) {
            ZangiContact contact = getContactById(Long.valueOf(favorite.getContactExtId()));
            if (contact != null && !contacts.contains(contact)) {
                contacts.add(contact);
            }
        }
        return contacts;
    }

    @Override
    public void refreshContacts() {
        Logger.debug(LOG_TAG, "check contacts for changes");

        boolean importDone = getNetworkEngine().getSystemBoolean(AppConstants.syncDoneKey, false);

        if (!importDone)
            checkContacts();

        if (changed) {
            Logger.debug(LOG_TAG, "!!! changes in background");
            checkContacts();
        }
        else {
            Logger.debug(LOG_TAG, "no changes");
        }
    }

    @Override
    public void updateContact(ZangiContact zangiContact, boolean isFavorite) {
        if (zangiContact == null) {
            return;
        }

        getPresenceService().updateContact(zangiContact, isFavorite);
    }

    /**
     * Clears the favorite flag on every number of the owning contact whose string equals the
     * favorite's number, then persists the numbers. A null argument or a contact missing from the
     * store returns without doing anything.
     */
    @Override
    public void removeFavoriteNumber(ZangiFavoriteNumber zangiFavoriteNumber) {
        if (zangiFavoriteNumber == null) {
            return;
        }

        ZangiContact contact = getContactById(Long.valueOf(zangiFavoriteNumber.getContactExtId()));
        if (contact == null) {
            return;
        }
        for (ZangiNumber num : contact.getNumbers()) {
            if (zangiFavoriteNumber.getNumber().equals(num.getNumber())) {
                num.setFavorite(false);
            }
        }
        getPresenceService().updateNumbers(contact, false);
    }

    @Override
    public void putContact(String phoneNumber, ZangiContact contact) {
        synchronized (contactMapLock) {
            if(!contactMap.containsKey(phoneNumber)) {
                contactMap.put(phoneNumber, contact);
            }
        }
    }

    @Override
    public void checkZangiNumbers(List<String> phones) {
        ServiceResult<List<String>> result = ZangiHttpService.getInstance().checkNumbers(phones, false);
        if(result != null && result.isOk()) {
            List<String> zangi = result.getBody();
            // A null or empty body leaves local numbers unchanged.
            if(zangi == null || (zangi != null && zangi.isEmpty())) {
                return;
            }
            for(String phone : zangi) {
                ZangiNumber num = ServiceEngine.getInstance().getChatService().getNumber(phone);
                if(num == null) {
                    ZangiNumber number = new ZangiNumber();
                    number.setContactExtId(0L);
                    number.setZangi(true);
                    number.setName(phone);
                    number.setNumber(phone);
                    number.setFullNumber(phone);
                    ServiceEngine.getInstance().getChatService().insertNumber(number);
                } else {
                    num.setZangi(true);
                    ServiceEngine.getInstance().getChatService().updateNumber(num);
                }
            }

        }
    }

    @Override
    public ZangiContact getContactByUserId(Long extId) {
        ZangiContact contact = null;

        if (extId != null && extId != 0) {
            contact = ContactHelper.loadContact(context, extId);
            ZangiContact c = getContactById(extId);

            if(contact != null && c != null) {
                ContactHelper.applyProfile(contact, ContactHelper.getProfile(contact), c.getPpUriSuffix());
                for (ZangiNumber contactNumber : contact.getNumbers()) {
                    for(ZangiNumber registeredNumber : c.getNumbers()) {
                        // Matching uses compareTo rather than equals, so the number's own ordering
                        // rule decides which numbers count as the same.
                        if (registeredNumber.compareTo(contactNumber) == 0) {
                            contactNumber.setZangi(registeredNumber.isZangi());
                            contactNumber.setFavorite(registeredNumber.isFavorite());
                        }
                    }
                }
            }
        }
        return contact;
    }

    @Override
    public ZangiContact getPhoneContactInfo(String phoneNumber) {
        long start = System.currentTimeMillis();
        ZangiContact contact = ContactHelper.findContactByNumber(context.getContentResolver(), phoneNumber);
        if(contact != null) {
            ContactHelper.loadNumbers(contact);
        }
        Logger.info(LOG_TAG, "getPhoneContactInfo Duration = " + (System.currentTimeMillis() - start));
        return contact;
    }

    @Override
    public void checkContactsWithoutChanges() {
        Logger.debug(LOG_TAG, "check contacts without changes");
        checkContacts();
    }

    public ZangiContact getContactByExtId(Long extId) {
        return getPresenceService().getContactByExtId(extId);
    }

    @Override
    public ZangiContact getContactByXmpp(String xmpp) {
        String phoneNumber = PhoneNumberUtils.getNumberFromXmpp(xmpp);
        ZangiContact contact = getPhoneContactInfo(phoneNumber);
        if(contact != null) {
            return getContactByUserId(contact.getExtId());
        }
        return null;
    }

    @Override
    public boolean isAvailable() {
        boolean result = true;
        // Repeated calls do nothing until isEnabled() has reset started.
        if (!started) {
            Logger.debug(LOG_TAG, "!!!!!Start");

            started = true;
            getNetworkEngine().setSystemBoolean(AppConstants.syncingKey, false);
            registerContentObserver2();
        }
        return result;
    }

    @Override
    public ZangiContact getContactByHash(String hash) {
        // The hash is passed on unchanged and treated as an address by getContactByXmpp.
        return getContactByXmpp(hash);
    }

    @Override
    public boolean isEnabled() {
        Logger.debug(LOG_TAG, "Stop");

        started = false;
        unregisterContentObserver2();
        return true;
    }

    @Override
    public void syncContacts() {
        Logger.debug(LOG_TAG, "contacts diff only");

        final boolean isSyncing = getNetworkEngine().getSystemBoolean(AppConstants.syncingKey, false);
        boolean isLogin = ServiceEngine.getInstance().getAudioService().isRegistered();
        boolean importDone = getNetworkEngine().getSystemBoolean(AppConstants.syncDoneKey, false);

        if (isLogin && !isSyncing && importDone) {
            Thread checkChangesThread = new Thread("contacts diff only thread") {
                @Override
                public void run() {
                    super.run();
                    getNetworkEngine().setSystemBoolean(AppConstants.syncingKey, true, true);
                    diffContacts();
                    getNetworkEngine().setSystemBoolean(AppConstants.syncingKey, false, true);
                }
            };
            checkChangesThread.setPriority(Thread.MIN_PRIORITY);
            checkChangesThread.start();
        }
    }

    @Override
    public List<ZangiContact> getAllContacts() {
        List<ZangiContact> registeredZangiContacts = getPresenceService().getZangiContacts();
        List<ZangiContact> phoneContactList = ContactHelper.getPhoneContacts(context, true);

        if (registeredZangiContacts.size() > 0) {
            for (ZangiContact c : registeredZangiContacts) {
                for(ZangiContact el : phoneContactList) {
                    if(el.getExtId().equals(c.getExtId())) {
                        ContactHelper.applyProfile(el, ContactHelper.getProfile(el), c.getPpUriSuffix());
                        el.setZangi(true);
                    }
                }
            }
        }

        long start1 = System.currentTimeMillis();
        Logger.info(LOG_TAG, "SORTING start");
        Collections.sort(phoneContactList);
        Logger.info(LOG_TAG, "SORTING end dur = " + (System.currentTimeMillis() - start1));
        return phoneContactList;
    }

    @Override
    public List<ZangiContact> getNonZangiContacts() {
        List<ZangiContact> registeredZangiContacts = getPresenceService().getZangiContacts();
        List<ZangiContact> phoneContactList = ContactHelper.getPhoneContacts(context, false);
        List<ZangiContact> finalContacts = new ArrayList<ZangiContact>();
        ZangiContact contact = null;

        if (registeredZangiContacts.size() > 0) {
            int i = 0;
            Iterator<ZangiContact> iterator = phoneContactList.iterator();

            while (iterator.hasNext()) {
                contact = iterator.next();
                boolean found = false;

                for (i = 0; i < registeredZangiContacts.size(); i++) {
                    ZangiContact zangiContact = registeredZangiContacts.get(i);
                    if (contact.getExtId().equals(zangiContact.getExtId())) {
                        found = true;
                        break;
                    }
                }

                // drop phone contacts that are already registered
                if (found) {
                    iterator.remove();
                }
            }
        } else
            finalContacts.addAll(phoneContactList);

        return phoneContactList;
    }

    @Override
    public List<ZangiContact> getRegisteredContacts() {
        Set<ZangiContact> registeredZangiContacts = getPresenceService().getContactSet(1);
        List<ZangiContact> phoneContactList = ContactHelper.getPhoneContacts(context, true);
        List<ZangiContact> finalContacts = new ArrayList<ZangiContact>();

        if (registeredZangiContacts.size() > 0) {
            for (ZangiContact z : registeredZangiContacts) {
                for(ZangiContact c : phoneContactList) {
                    if(c.getExtId().equals(z.getExtId())) {
                        c.setZangi(true);
                        ContactHelper.applyProfile(c, ContactHelper.getProfile(c), z.getPpUriSuffix());
                        finalContacts.add(c);
                    }
                }
            }
        }
        long start = System.currentTimeMillis();
        Logger.info(LOG_TAG, "SORTING start");
        Collections.sort(finalContacts);
        Logger.info(LOG_TAG, "SORTING end dur = " + (System.currentTimeMillis() - start));
        return finalContacts;
    }

    @Override
    public Integer getZangiContactsCount() {
        long start = System.currentTimeMillis();
        Logger.info(LOG_TAG, "SORTING getZangiContactsCount start");

        Set<ZangiContact> registeredZangiContacts = getPresenceService().getContactSet(1);
        List<ZangiContact> phoneContactList = ContactHelper.getPhoneContacts(context, true);
        int count = 0;
        if (registeredZangiContacts.size() > 0) {
            for (ZangiContact z : registeredZangiContacts) {
                for(ZangiContact c : phoneContactList) {
                    if(c.getExtId().equals(z.getExtId())) {
                        count++;
                    }
                }
            }
        }

        Logger.info(LOG_TAG, "SORTING getZangiContactsCount end dur = " + (System.currentTimeMillis() - start));

        return count;
    }

    /**
     * The map is emptied under its lock, but the profile cache is cleared on every call, even when
     * the map was already empty.
     */
    public void clearContactMap() {
        synchronized (contactMapLock) {
            if(contactMap.size() > 0) {
                Logger.info(LOG_TAG, "PROF_ILE clearContactMap");
                contactMap.clear();
            }
        }

        ServiceEngine.getInstance().getProfileService().clearCache();
    }

    /**
     * Acts only while the app is in the foreground. After an observer event it first invalidates
     * the caches once. It then starts a sync thread only if logged in and no sync is running,
     * clearing changed first so refreshContacts does not start another. In the background nothing
     * happens and changed stays set for a later refreshContacts.
     */
    public void checkContacts() {
        Logger.debug(LOG_TAG, "!!!!BackgroundMode=" + ServiceEngine.getInstance().isBackground());
        boolean appForeground = !ZangiApplication.isAppInBackground();
        boolean isLogin = ServiceEngine.getInstance().getAudioService().isRegistered();
        boolean isSyncing = getNetworkEngine().getSystemBoolean(AppConstants.syncingKey, false);
        if (appForeground) {
            if(!firstCheck) {
                invalidateContactsCache2(true);
                firstCheck = true;
            }

            if (isLogin && !isSyncing) {
                changed = false;
                Thread checkChangesThread = new Thread("Check contacts thread") {
                    @Override
                    public void run() {
                        super.run();
                        syncContacts2();
                    }
                };
                checkChangesThread.setPriority(Thread.MIN_PRIORITY);
                checkChangesThread.start();
            }
        }
    }

    /**
     * Reacts to any change under the phone contacts URI by flagging it and immediately calling
     * checkContacts.
     */
    private class ContactObserver extends ContentObserver {

        public ContactObserver() {
            // A null handler means onChange is called directly on the thread delivering the
            // notification rather than posted to a looper.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the old single-argument callback into the two-argument one so both platform
            // paths share one handler.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Calls the base single-argument version, not this class's override, so the forwarding
            // above does not loop back here.
            super.onChange(selfChange);

            Logger.debug(LOG_TAG, "!!!!!Contact externally changed =" + selfChange);

            // Set before checkContacts so that, even if no thread can start now, refreshContacts
            // and the next foreground check still see the change.
            changed = true;
            firstCheck = false;

            checkContacts();
        }
    }

    /**
     * Unregisters only when the static flag says an observer is registered, then clears the flag
     * so isAvailable can register again.
     */
    public void unregisterContentObserver2() {
        Logger.debug(LOG_TAG, "!!!!!Stop monitoring");
        if (registered) {
            ZangiApplication.getContext().getContentResolver().unregisterContentObserver(observer);
            registered = false;
        }
    }

    /**
     * Asks the server for contacts changed since the stored last sync time (0 if none is stored).
     * For each returned contact that exists locally with the same ext id, it merges numbers with
     * equal strings, saves their profiles and updates the stored contact. Then it invalidates
     * caches and stores the server's sync time. Any exception is logged and leaves the stored sync
     * time as it was.
     */
    public void diffContacts() {
        long lastSyncTime = getNetworkEngine().getSystemLong(AppConstants.lastSyncTimeKey, 0L);
        long currentFormDate = System.currentTimeMillis();

        try {
            ServiceResult<ZangiContactsSet> serviceResult = ZangiHttpService.getInstance().getContactsDiff(lastSyncTime, false);

            if (serviceResult != null && serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
                ZangiContactsSet syncResult = serviceResult.getBody();
                List<ZangiContact> zangiContacts = syncResult.getContacts();

                if (zangiContacts != null && zangiContacts.size() > 0) {
                    ProfileService service = ServiceEngine.getInstance().getProfileService();

                    for (ZangiContact contact : zangiContacts) {
                        // The local contact is looked up by the server contact's ext id.
                        ZangiContact checkContact = getContactByExtId(contact.getExtId());

                        if (checkContact != null) {
                            Long extId = checkContact.getExtId();

                            List<ZangiNumber> numbers = checkContact.getNumbers();

                            for (ZangiNumber phone : numbers) {
                                for (ZangiNumber resultNum : contact.getNumbers()) {
                                    if (phone.getNumber().equals(resultNum.getNumber())) {
                                        phone.setProfile(resultNum.getProfile());
                                        // Combined with OR, so a diff can mark a number registered
                                        // but never clears a flag that is already set.
                                        phone.setZangi(phone.isZangi() || resultNum.isZangi());
                                        // Each matched number's profile is saved under the local
                                        // contact's ext id as soon as it is merged, before the
                                        // contact itself is updated below.
                                        service.saveProfile(phone, extId);
                                    }
                                }
                            }
                            updateContact(checkContact, false);
                        }
                        // stopped while applying the diff: leave the sync time untouched
                        if (!started) {
                            Logger.debug(LOG_TAG, "!!!!isStarted 3 " + started);
                            return;
                        }
                    }
                    // Only run when the diff returned contacts, and without the image cache
                    // refresh.
                    invalidateContactsCache2(false);
                }

                // Also written when the diff returned no contacts, so the next request starts from
                // the server's new time; it is skipped only when the loop above returned because
                // the manager was stopped.
                getNetworkEngine().setSystemLong(AppConstants.lastSyncTimeKey, syncResult.getSyncTyme(), true);
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, "!!!!!Failed diff contacts" + e.getMessage(), e);
        }
    }
}
