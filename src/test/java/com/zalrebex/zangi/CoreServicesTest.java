/*
 * Checks, under Robolectric, that the core stores and services keep what is written to them. Each
 * test writes through a service, or builds a model from JSON, and then reads back through the same
 * service or through a fresh instance. It covers chat messages and their status marks, key-by-key
 * message parsing, grouping of recent calls, lookup of contacts and blocked numbers, stored
 * settings and the country list.
 */
package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.core.audio.BlockNumberService;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.RecentGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.service.impl.ConfigurationServiceImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The core's stores and services as the engine that ZangiApplication creates hands them out.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest {

    /**
     * Every test reaches the stores through this one ServiceEngine instance instead of building
     * services itself.
     */
    private static ServiceEngine engine() {
        return ServiceEngine.getInstance();
    }

    @Test
    public void chatMessageIsSavedAndReadBackWithItsStatusChanges() {
        // A message is stored under msgId "m1" and later read back by that id, so the id has to
        // match between the insert and the lookups.
        StorageService storage = engine().getStorageService();
        String chat = "37477000001@msg.chat.example";
        ZangiMessage message = new ZangiMessage();
        message.setMsgId("m1");
        message.setChat(chat);
        message.setFrom("37477000002@msg.chat.example");
        message.setTo(chat);
        message.setMsg("hello");
        message.setTime(1000L);
        storage.insertMessage(message);

        ZangiMessage read = storage.getMessageById("m1");
        assertEquals("hello", read.getMsg());
        assertFalse(read.isDelivered());
        // A message that has just been inserted is not marked delivered, so it counts as the one
        // undelivered message of its chat.
        assertEquals(1, storage.getUndeliveredMessages(chat).size());

        // Both marks go through the storage service; after them the test expects status value 2
        // and the seen flag, and the message no longer counts as undelivered.
        storage.markDelivered("m1");
        storage.markSeen(chat, "m1");
        read = storage.getMessageById("m1");
        assertTrue(read.isDelivered());
        assertEquals(2, read.getMsgStatus());
        assertTrue(read.isSeen());
        assertEquals(0, storage.getUndeliveredMessages(chat).size());
        // Marking the message changes its row without adding or removing one, so the chat still
        // holds exactly one message.
        assertEquals(1, storage.getMessages(chat, 10, 0).size());
    }

    /**
     * Sets only the number, type and time; the recents test needs nothing else to group calls.
     */
    private static RecentCall call(String number, RecentCallType type, long time) {
        RecentCall call = new RecentCall();
        call.setNumber(number);
        call.setType(type);
        call.setTime(time);
        return call;
    }

    /** A message that the JSON mapper refuses is read key by key, as MessagingService falls back to. */
    @Test
    public void aMessageReadByItsKeysKeepsEmptyValuesAndLeavesMissingKeys() {
        // Here time is a JSON string and seq a number. Keys with empty values come back as ""
        // rather than null, the "alias" key is read through getAliasJid, and the absent "from" key
        // stays null.
        ZangiMessage m = new ZangiMessage("{\"msgId\":\"7\",\"msg\":\"hi\",\"time\":\"5\",\"msgInfo\":\"\",\"alias\":\"\",\"msgType\":\"TXT\",\"seq\":1}");
        assertEquals("7", m.getMsgId());
        assertEquals("", m.getMsgInfo());
        assertEquals("", m.getAliasJid());
        assertNull(m.getFrom());
        assertEquals(ZangiMessage.MessageType.TXT, m.getMsgType());
        // a type this app does not know has no row type
        assertEquals(-1, new ZangiMessage("{\"msgId\":\"8\",\"msg\":\"hi\",\"msgType\":\"POLL\"}").getMsgStrictType(false));
    }

    @Test
    public void recentsAreKeptThirtyDaysAndGroupedByNumberDayAndMissed() {
        // Pinning the hour to 12 keeps noon minus up to 3 hours (9:00) on the same calendar day.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 12);
        long noon = day.getTimeInMillis();
        // hour is a long, so 40 * 24 * hour gives 3,456,000,000 ms without passing int's limit of
        // about 2.1 billion.
        long hour = 3600000L;
        engine().getRecentService().addRecent(call("+37477000001", RecentCallType.OUTGOING, noon), false);
        engine().getRecentService().addRecent(call("+37477000001", RecentCallType.INCOMING, noon - hour), false);
        engine().getRecentService().addRecent(call("+37477000001", RecentCallType.MISSED, noon - 2 * hour), false);
        engine().getRecentService().addRecent(call("+37477000009", RecentCallType.OUTGOING, noon - 3 * hour), false);
        engine().getRecentService().addRecent(call("+37477000001", RecentCallType.OUTGOING, noon - 40 * 24 * hour), false);

        List<RecentGroup> groups = engine().getRecentService().getRecentItems(true);
        // Of the five calls, the one 40 days back is dropped. The outgoing call at noon and the
        // incoming one at 11:00 for ...001 form one group with count 2. The missed call for the
        // same number forms a group of its own, and ...009 is last, so the groups run newest
        // first.
        assertEquals(3, groups.size());
        assertEquals(2, groups.get(0).getCount());
        assertEquals(RecentCallType.MISSED, groups.get(1).getType());
        assertEquals("+37477000009", groups.get(2).getRemoteUri());
    }

    @Test
    public void contactIsFoundByNumber() {
        ZangiNumber number = new ZangiNumber();
        number.setNumber("+37477000001");
        number.setFullNumber("+37477000001");
        ZangiContact contact = new ZangiContact();
        // The contact gets 7 both as id and as extId; its single number is stored in the same form
        // as number and as fullNumber.
        contact.setExtId(7L);
        contact.setId(7L);
        contact.setName("Anna");
        contact.setFirstName("Anna");
        contact.setLastName("");
        contact.setModifiedDate(0L);
        contact.setStatus(0);
        List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
        numbers.add(number);
        contact.setNumbers(numbers);
        engine().getStorageService().insertContacts(Collections.singletonList(contact), false);

        assertEquals("Anna", engine().getStorageService().getContactByNumber("+37477000001").getName());
        // Looking up a number that no stored contact holds gives null rather than throwing.
        assertNull(engine().getStorageService().getContactByNumber("+37477000002"));
    }

    @Test
    public void blockedNumberIsAddedAndRemovedByItsLongForm() {
        // The cast gives access to addBlockedNumber, getBlockedNumber and removeBlockedNumber on
        // the service.
        BlockNumberService blocked = (BlockNumberService) engine().getBlockService();
        ZangiBlockNumber number = new ZangiBlockNumber();
        number.setId(37477000001L);
        // The id holds the long form 37477000001 and the blocked number the short form 077000001.
        // Lookup and removal by the long-form string return and remove this entry.
        number.setBlockedNumber("077000001");
        number.setBlockedExField("");
        blocked.addBlockedNumber(number);
        assertEquals("077000001", blocked.getBlockedNumber("37477000001").getBlockedNumber());

        blocked.removeBlockedNumber("37477000001");
        assertNull(blocked.getBlockedNumber("37477000001"));
    }

    @Test
    public void settingsPersistAcrossANewConfigurationService() {
        ConfigurationServiceImpl first = new ConfigurationServiceImpl();
        // The last argument differs between the three writes (true, false, true), yet all three
        // values are expected to be read back.
        first.setSystemBoolean("syncDone", true, true);
        first.putString("IDENTITY_USERNAME", "37477000001", false);
        first.setValue("SIP_PORT", 5060, true);

        // A new instance reads the values, so they must be stored outside the first object, not
        // only in its fields.
        ConfigurationServiceImpl second = new ConfigurationServiceImpl();
        assertTrue(second.getBoolean("syncDone", false));
        assertEquals("37477000001", second.getString("IDENTITY_USERNAME", null));
        assertEquals(5060, second.getInt("SIP_PORT", 0));
    }

    @Test
    public void countriesAreSearchedByNameAndCode() {
        // The partial name "Armen" matches exactly one country, with ISO code AM.
        List<Country> byName = ZangiApplication.getInstance().getZangiCommonStorageService().searchCountries("Armen");
        assertEquals(1, byName.size());
        assertEquals("AM", byName.get(0).getIso());
        assertNotNull(ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso("AM"));

        // Calling code 1 is shared by several countries, so more than one comes back, and each one
        // has code 1.
        List<Country> byCode = ZangiApplication.getInstance().getZangiCommonStorageService().getCountriesByCode(1);
        assertTrue(byCode.size() > 1);
        for (Country country : byCode) {
            assertEquals(1, country.getCode());
        }
    }
}
