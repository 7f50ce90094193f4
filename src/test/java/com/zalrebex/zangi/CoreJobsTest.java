/*
 * Runs the core end to end: ServiceEngine and its registration, message, profile, block, contact,
 * sticker and HTTP services, plus AvSession calls, against the in-process Server and one Phone per
 * peer. Each test uses a fresh number, acts through the core, then polls with until, which idles
 * the main looper between checks, for the broadcasts, stored rows or packets the peer's phone
 * takes. Broadcasts are read from the shadow application, copied again whenever the engine's
 * threads change the list mid-copy. After each test stopEngine closes any open call session and
 * stops the engine.
 */
package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.zalrebex.host.Phone;
import com.zalrebex.host.Server;
import com.zalrebex.zangi.core.audio.BlockNumberService;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.callback.AsyncCallback;
import com.zalrebex.zangi.core.events.InviteEventType;
import com.zalrebex.zangi.core.events.RegistrationEventType;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.account.AccountSettings;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.service.RegistrationService;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.signal.AbstractCall.CallState;
import com.zalrebex.zangi.core.signal.AvSession;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The core's jobs end to end through the stand-ins of stubs/host: the server answers the HTTP API
 * and S3, the engine shadow relays messages and calls, and a second phone plays the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    /**
     * Seeded from the clock so numbers differ between runs; a clock ending in 42517 makes the
     * first number 37450042518.
     */
    private static int seq = (int) (System.currentTimeMillis() % 100000);
    private final Server server = Server.get();
    /**
     * JUnit makes a new instance for each test method, so each test signs in as its own number.
     */
    private final String me = number();

    /**
     * Synchronized so the increment and read of the shared counter happen together; the counter is
     * zero-padded to seven digits after the 3745 prefix.
     */
    private static synchronized String number() {
        return "3745" + String.format("%07d", ++seq);
    }

    private static ServiceEngine engine() {
        return ServiceEngine.getInstance();
    }

    /** Runs the main looper until the condition holds (15 s at most). */
    private static <T> T until(Callable<T> value) throws Exception {
        // Polls every 20 ms for up to 15 s, idling the main looper first so posted work and
        // broadcasts are delivered; any result other than null or Boolean.FALSE ends the wait and
        // is returned, so a condition waits for true and a lookup waits for an object, as until(()
        // -> storage.getMessageById(id)).getMsg().
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
        }
        // Fails the test once 15 s pass without a value.
        throw new AssertionError("timed out");
    }

    /** Runs a request of the core that answers through an AsyncCallback, and gives its result. */
    private static ServiceResult<?> result(Consumer<AsyncCallback> request) throws Exception {
        // AtomicReference because onPostExecute may run on a thread other than the one polling in
        // until.
        AtomicReference<ServiceResult<?>> result = new AtomicReference<>();
        request.accept(new AsyncCallback() {
            public Object onPreExecute() {
                return null;
            }

            public Object onPostExecute(ServiceResult<?> r) {
                result.set(r);
                return null;
            }
        });
        // Returns once onPostExecute has set a result; a callback that delivers null would end in
        // the timeout.
        return until(result::get);
    }

    /** The broadcasts so far (the engine's threads add to them meanwhile). */
    private static List<Intent> broadcasts() {
        // getBroadcastIntents is a live list that the engine's threads append to; copying it while
        // it grows can throw ConcurrentModificationException, so the copy is retried until it
        // succeeds.
        while (true) {
            try {
                return new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
            } catch (ConcurrentModificationException e) {
                // copy again
            }
        }
    }

    /** The last broadcast of an action, or null. */
    private static Intent sent(String action) {
        // The whole list is scanned so the latest broadcast of the action wins over earlier ones.
        Intent last = null;
        for (Intent i : broadcasts())
            if (action.equals(i.getAction())) last = i;
        return last;
    }

    /** Waits for a call event of the app (the last broadcast of it). */
    private static void invite(InviteEventType type) throws Exception {
        // Any invite broadcast so far whose arguments carry the type ends the wait, earlier ones
        // included.
        until(() -> {
            for (Intent i : broadcasts())
                if ("com.zalrebex.vauxtalk.ACTION_INVITE_EVENT".equals(i.getAction())
                        && ((ZangiInviteEventArgs) i.getParcelableExtra(ZangiInviteEventArgs.EXTRA_ARGS)).getEventType() == type) return true;
            return false;
        });
    }

    private static RecentCall recent(String number) throws Exception {
        return until(() -> {
            // Matches any recent call whose number contains the given digits, so extra characters
            // around them still match; String.valueOf turns a null number into "null" instead of
            // failing.
            for (RecentCall call : engine().getStorageService().getRecentCalls()) if (String.valueOf(call.getNumber()).contains(number)) return call;
            return null;
        });
    }

    /** The outcome of the registration (REGISTRATION_OK or _NOK), or null while there is none. */
    private static RegistrationEventType registration() {
        for (Intent i : broadcasts())
            if ("com.zalrebex.vauxtalk.ACTION_REGISTRATION_CHANGED".equals(i.getAction())) {
                RegistrationEventType type = ((ZangiRegistrationEventArgs) i.getParcelableExtra(ZangiRegistrationEventArgs.EXTRA_ARGS)).getEventType();
                // In-progress events are skipped, so the first settled outcome (OK or NOK) is
                // returned.
                if (type != RegistrationEventType.REGISTRATION_INPROGRESS) return type;
            }
        return null;
    }

    @After
    public void stopEngine() {
        // what the call screen does when a call is over
        for (AvSession call; (call = AvSession.findSessionBy(s -> true)) != null; ) AvSession.closeAndReleaseSession(call);
        engine().stop();
    }

    /** Signs the app in with a stored identity and starts the engine, as the app does after sign-up. */
    private RegistrationEventType connect(String password) throws Exception {
        // The server always knows this number with "secret", whatever password is stored below, so
        // connect("wrong") gives an identity the server refuses and registration ends in
        // REGISTRATION_NOK.
        server.user(me, "secret");
        AccountSettings account = new AccountSettings();
        account.setUserId(me);
        account.setPassword(password);
        engine().getRegistrationService().saveIdentity(account, me, "374", "Armenia", true);
        assertTrue(engine().start2());
        // as the launcher activity does when the engine's Login broadcast reaches it
        engine().startSecondary();
        // Blocks until the engine broadcasts a settled registration outcome.
        return until(CoreJobsTest::registration);
    }

    @Test
    public void signUpAsksACodeByTextVerifiesItWithAPasswordAndLogsIn() throws Exception {
        RegistrationService registration = engine().getRegistrationService();
        assertTrue(result(done -> registration.requestVerificationCode(me, "en", false, done)).isOk());
        // Stripping every non-digit from the text message leaves the verification code.
        String code = server.lastSms(me).replaceAll("\\D", "");
        assertEquals(4, code.length());
        // A four-digit code sure to differ from the real one, to see the server refuse it.
        String wrong = code.equals("0000") ? "1111" : "0000";
        assertEquals("Pin code is not valid", result(done -> registration.registerNumber(me, "secret", wrong, done)).getMessage());
        assertTrue(result(done -> registration.registerNumber(me, "secret", code, done)).isOk());
        // After a real registration the version check logs in with a non-dummy result.
        assertFalse(((LoginResultItem) result(done -> registration.checkVersion(me, "secret", done)).getBody()).isDummy());
    }

    @Test
    public void connectRegistersWithTheEngine() throws Exception {
        assertEquals(RegistrationEventType.REGISTRATION_OK, connect("secret"));
        assertTrue(engine().getAudioService().isRegistered());
    }

    @Test
    public void aWrongPasswordIsRefusedByTheEngine() throws Exception {
        assertEquals(RegistrationEventType.REGISTRATION_NOK, connect("wrong"));
    }

    @Test
    public void aMessageToThePeerIsStoredServerDeliveredDeliveredAndSeen() throws Exception {
        connect("secret");
        String peer = number();
        server.user(peer, "pw");
        ZangiMessage sent = engine().getMessageService().sendTextMessage(peer + "@msg.chat.example", "hi", false);
        StorageService storage = engine().getStorageService();
        // The message's status moves from server-delivered to user-delivered and then seen; each
        // step is waited for in order, after the peer's action that leads to it.
        until(() -> storage.getMessageById(sent.getMsgId()).getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED);
        Phone phone = server.phone(peer);
        // The peer's phone takes a packet of kind 301; its third element holds the message JSON,
        // which must carry the text sent.
        assertTrue(until(() -> phone.take(301))[2].contains("\"msg\":\"hi\""));
        until(() -> storage.getMessageById(sent.getMsgId()).getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED);
        phone.read(sent.getMsgId());
        until(() -> storage.getMessageById(sent.getMsgId()).isSeen());
    }

    @Test
    public void aMessageToANumberThatIsNoUserIsReportedAsSuch() throws Exception {
        connect("secret");
        // No server user was made for this number, so the engine broadcasts NOT_ZANGI_USER with
        // the sent message as its serializable extra, checked by id.
        ZangiMessage sent = engine().getMessageService().sendTextMessage("15550003333@msg.chat.example", "hi", false);
        assertEquals(sent.getMsgId(), ((ZangiMessage) until(() -> sent("com.zalrebex.vauxtalk.NOT_ZANGI_USER"))
                .getSerializableExtra("com.zalrebex.vauxtalk.SERIALIZABLE_OBJECT")).getMsgId());
    }

    @Test
    public void aMessageFromThePeerIsStoredBroadcastAcknowledgedAndReadBack() throws Exception {
        connect("secret");
        Phone peer = server.phone(number());
        String id = peer.send(me, "hello");
        until(() -> peer.take(302));
        StorageService storage = engine().getStorageService();
        assertEquals("hello", until(() -> storage.getMessageById(id)).getMsg());
        assertEquals(id, ((ZangiMessage) until(() -> sent("com.zalrebex.vauxtalk.XMPP_MESSAGES_RECEIVED")).getSerializableExtra("message")).getMsgId());
        // Marking the peer's conversation seen sends the peer a packet whose JSON "from" is this
        // user, and the stored message then turns seen-delivered.
        engine().getMessageService().setMessageState(peer.number, false, false);
        assertEquals(me, new JSONObject(until(() -> peer.take(310))[2]).getString("from"));
        until(() -> storage.getMessageById(id).isSeenDelivered());
        // a type this app does not know is kept as a text
        String poll = peer.sendFile(me, "POLL", "lunch?", new byte[0]);
        assertEquals("lunch?", until(() -> storage.getMessageById(poll)).getMsg());
    }

    @Test
    public void thePeersTypingAndOnlineStatusArrive() throws Exception {
        connect("secret");
        Phone peer = server.phone(number());
        SmsConversation chat = new SmsConversation();
        chat.setJid(peer.number + "@msg.chat.example");
        // The peer's conversation is made current before the peer types; the typing broadcast is
        // then expected with its typing extra at 1.
        engine().getMessageService().setCurrentConversation(chat);
        peer.typing(me, true);
        assertEquals(1, until(() -> sent("com.zalrebex.vauxtalk.INST_MESSAGES_RECEIVED")).getIntExtra("com.zalrebex.vauxtalk.typing", -1));
        // Clears earlier broadcasts so that sent finds the status reply, not the typing broadcast
        // of the same action.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        engine().getMessageService().requestUserStatus();
        InstantMessage status = (InstantMessage) until(() -> sent("com.zalrebex.vauxtalk.INST_MESSAGES_RECEIVED")).getSerializableExtra("com.zalrebex.vauxtalk.INST_MESSAGE_OBJECT");
        assertEquals(1, status.getStatus());
    }

    @Test
    public void aCallToThePeerRingsIsAnsweredHungUpAndKept() throws Exception {
        connect("secret");
        Phone peer = server.phone(number());
        AvSession call = AvSession.createOutgoing(MediaType.Audio, peer.number, 0);
        call.setRemoteId("+" + peer.number); // as the app's makeCall does before the call screen starts it
        call.startCall2(0);
        // Waits until the peer's phone has taken the call's packet before expecting the RINGING
        // event.
        until(() -> peer.take(122));
        invite(InviteEventType.RINGING);
        peer.answer();
        invite(InviteEventType.CONNECTED);
        // the engine's thread sets the state just after it broadcasts the event
        until(() -> call.getState() == CallState.IN_CALL);
        call.hangUp();
        until(() -> peer.take(127));
        // After hangUp the call is kept in recent calls as outgoing.
        assertEquals(RecentCallType.OUTGOING, recent(peer.number).getType());
    }

    /**
     * Connects, has the peer call this user, waits for the INCOMING event and returns the session
     * found by the peer's call id.
     */
    private AvSession incoming(Phone peer) throws Exception {
        connect("secret");
        peer.call(me);
        invite(InviteEventType.INCOMING);
        return AvSession.getSessionById(peer.callId);
    }

    @Test
    public void anIncomingCallIsAnsweredAndEndedByThePeer() throws Exception {
        Phone peer = server.phone(number());
        AvSession call = incoming(peer);
        // Answers the incoming call; the peer takes the answer packet and CONNECTED follows.
        call.requestCall();
        until(() -> peer.take(125));
        invite(InviteEventType.CONNECTED);
        peer.hangUp();
        invite(InviteEventType.TERMINATED);
        assertEquals(RecentCallType.INCOMING, recent(peer.number).getType());
    }

    @Test
    public void anIncomingCallIsDeclined() throws Exception {
        Phone peer = server.phone(number());
        // Hanging up before answering declines the call.
        incoming(peer).hangUp();
        until(() -> peer.take(128));
    }

    @Test
    public void anIncomingCallTheCallerGivesUpOnIsMissed() throws Exception {
        Phone peer = server.phone(number());
        incoming(peer);
        // The peer hangs up before the call is answered, so it is kept as missed.
        peer.hangUp();
        assertEquals(RecentCallType.MISSED, recent(peer.number).getType());
    }

    @Test
    public void balanceCallPriceAndRatesComeFromTheServer() throws Exception {
        connect("secret");
        ZangiHttpService http = ZangiHttpService.getInstance();
        // The balance is changed on the server after connecting, so the value checked is the one
        // the HTTP service fetches.
        server.users.get(me).balance = 3.25;
        assertEquals(3.25, http.getUserBalance(true).getBody().getBalance(), 0);
        // An outside number is priced at 0.012 by the server, while the user's own number costs
        // 0.0.
        assertEquals(0.012, http.getCallPrice("15550001111", true).getBody().getBalance(), 0);
        assertEquals(0.0, http.getCallPrice(me, true).getBody().getBalance(), 0);
        assertEquals("44", http.getRatesForPhone("447700900000", false).getBody().getRates().get(0).getPhoneCode());
        assertEquals(2, http.getCountryPrice("AM", me, false).getBody().getPrices().size());
    }

    @Test
    public void theProfileIsEditedAndAPeersProfileRead() throws Exception {
        connect("secret");
        String peer = number();
        server.user(peer, "pw").firstName = "Bob";
        engine().getProfileService().updateStatus("Ann", "Lee", "", true);
        // The profile update reaches the server asynchronously, so the last name there is polled.
        until(() -> "Lee".equals(server.users.get(me).lastName));
        engine().getProfileService().clearProfile(peer);
        // Polls getProfileByNumber until it gives a profile; its first name must be the server's
        // "Bob".
        assertEquals("Bob", until(() -> engine().getProfileService().getProfileByNumber(peer)).getFirstName());
    }

    @Test
    public void aNumberIsBlockedAndUnblockedOnTheServer() throws Exception {
        connect("secret");
        String peer = number();
        BlockNumberService blocks = (BlockNumberService) engine().getBlockService();
        blocks.blockNumbers(Collections.singletonList(peer), "374");
        // Blocking runs asynchronously: the local list is polled first, then the server's set must
        // hold exactly that number.
        until(() -> blocks.getBlockedNumbers().size() == 1);
        assertEquals(Collections.singleton(peer), server.users.get(me).blocked);
        blocks.unblockNumbers(Collections.singletonList(peer), "374");
        until(() -> blocks.getBlockedNumbers().isEmpty());
        assertTrue(server.users.get(me).blocked.isEmpty());
    }

    @Test
    public void contactsAreCheckedForAppUsersAndStickerPacksListed() throws Exception {
        connect("secret");
        String peer = number();
        server.user(peer, "pw");
        engine().getContactService().checkZangiNumbers(Arrays.asList(peer, "15550002222"));
        // Only the number with a server account is stored as an app user; the other gets no stored
        // entry at all.
        assertTrue(engine().getStorageService().getNumber(peer).isZangi());
        assertEquals(null, engine().getStorageService().getNumber("15550002222"));
        // The sticker listing returns as many packs as the server holds.
        assertEquals(server.packs.size(), engine().getStickerService().fetchStickerPackInfo("1").getBody().getStickers().size());
    }

    @Test
    public void aFileMessageIsUploadedToS3AndDownloadedByThePeer() throws Exception {
        connect("secret");
        Phone peer = server.phone(number());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        Files.write(file.toPath(), "file body".getBytes("UTF-8"));
        ZangiMessageFile message = new ZangiMessageFile();
        message.setMsgId("msgId" + System.nanoTime());
        message.setTo(peer.number + "@msg.chat.example");
        message.setChat(message.getTo());
        message.setMsgTypeByInt(6);
        message.setFilePath(file.getPath());
        engine().getMessageService().sendMessageFile(message);
        // the OS runs the transfer service the sdk starts
        Intent transfer = until(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // getNextStartedService removes each intent it returns, so started services of other
            // classes are skipped and the wait goes on until the TransferService intent appears.
            return i == null || i.getComponent().getClassName().equals(TransferService.class.getName()) ? i : null;
        });
        // Runs the transfer service's create and start command; without this the S3 upload never
        // happens and the peer gets no file message.
        Robolectric.buildService(TransferService.class, transfer).create().startCommand(0, 1);
        assertTrue(until(() -> peer.take(301))[2].contains("\"msgType\":\"FILE\""));
        // The peer downloads the object by sender and message id, and its bytes must equal the
        // file's text.
        assertEquals("file body", new String(peer.download(me, message.getMsgId()), "UTF-8"));
    }
}
