package com.zalrebex.host;

import com.zalrebex.zangi.core.InstMessageType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the native engine libzangicore.so (ZangiWrapper's native methods), which can't be
 * had here: signalling, the chat relay, calls and HTTP over the engine go to {@link Server}, and
 * the answers come back through ZangiWrapper.eventHandler/chatHandler/serviceHandler from the
 * engine's own thread, in the order the handlers expect (213 then 101 or 103 on start; 307 for
 * a message sent, then 302 when delivered, 310 when seen; 124, then 203 and 125 when answered, 127
 * on hang-up). Audio and video frames are not rebuilt: the far side sends silence. Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(ZangiWrapper.class)
public class ShadowZangiWrapper {
    private static final ScheduledExecutorService engine = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "engine");
        t.setDaemon(true);
        return t;
    });
    private static volatile Phone phone;
    private static volatile String[] login;
    private static volatile long lastPacket;
    private static volatile int frames;
    /** The DTMF tones the app sent in calls, in order. */
    public static final List<String> dtmf = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The app's link to the relay: what reaches it goes to the Java handlers on the engine thread. */
    static final class AppPhone extends Phone {
        AppPhone(String number) {
            super(Server.get(), number);
        }

        @Override
        protected void on(int code, String inst, String json, String callId, String other) {
            // what the relay sends comes a network round trip later (the app's screens are up by then)
            engine.schedule(() -> {
                if (phone == this) emit(code, inst, json, callId, other, null, null); // else the link is gone, and what was on its way
            }, 100, TimeUnit.MILLISECONDS);
            if (code == 125) audio(callId);
        }
    }

    private static void emit(int code, String inst, String json, String callId, String other, String text, String settings) {
        lastPacket = System.currentTimeMillis();
        if (code > 300 && code < 400) {
            ZangiWrapper.chatHandler(new MessageEvent(json, code, inst == null ? 0 : InstMessageType.valueOf(inst).getCode()));
        } else {
            ZangiWrapper.eventHandler(new RtmpEvent(other, other == null ? null : "", callId, text, settings, code, code == 101, false));
        }
    }

    /** Audio of an answered call starts to flow (212), and each second the engine reports the audio frames it has handled. */
    private static void audio(String callId) {
        engine.schedule(() -> emit(212, null, null, callId, null, null, null), 100, TimeUnit.MILLISECONDS);
        engine.schedule(new Runnable() {
            public void run() {
                Phone p = phone;
                if (p == null || !callId.equals(p.callId)) return;
                ZangiWrapper.statisticsBCHandler(frames, 0, 0);
                engine.schedule(this, 1, TimeUnit.SECONDS);
            }
        }, 1, TimeUnit.SECONDS);
    }

    /** The signed-in app's relay link, or null before registration. */
    public static Phone phone() {
        return phone;
    }

    @Resetter
    public static void reset() {
        if (phone != null) phone.signOut();
        phone = null;
        login = null;
    }

    private static Map<?, ?> json(String json) {
        try {
            return Server.JSON.readValue(json, Map.class);
        } catch (Exception e) {
            throw new IllegalArgumentException(json, e);
        }
    }

    /** The first value of a request such as {"jid":...} or {"status":true}. */
    private static String value(String json) {
        for (Object v : json(json).values()) if (v != null) return String.valueOf(v);
        return "";
    }

    @Implementation
    protected static int start(String host, int port, String num, String password, String varifiHost, String proxyServer, String stunServer,
                               String versionString, String modelString, String terminalString, String appNameString,
                               int minPort, int maxPort, AudioProcessSettings settings, int useTls, int bkMode, int isBackround) {
        // the values as ConnectionManager passes them: varifiHost is the username, proxyServer the password
        login = new String[]{varifiHost, proxyServer};
        engine.execute(ShadowZangiWrapper::register);
        return 0;
    }

    private static void register() {
        String[] l = login;
        if (l == null) return;
        emit(213, null, null, null, null, null, null);
        Server.User u = Server.get().users.get(l[0]);
        if (u == null || !u.password.equals(l[1])) {
            emit(103, null, null, null, null, "SIP/2.0 401 Unauthorized", null);
            return;
        }
        // online before the app hears so; what waited for the user reaches it after the registration
        Server.get().connect(phone = new AppPhone(l[0]));
        String cookie = "{\"Set-Cookie\":\"sid=" + Server.get().session(l[0]) + "; Path=/\"}";
        emit(101, null, null, null, null, cookie, "{\"stShare\":" + u.stShare + ",\"stInvite\":" + u.stInvite + ",\"abc\":0,\"reseller\":\"\"}");
    }

    @Implementation
    protected static int isConnected() {
        return phone == null ? 0 : 1;
    }

    @Implementation
    protected static int stop() {
        reset();
        return 0;
    }

    @Implementation
    protected static int reconnect(int reason) {
        if (phone != null) phone.signOut();
        phone = null;
        engine.execute(ShadowZangiWrapper::register);
        return Math.max(reason, 1);
    }

    @Implementation
    protected static int unRegister(boolean isIncome) {
        reset();
        engine.execute(() -> emit(102, null, null, null, null, null, null));
        return 0;
    }

    @Implementation
    protected static int sendPing() {
        Phone p = phone;
        if (p == null) return 0;
        // the pong comes back a round trip later, if the server still holds this link
        engine.schedule(() -> {
            if (Server.get().online.get(p.number) == p) lastPacket = System.currentTimeMillis();
        }, 50, TimeUnit.MILLISECONDS);
        return 1;
    }

    @Implementation
    protected static long getLastPacketTime() {
        return lastPacket;
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected static int httpRequest(String requestId, String url, String json) {
        Phone p = phone;
        // the answer comes back a round trip later, when the caller waits for it
        engine.schedule(() -> {
            String answer;
            try {
                answer = Server.get().request(url, (Map<String, String>) json(json), p == null ? null : p.number);
            } catch (Exception e) {
                answer = Server.fail(String.valueOf(e));
            }
            ZangiWrapper.serviceHandler(requestId, answer);
        }, 50, TimeUnit.MILLISECONDS);
        return 0;
    }

    // ---- chat

    @Implementation
    protected static int sendMessage(byte[] msg) {
        if (phone == null) return -1;
        Server.get().message(phone, new String(msg, java.nio.charset.StandardCharsets.UTF_8));
        return 0;
    }

    @Implementation
    protected static int sendDeliveryMessage(String json) {
        Server.get().delivered(json(json).get("msgId").toString());
        return 0;
    }

    @Implementation
    protected static int sendMessageSeen(String json) {
        if (phone == null) return 0;
        Server.get().seen(phone, json(json).get("msgId").toString());
        return 1;
    }

    @Implementation
    protected static int checkMessageStatus(String msgId) {
        if (phone != null) Server.get().check(phone, msgId);
        return 0;
    }

    @Implementation
    protected static int sendTyping(String json, boolean typing) {
        if (phone != null) Server.get().typing(phone, value(json), typing);
        return 0;
    }

    @Implementation
    protected static int requestUserStatus(String json) {
        if (phone != null) Server.get().status(phone, value(json));
        return 0;
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected static int requestUsersStatus(String json) {
        for (Object jids : json(json).values())
            if (phone != null && jids instanceof List) for (Object j : (List<Object>) jids) Server.get().status(phone, String.valueOf(j));
        return 0;
    }

    @Implementation
    protected static int sendUserStatus(String json) {
        if (phone != null) Server.get().users.get(phone.number).showOnline = Boolean.parseBoolean(value(json));
        return 0;
    }

    // ---- calls

    /** A call out (an audio session to a phone number) goes through the server's gateway. */
    @Implementation
    protected static int callVoip(String remoteId, String mediaType, String extra, int isVideo, String callId, String extra2, int audioTerm) {
        if (phone == null) return -1;
        engine.execute(() -> emit(52, null, null, callId, null, null, null)); // the call request went out
        Server.get().callOut(phone, remoteId, callId);
        return 0;
    }

    @Implementation
    protected static int call(String remoteId, String mediaType, String aeskey, String callerNumber, int isVideo, String callId, String extra, int audioTerm) {
        if (phone == null) return -1;
        phone.callId = callId;
        engine.execute(() -> emit(52, null, null, callId, null, null, null)); // the call request went out
        Server.get().call(phone, remoteId, callId);
        return 0;
    }

    /** The callee's side starts: its media is set up (INITMEDIA) before it may answer. */
    @Implementation
    protected static int trying(String external, String sipUser, String sip, String callId, int requestId) {
        Phone p = phone;
        if (p != null && p.callId != null) engine.execute(() -> emit(203, null, null, p.callId, null, null, null));
        return 0;
    }

    @Implementation
    protected static int acceptCall(String callId, String numberTo, String displayName, String sipDomain, int isVideo) {
        if (phone != null) Server.get().answer(phone, callId);
        audio(callId);
        return 0;
    }

    @Implementation
    protected static int hangupCall(String callId) {
        if (phone != null) Server.get().hangUp(phone, callId, false);
        return 0;
    }

    @Implementation
    protected static int closeCall(String callId) {
        return hangupCall(callId);
    }

    @Implementation
    protected static int declineCall(String callId) {
        if (phone != null) Server.get().hangUp(phone, callId, true);
        return 0;
    }

    @Implementation
    protected static int sendDtmf(String callId, String text) {
        dtmf.add(text);
        return 0;
    }

    @Implementation
    protected static int holdCall(String callId, boolean hold) {
        if (phone != null) Server.get().hold(phone, callId, hold);
        return 0;
    }

    // ---- audio: the far side is silent; reads and writes take the time the samples last (16 kHz, 16 bit)

    @Implementation
    protected static int getAudio(byte[] audio, int len) {
        Arrays.fill(audio, 0, len, (byte) 0);
        sendAudio(audio, len);
        return Thread.currentThread().isInterrupted() ? -987 : len;
    }

    @Implementation
    protected static void sendAudio(byte[] audio, int len) {
        frames++;
        try {
            Thread.sleep(Math.max(1, len / 32));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected static int getAudioRate() {
        return 16000;
    }
}
