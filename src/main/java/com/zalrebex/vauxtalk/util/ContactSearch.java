/*
 * Builds the list of rows for a search. With an empty query it returns the open conversations
 * unchanged; otherwise it merges contact and message search results into titled sections. Contact
 * numbers are normalized and matched against open conversations keyed by stripped JID. A matching
 * conversation gets the contact attached and is listed under chat contacts, while contacts with no
 * matching number are listed under other contacts. The result runs chat contacts, other contacts,
 * then messages, and each section is preceded by its ContactListRow title only when it is
 * non-empty.
 */
package com.zalrebex.vauxtalk.util;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.zangi.core.enums.ContactListRow;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactSearch {

	private static final String logTag = ContactSearch.class.getCanonicalName();

	/**
	 * Synchronized on the class, so concurrent searches run one after another while conversations
	 * are changed through setContact. A null searchText throws at isEmpty.
	 */
	public synchronized static List<Object> search(String searchText) {
		Logger.info(logTag, "SEARCH DURATION start");
		long startTime = System.currentTimeMillis();
		List<Object> searchItems = new ArrayList<Object>();

		// Load opened chats
		List<SmsConversation> openedConversationsList = NotificationController.getInstance2().getChatService().getConversations();
		final boolean isSearchMode = !searchText.isEmpty();

		if (!isSearchMode) {
			Logger.info(logTag, "SEARCH DURATION                       = " + (System.currentTimeMillis() - startTime));
			searchItems.addAll(openedConversationsList);
		} else {
			String identityZipCode = NotificationController.getInstance2().getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
			// Search for messages
			List<?> messagesList = NotificationController.getInstance2().getChatService().searchMessages(searchText);
			// End search for messages

			Map<String, SmsConversation> openedMap = new HashMap<String, SmsConversation>();
			// Keys are conversation JIDs with the domain removed by stripHawkDomain. When two
			// conversations give the same key, the later one replaces the earlier.
			for (SmsConversation smsConversation : openedConversationsList) {
				openedMap.put(PhoneNumberUtils.stripHawkDomain(smsConversation.getJid()), smsConversation);
			}

			// Search contacts
			long nstatrtTime = System.currentTimeMillis();
			List<ZangiContact> searchContacts = NotificationController.getInstance2().getContactService().searchContacts(searchText, 0, true);

			Logger.info(logTag, "SEARCH DURATIONstarttimeonlysearch     = " + (System.currentTimeMillis() - nstatrtTime));

			boolean emptySerachContacts = true;

			List<String> numbersOfChatMembers = new ArrayList<String>();

			List<SmsConversation> chatContacts = new ArrayList<SmsConversation>();

			List<ZangiContact> otherContacts = new ArrayList<ZangiContact>();

			for (ZangiContact zangiContact : searchContacts) {

				boolean otherContact = true;

				for (ZangiNumber zangiNumber : zangiContact.getNumbers()) {
					// Normalized with the identity zip code (empty when unset) so it can be looked
					// up against the keys of openedMap.
					String number = PhoneNumberUtils.getNumberDigits(zangiNumber.getNumber(), identityZipCode);

					if (!openedMap.containsKey(number)) {
						continue;
					} else {
						// One matching number is enough to keep the contact out of otherContacts.
						// Each matching number adds its own conversation, so a contact with two
						// open chats yields two rows.
						otherContact = false;
						// Each number is listed once even if several contacts share it. The
						// contact processed last is the one left attached to that conversation.
						if (!numbersOfChatMembers.contains(number)) {
							numbersOfChatMembers.add(number);
						}
						Logger.info(logTag, "SEARCH DURATION chatNumbers.contains(zangiNumber.getNumber()) ");

						SmsConversation sms = openedMap.get(number);
						sms.setContact(zangiContact);
						openedMap.put(number, sms);

					}
				}

				// If there are any not opened contact
				if (otherContact) {
					if (emptySerachContacts) {
						emptySerachContacts = false;
					}
					otherContacts.add(zangiContact);
				}
			}

			// For example, a contact with number A (open chat) and number B (no chat) adds only
			// A's conversation here and does not appear in otherContacts.
			if (!numbersOfChatMembers.isEmpty()) {
				for (String number : numbersOfChatMembers) {
					SmsConversation sms = openedMap.get(number);
					chatContacts.add(sms);
				}
			}

			// Both lists are sorted by their types' natural ordering before the titles are added.
			Collections.sort(chatContacts);
			Collections.sort(otherContacts);

			if (!chatContacts.isEmpty()) {
				searchItems.add(ContactListRow.TITLE_CHAT_CONTACTS);
				searchItems.addAll(chatContacts);
			}

			if (!otherContacts.isEmpty()) {
				searchItems.add(ContactListRow.TITLE_OTHER_CONTACTS);
				searchItems.addAll(otherContacts);
			}

			// The messages title appears only when there are matches, and addAll of an empty list
			// adds nothing.
			if(messagesList.size() > 0){
				searchItems.add(ContactListRow.TITLE_MESSAGES);
			}

			searchItems.addAll(messagesList);

			Logger.info(logTag, "SEARCH DURATION SEARCH IN MSG  size() = " + messagesList.size());
			Logger.info(logTag, "SEARCH DURATION CHAT MEMBERS   size() = " + openedMap.size());
			Logger.info(logTag, "SEARCH DURATION SEARCH ITEMS   size() = " + searchItems.size());

			Logger.info(logTag, "SEARCH DURATION                       = "
							+ (System.currentTimeMillis() - startTime));

		}

		return searchItems;

	}
}
