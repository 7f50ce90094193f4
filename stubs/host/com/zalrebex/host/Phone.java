package com.zalrebex.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for a phone's link to the chat and call relay of {@link Server}: the app's native
 * engine (ShadowZangiWrapper) uses one, and a second phone played by tests and the runner is one.
 * A second phone behaves as a device's engine would: it acknowledges every message it gets.
 * <pre>
 * Phone bob = Server.get().phone("37499000002");      // signed in and online
 * String id = bob.send("37499000001", "hi");           // the app gets it (301)
 * bob.await(302);                                      // the app got it
 * bob.call("37499000001"); bob.answer(); bob.hangUp(); // or after app's call: bob.await(122)
 * bob.read(msgId); bob.typing(to, true); bob.decline(); bob.hold(true); bob.download(from, msgId);
 * </pre>
 */
public class Phone {
    public final String number;
    final Server server;
    /** The call this phone is in or is offered, or null. */
    public volatile String callId;
    /** What reached this phone: code, instant type, json, call id, other number. */
    public final List<String[]> events = new ArrayList<>();

    public Phone(Server server, String number) {
        this.server = server;
        this.number = number;
    }

    /** An event from the relay (codes of RtmpEventType). */
    protected void on(int code, String inst, String json, String callId, String other) {
        if (code == 301) server.delivered(Server.bare(json.replaceAll(".*\"msgId\":\"([^\"]*)\".*", "$1")));
        synchronized (events) {
            events.add(new String[]{String.valueOf(code), inst, json, callId, other});
            events.notifyAll();
        }
    }

    /** Takes the first event of this code not yet taken, or gives null. */
    public String[] take(int code) {
        synchronized (events) {
            for (String[] e : events)
                if (e[0].equals(String.valueOf(code)) && !"taken".equals(e[1])) {
                    events.set(events.indexOf(e), new String[]{e[0], "taken", e[2], e[3], e[4]});
                    return e;
                }
        }
        return null;
    }

    /** Waits (10 s at most) for an event of this code and takes it. */
    public String[] await(int code) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (events) {
            for (long left; (left = end - System.currentTimeMillis()) > 0; events.wait(left)) {
                String[] e = take(code);
                if (e != null) return e;
            }
        }
        throw new AssertionError(number + " got no event " + code + " in " + events.size() + " events");
    }

    public String send(String to, String text) throws Exception {
        return send("msgId" + System.nanoTime(), to, "TXT", text, 0);
    }

    /** Sends a location (msgInfo "lat*lng"), as a phone's map picker does. */
    public String sendLocation(String to, double lat, double lng) throws Exception {
        return send("msgId" + System.nanoTime(), to, "LOCATION", "", 0, lat + "*" + lng);
    }

    /** Sends a file (type IMAGE, VIDEO, VOICE or FILE): uploads it where the app looks for it, then the message. */
    public String sendFile(String to, String type, String name, byte[] data) throws Exception {
        return sendFile(to, type, name, data, "");
    }

    /** Sends a file with its msgInfo (for FILE: the file info JSON a phone's picker makes). */
    public String sendFile(String to, String type, String name, byte[] data, String info) throws Exception {
        String id = "msgId" + System.nanoTime();
        server.objects.put(Server.FILES + number + "/" + id, data);
        return send(id, to, type, name, data.length, info);
    }

    private String send(String id, String to, String type, String text, long fileSize) throws Exception {
        return send(id, to, type, text, fileSize, "");
    }

    private String send(String id, String to, String type, String text, long fileSize, String info) throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("msgId", id);
        m.put("from", number);
        m.put("to", to);
        m.put("msg", text);
        m.put("time", System.currentTimeMillis());
        m.put("msgType", type);
        m.put("msgInfo", info);
        m.put("alias", "");
        m.put("fileSize", fileSize);
        server.message(this, Server.JSON.writeValueAsString(m));
        return id;
    }

    /** Downloads the file of a message sent by a number, then deletes it from the bucket (as the app does). */
    public byte[] download(String from, String msgId) {
        return server.objects.remove(Server.FILES + Server.bare(from) + "/" + msgId);
    }

    public void read(String msgId) {
        server.seen(this, msgId);
    }

    public void typing(String to, boolean typing) {
        server.typing(this, to, typing);
    }

    public String call(String to) {
        callId = "call" + System.nanoTime();
        server.call(this, to, callId);
        return callId;
    }

    public void answer() {
        server.answer(this, callId);
    }

    public void decline() {
        server.hangUp(this, callId, true);
    }

    public void hangUp() {
        server.hangUp(this, callId, false);
    }

    public void hold(boolean hold) {
        server.hold(this, callId, hold);
    }

    public void signOut() {
        server.disconnect(this);
    }
}
