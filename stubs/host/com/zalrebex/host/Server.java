/*
 * Serves the app's HTTP requests and relays chat and call events between connected phones, all
 * from memory in this JVM. get() builds the single instance and starts listening. Each accepted
 * connection runs on its own pooled daemon thread, which parses HTTP/1.1 requests one after
 * another. handle() then routes each request by its Host: amazonaws.com hosts go to the object
 * store, maps.googleapis.com to a drawn image, and every other host to api(), which is
 * synchronized and answers a JSON status, message and body. The relay methods, called from Phone,
 * turn each action into Phone.on events on the phones listed in the online map.
 */
package com.zalrebex.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the servers the app reaches, which can't be had here: the API of api.voip.example,
 * www.voip.example and voip.example, Amazon S3 (s3.amazonaws.com, path and virtual-host style, as
 * aws-android-sdk-s3 sends it) and the Google static map image. One in-process server on
 * 127.0.0.1:443 (TLS with the stand-in certificate stubs/host/standin.p12) and 127.0.0.1:80; the
 * hosts file stubs/host/hosts points those names here. It keeps users, codes, balances, contacts,
 * blocked lists, profiles, sticker packs, missed calls and objects in memory and works each answer
 * out from the request. A code it makes for a number goes to that number's SMS outbox, which the
 * phone side (tests, runner) reads. Messages and calls are relayed between connected {@link Phone}s.
 */
public final class Server {
    static final ObjectMapper JSON = new ObjectMapper();
    static final String FILES = "whitel/vauxtalk/vauxtalkfiletransfer/";
    private static Server instance;

    public static final class User {
        public String password, firstName = "", lastName = "", img = "";
        public boolean showOnline = true;
        public double balance = 0.5;
        public long lastSeen;
        public final Set<String> blocked = new LinkedHashSet<>();
        public final List<Map<String, Object>> contacts = new ArrayList<>(), missed = new ArrayList<>();
        public final List<Integer> stickers = new ArrayList<>();
        /** Roaming numbers by country (ISO code), and the country whose number is active. */
        public final Map<String, String> roaming = new LinkedHashMap<>();
        public String roamingActive;
        /** Free sticker packs offered for sharing and for inviting (1: on), as the registration's settings tell. */
        public int stShare, stInvite;
        /** Whether the user's contacts hear that the user joined (setusersettings). */
        public boolean notifyJoins = true;
        /** Free call time earned, in seconds. */
        public long freeSeconds;
        final List<String> queue = new ArrayList<>();
    }

    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** Texts sent to each number as SMS, oldest first; "voice:" + number for codes read out in a call. */
    public final Map<String, List<String>> outbox = new ConcurrentHashMap<>();
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** Call-out rates: dialling prefix, country, destination, price a minute; the longest prefix wins, calls between users are free. */
    public final List<String[]> rates = new ArrayList<>();
    /** Sticker packs: stickerPackageId, name, desc, price, free, tab. */
    public final List<Map<String, Object>> packs = new ArrayList<>();
    /** Prepaid cards and promo codes not yet used: code, credit it adds. */
    public final Map<String, Double> cards = new ConcurrentHashMap<>();
    public String country = "AM";
    final Map<String, String> codes = new ConcurrentHashMap<>(), sessions = new ConcurrentHashMap<>();
    final Map<String, Integer> codeCount = new ConcurrentHashMap<>();
    final Map<String, Phone> online = new ConcurrentHashMap<>();
    final Map<String, String[]> msgs = new ConcurrentHashMap<>();   // msgId: from, to, delivered
    final Map<String, Phone[]> calls = new ConcurrentHashMap<>();   // callId: caller, callee
    final Set<String> answered = ConcurrentHashMap.newKeySet();
    final Map<String, List<byte[]>> uploads = new ConcurrentHashMap<>();
    private final Random random = new Random();

    private Server() {
        rates.add(new String[]{"1", "US", "United States", "0.012"});
        rates.add(new String[]{"44", "GB", "United Kingdom", "0.025"});
        rates.add(new String[]{"374", "AM", "Armenia", "0.09"});
        rates.add(new String[]{"3749", "AM", "Armenia mobile", "0.12"});
        pack(1, "Smileys", "0", true, "free");
        pack(2, "Cats", "0.99", false, "new");
    }

    private void pack(int id, String name, String price, boolean free, String tab) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("stickerPackageId", id);
        p.put("name", name);
        p.put("desc", name + " stickers");
        p.put("price", price);
        p.put("free", free);
        p.put("tab", tab);
        packs.add(p);
    }

    /** The one server of this JVM, listening from the first call on. */
    public static synchronized Server get() {
        if (instance == null) {
            Server s = new Server();
            s.listen();
            instance = s;
        }
        return instance;
    }

    private void listen() {
        try {
            InetAddress lo = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            // another JVM of this machine (a parallel build, the runner) may hold the ports for a while
            for (int i = 0; ; i++) {
                ServerSocket https = null;
                try {
                    https = tls.getServerSocketFactory().createServerSocket(443, 50, lo);
                    ServerSocket http = new ServerSocket(80, 50, lo);
                    accept(https);
                    accept(http);
                    return;
                } catch (BindException e) {
                    if (https != null) https.close();
                    if (i == 600) throw e;
                    if (i == 0) System.err.println("stand-in server: waiting for ports 443 and 80 of 127.0.0.1");
                    Thread.sleep(1000);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server", e);
        }
    }

    /** Adds a user or gives it a new password (the state a sign-up leaves). */
    public User user(String number, String password) {
        User u = users.computeIfAbsent(number, n -> new User());
        u.password = password;
        return u;
    }

    /** Connects a second phone for a user (made if absent), as its owner signing in elsewhere. */
    public Phone phone(String number) {
        if (!users.containsKey(number)) user(number, "pw" + number);
        Phone p = new Phone(this, number);
        connect(p);
        return p;
    }

    /** The last code texted to a number, or null. */
    public String lastSms(String number) {
        List<String> l = outbox.get(number);
        return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** An SMS-DELIVER PDU (GSM 7-bit) of a text from a number, as the phone side hands SMS to the app. */
    public static byte[] pdu(String from, String text) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        o.write(4);
        o.write(from.length());
        o.write(0x81);
        String d = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < d.length(); i += 2) o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        o.write(0);
        o.write(0);
        o.write(new byte[]{0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        o.write(text.length());
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) o.write(acc & 0xff);
        }
        if (bits > 0) o.write(acc);
        return o.toByteArray();
    }

    static String bare(String jid) {
        if (jid == null) return "";
        int at = jid.indexOf('@');
        return (at < 0 ? jid : jid.substring(0, at)).replace("+", "").trim();
    }

    // ---- HTTP/1.1 (own, since com.sun.net.httpserver rewrites header names such as ETag)

    static final class Ex {
        String method, host, path, query;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER), out = new LinkedHashMap<>();
        byte[] body, reply = new byte[0];
        int code = 200;
        boolean head;
    }

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in server");
        t.setDaemon(true);
        return t;
    });

    private void accept(ServerSocket ss) {
        pool.execute(() -> {
            while (true) {
                try {
                    Socket s = ss.accept();
                    pool.execute(() -> connection(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void connection(Socket socket) {
        try (Socket so = socket) {
            InputStream in = new BufferedInputStream(so.getInputStream());
            OutputStream out = so.getOutputStream();
            for (String line; (line = line(in)) != null && !line.isEmpty(); ) {
                Ex ex = new Ex();
                String[] rl = line.split(" ");
                URI uri = new URI(rl[1]);
                ex.method = rl[0];
                ex.head = ex.method.equals("HEAD");
                ex.path = uri.getPath();
                ex.query = uri.getRawQuery();
                for (String h; !(h = line(in)).isEmpty(); )
                    ex.headers.put(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
                ex.host = String.valueOf(ex.headers.get("Host")).replaceAll(":\\d+$", "");
                if ("100-continue".equalsIgnoreCase(ex.headers.get("Expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes());
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if ("chunked".equalsIgnoreCase(ex.headers.get("Transfer-Encoding"))) {
                    for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) body.write(bytes(in, n));
                    line(in);
                } else {
                    body.write(bytes(in, Integer.parseInt(ex.headers.getOrDefault("Content-Length", "0"))));
                }
                ex.body = body.toByteArray();
                handle(ex);
                StringBuilder h = new StringBuilder("HTTP/1.1 " + ex.code + " X\r\n");
                ex.out.putIfAbsent("Content-Length", String.valueOf(ex.reply.length));
                for (Map.Entry<String, String> e : ex.out.entrySet()) h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
                // head and body in one write: as two TLS records, the client's read of the body
                // now and then waited for bytes that had come (until its socket timed out)
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                all.write(h.append("\r\n").toString().getBytes("UTF-8"));
                if (!ex.head) all.write(ex.reply);
                out.write(all.toByteArray());
                out.flush();
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return s.length() == 0 ? null : s.toString();
            if (c != '\r') s.append((char) c);
        }
        return s.toString();
    }

    private static byte[] bytes(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0, r; off < n; off += r) if ((r = in.read(b, off, n - off)) < 0) throw new IOException("cut");
        return b;
    }

    void handle(Ex ex) {
        try {
            byte[] in = ex.body;
            if (ex.host.endsWith("amazonaws.com")) {
                s3(ex, in);
            } else if (ex.host.equals("maps.googleapis.com")) {
                staticMap(ex);
            } else {
                String path = ex.path, sid = null;
                String ctype = String.valueOf(ex.headers.get("Content-Type"));
                Map<String, String> p = ctype.contains("form") ? form(new String(in, "UTF-8"))
                        : Collections.singletonMap("json", new String(in, "UTF-8"));
                for (String kv : String.valueOf(ex.headers.get("Cookie")).split(";"))
                    if (kv.trim().startsWith("sid=")) sid = kv.trim().substring(4);
                String user = sid == null ? null : sessions.get(sid);
                String answer = request(path, p, user);
                if (path.endsWith("/register") && answer.contains("\"dummy\":false")) ex.out.put("Set-Cookie", "sid=" + session(p.get("username")) + "; Path=/");
                reply(ex, 200, "application/json", answer.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.code = 500;
            ex.reply = String.valueOf(e).getBytes();
        }
    }

    /** A new session of a signed-in user: its cookie value. */
    String session(String number) {
        String s = UUID.randomUUID().toString();
        sessions.put(s, bare(number));
        return s;
    }

    static Map<String, String> form(String body) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (String kv : body.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static void reply(Ex ex, int code, String type, byte[] body) {
        if (type != null) ex.out.put("Content-Type", type);
        ex.code = code;
        ex.reply = body;
    }

    // ---- the API: each answer is {"status","message","body"}

    static String result(Object body) {
        return result(true, null, body);
    }

    static String fail(String message) {
        return result(false, message, null);
    }

    static String result(boolean ok, String message, Object body) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", ok ? "SUCCESS" : "FAILED");
        r.put("message", message);
        r.put("body", body);
        try {
            return JSON.writeValueAsString(r);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** How many users own this sticker pack. */
    long owners(Integer pack) {
        return users.values().stream().filter(x -> x.stickers.contains(pack)).count();
    }

    /** The rate row for a number (longest prefix), or null. */
    String[] rate(String number) {
        String[] best = null;
        for (String[] r : rates) if (bare(number).startsWith(r[0]) && (best == null || r[0].length() > best[0].length())) best = r;
        return best;
    }

    double price(String number) {
        String[] r = rate(number);
        return users.containsKey(bare(number)) ? 0 : r == null ? -1 : Double.parseDouble(r[3]);
    }

    private String code(String number, boolean voice) {
        String day = number + "@" + (System.currentTimeMillis() / 86400000L);
        if (codeCount.merge(day, 1, Integer::sum) > 5) return fail("daily limit reached");
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(number, code);
        outbox.computeIfAbsent((voice ? "voice:" : "") + number, k -> new ArrayList<>()).add("VauxTalk code " + code);
        return result(voice ? "call" : "sms");
    }

    /** An API request by URL or path (the engine's relative ones are names); user is the signed-in number or null. */
    public String request(String url, Map<String, String> p, String user) throws Exception {
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (url.contains("/rates/")) {
            p = new HashMap<>(p);
            p.put("phone", name);
            name = url.contains("PhoneCountry") ? "countryprice" : "phonerates";
        }
        return api(name, p, user);
    }

    /** One API request: the name is the last path segment; user is the signed-in number or null. */
    @SuppressWarnings("unchecked")
    public synchronized String api(String name, Map<String, String> p, String user) throws Exception {
        User u = user == null ? null : users.get(user);
        String number = bare(p.get("username"));
        switch (name) {
            case "getverify":
                return number.matches("\\d{7,15}") ? code(number, "audio".equals(p.get("audio"))) : fail("Invalid number.");
            case "setverify": {
                if (p.get("verifycode") == null || !p.get("verifycode").equals(codes.get(number))) return fail("Pin code is not valid");
                if (p.containsKey("password")) {
                    user(number, p.get("password"));
                    codes.remove(number);
                }
                return result("");
            }
            case "register": {
                User r = users.get(number);
                // a number not signed up yet is verified first: its code goes out by SMS
                if (r == null && number.matches("\\d{7,15}")) {
                    String sent = code(number, false);
                    return sent.contains("FAILED") ? sent : result(map("dummy", true));
                }
                return r == null || !r.password.equals(p.get("password")) ? fail("Invalid ID or password.") : result(map("dummy", false));
            }
            case "isuserregistered":
                return result(users.containsKey(bare(p.get("number"))));
            case "checknumber": {
                String cc = String.valueOf(p.get("countryCode")), n = number.replaceFirst("^0+", "");
                if (!n.matches("\\d{4,14}")) return result("INVALID");
                String full = n.startsWith(cc) ? n : cc + n;
                return result(users.containsKey(full) ? full : "NONE");
            }
            case "location2":
                return result(map("countryCode", country));
            case "settings":
                return result(map("msg.host", "msg.chat.example", "msg.port", "443", "sp.host", "sip2.chat.example",
                        "sp.port", "5060", "signal.host", "media.example", "signal.port", "443"));
            case "text":
                return result(map(String.valueOf(p.get("textId")), "VauxTalk (" + p.get("language") + ")"));
            case "phonerates": {
                String[] r = rate(p.get("phone"));
                return r == null ? fail("No rate for " + p.get("phone"))
                        : result(map("rates", Collections.singletonList(map("description", r[2], "phoneCode", r[0]))));
            }
            case "countryprice": {
                List<Object> prices = new ArrayList<>();
                for (String[] r : rates)
                    if (r[1].equalsIgnoreCase(p.get("country")) || r[2].equalsIgnoreCase(p.get("country")))
                        prices.add(map("code", r[0], "destination", r[2], "price", Double.parseDouble(r[3])));
                return prices.isEmpty() ? fail("No rates for " + p.get("country")) : result(map("country", p.get("country"), "prices", prices));
            }
            case "getCallPrice": {
                double price = price(p.get("number"));
                return price < 0 ? fail("No rate") : result(map("balance", price, "currencyCode", "USD"));
            }
            case "getpackage":
            case "packagebycountryvirus":
            case "getmystickers": {
                List<Object> list = new ArrayList<>();
                // the store's tabs: every pack's own tab, then "top" (the packs users own most, most owned first)
                Set<String> tabs = new LinkedHashSet<>();
                List<Map<String, Object>> order = new ArrayList<>(packs);
                if ("top".equals(p.get("tab"))) order.sort(Comparator.comparingLong(pk -> -owners((Integer) pk.get("stickerPackageId"))));
                for (Map<String, Object> pk : order) {
                    Map<String, Object> s = new LinkedHashMap<>(pk);
                    tabs.add((String) s.remove("tab"));
                    s.put("purchased", u != null && u.stickers.contains((Integer) pk.get("stickerPackageId")));
                    if (name.equals("getpackage") && String.valueOf(pk.get("stickerPackageId")).equals(p.get("stickerPackageId"))) return result(s);
                    boolean top = "top".equals(p.get("tab")) && owners((Integer) pk.get("stickerPackageId")) > 0;
                    if (name.equals("getmystickers") ? (Boolean) s.get("purchased") : p.get("tab") == null || top || p.get("tab").equals(pk.get("tab")))
                        list.add(name.equals("getmystickers") ? pk.get("stickerPackageId") : s);
                }
                if (!name.equals("packagebycountryvirus")) return name.equals("getpackage") ? fail("No such package") : result(list);
                tabs.add("top");
                List<Object> tabInfo = new ArrayList<>();
                for (String t : tabs) tabInfo.add(map("key", t, "value", t.substring(0, 1).toUpperCase() + t.substring(1)));
                // banners: the packs that have a banner image stored (android/<id>/baners/<density>/baner.png)
                List<Object> banners = new ArrayList<>();
                for (Map<String, Object> pk : packs)
                    for (String k : objects.keySet())
                        if (k.startsWith("example-stickers-bucket/android/" + pk.get("stickerPackageId") + "/baners/") && banners.add(map("stickerPackageId", pk.get("stickerPackageId")))) break;
                return result(map("tabInfo", tabInfo, "banners", banners, "stickers", list));
            }
        }
        if (u == null) return fail("Not logged in.");
        switch (name) {
            case "getuserbalance":
                return result(map("balance", u.balance, "currencyCode", "USD"));
            case "getaudiosettings":
                return result(map("headsetOff", false, "updateTs", 0));
            case "getmissedcalls": {
                List<Map<String, Object>> l = new ArrayList<>(u.missed);
                u.missed.clear();
                return result(l);
            }
            case "profileGet": {
                User o = users.get(number);
                return o == null ? fail("No such user") : result(map("firstName", o.firstName, "lastName", o.lastName, "img", o.img));
            }
            case "profileEdit":
                u.firstName = p.get("fName");
                u.lastName = p.get("lName");
                u.img = p.get("img") == null ? "" : p.get("img");
                return result(true);
            case "blockcontacts": {
                List<String> l = p.get("contacts") == null ? new ArrayList<>() : JSON.readValue(p.get("contacts"), List.class);
                String action = String.valueOf(p.get("action"));
                for (String n : l) {
                    if (action.equals("add")) u.blocked.add(bare(n));
                    if (action.equals("remove")) u.blocked.remove(bare(n));
                }
                if (action.equals("removeall")) u.blocked.clear();
                return action.equals("get") ? result(new ArrayList<>(u.blocked)) : result(true);
            }
            case "checkNumbers": {
                List<String> l = JSON.readValue(p.get("contacts"), List.class), r = new ArrayList<>();
                for (String n : l) if (users.containsKey(bare(n))) r.add(n);
                return result(r);
            }
            case "importcontacts":
            case "addcontacts":
            case "updatecontacts": {
                List<Map<String, Object>> l = JSON.readValue(p.get("json"), List.class);
                for (Map<String, Object> c : l) {
                    u.contacts.removeIf(o -> c.get("id") != null && c.get("id").equals(o.get("id")));
                    if (c.get("id") == null) c.put("id", (long) u.contacts.size() + 1);
                    List<Map<String, Object>> nums = (List<Map<String, Object>>) c.get("numbers");
                    boolean any = false;
                    for (Map<String, Object> n : nums == null ? new ArrayList<Map<String, Object>>() : nums) {
                        boolean z = users.containsKey(bare(String.valueOf(n.get("number"))));
                        n.put("zangi", z);
                        any |= z;
                    }
                    c.put("zangi", any);
                    c.put("modifiedDate", System.currentTimeMillis());
                    u.contacts.add(c);
                }
                return name.equals("importcontacts") ? result(map("contacts", l, "syncTyme", System.currentTimeMillis())) : result(l);
            }
            case "diffcontacts2": {
                long since = Long.parseLong(p.values().iterator().next());
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> c : u.contacts) if (((Number) c.get("modifiedDate")).longValue() > since) l.add(c);
                return result(map("contacts", l, "syncTyme", System.currentTimeMillis()));
            }
            case "deletecontacts": {
                List<Object> ids = JSON.readValue(p.get("contacts"), List.class);
                u.contacts.removeIf(c -> ids.contains(c.get("id")));
                return result(true);
            }
            case "setusersettings":
                u.notifyJoins = "1".equals(p.get("join"));
                return result(true);
            case "addtofavorite2":
            case "registerpushnotification":
            case "unregistrpushnotification":
            case "rateuser":
            case "share":
            case "stshare":
                return result(name.startsWith("add") || name.contains("push") ? "OK" : (Object) true);
            case "sendsms":
                outbox.computeIfAbsent(bare(p.get("to")), k -> new ArrayList<>()).add(p.get("message"));
                return result("sent");
            case "callback":
                return price(p.get("callee")) < 0 ? fail("No rate") : result("calling");
            case "chargingCard": {
                // a prepaid card or promo code issued here adds its credit once
                Double credit = p.get("card") == null ? null : cards.remove(p.get("card").trim());
                if (credit != null) u.balance += credit;
                return result(credit != null);
            }
            case "androidpayments": {
                // a sticker pack bought with the balance: charged when the balance covers its price
                for (Map<String, Object> pk : packs)
                    if (String.valueOf(pk.get("stickerPackageId")).equals(p.get("bucketId"))) {
                        double price = Double.parseDouble(String.valueOf(pk.get("price")));
                        Integer id = (Integer) pk.get("stickerPackageId");
                        if (u.stickers.contains(id)) return result(true);
                        if (u.balance < price) return result(false);
                        u.balance -= price;
                        u.stickers.add(id);
                        return result(true);
                    }
                return fail("No such package");
            }
            case "getroaminglistiso": {
                List<Object> l = new ArrayList<>();
                for (Map.Entry<String, String> e : u.roaming.entrySet()) l.add(map("country", e.getKey(), "number", e.getValue(), "active", e.getKey().equals(u.roamingActive)));
                return result(l);
            }
            case "editroamingnumberiso": {
                Map<String, Object> r = JSON.readValue(p.get("roamingNumber"), Map.class);
                String c = String.valueOf(r.get("country")), n = bare(String.valueOf(r.get("number")));
                if (!c.matches("[A-Z]{2}") || !n.matches("\\d{7,15}")) return fail("Invalid roaming number");
                u.roaming.put(c, n);
                if (u.roamingActive == null) u.roamingActive = c;
                return result("OK");
            }
            case "deleteroamingnumberiso":
            case "setroamingactiveiso": {
                String c = p.get("country");
                if (!u.roaming.containsKey(c)) return fail("No roaming number for " + c);
                if (name.startsWith("delete")) u.roaming.remove(c);
                if (name.startsWith("set")) u.roamingActive = c;
                else if (c.equals(u.roamingActive)) u.roamingActive = null;
                return result("OK");
            }
            case "getUserMining":
                return result(String.valueOf(u.freeSeconds));
            case "androidPurchases":
            case "checkPurchasesLimit":
                // no store purchase is ever confirmed here: billing stays unpaid
                return fail("Not verified");
        }
        return fail("Unknown request " + name);
    }

    // ---- relay between phones

    void connect(Phone p) {
        online.put(p.number, p);
        users.get(p.number).lastSeen = 0;
        List<String> queued;
        synchronized (this) {
            queued = new ArrayList<>(users.get(p.number).queue);
            users.get(p.number).queue.clear();
        }
        for (String m : queued) p.on(301, null, m, null, null);
    }

    void disconnect(Phone p) {
        if (online.remove(p.number, p) && users.containsKey(p.number)) users.get(p.number).lastSeen = System.currentTimeMillis();
    }

    /** A message from a phone: acknowledged to the sender, passed on or queued for the addressee. */
    @SuppressWarnings("unchecked")
    void message(Phone from, String json) {
        try {
            message(from, (Map<String, Object>) JSON.readValue(json, Map.class));
        } catch (IOException e) {
            throw new IllegalArgumentException(json, e);
        }
    }

    private void message(Phone from, Map<String, Object> m) throws IOException {
        String to = bare((String) m.get("to")), id = (String) m.get("msgId");
        User r = users.get(to);
        boolean blocked = r != null && r.blocked.contains(from.number);
        from.on(307, null, JSON.writeValueAsString(map("msgId", id, "internal", r != null, "blocked", blocked)), null, null);
        if (!msgs.containsKey(id) && r != null && !blocked) {
            msgs.put(id, new String[]{from.number, to, ""});
            Map<String, Object> out = new LinkedHashMap<>();
            for (String k : new String[]{"msgId", "from", "to", "msg", "time", "msgType", "msgInfo", "alias", "fileSize"})
                if (m.get(k) != null) out.put(k, m.get(k));
            out.put("from", from.number + "@msg.chat.example");
            String s = JSON.writeValueAsString(out);
            Phone p = online.get(to);
            if (p != null) p.on(301, null, s, null, null);
            else synchronized (this) {
                r.queue.add(s);
            }
        }
    }

    /** The addressee got a message: its sender hears it was delivered. */
    void delivered(String msgId) {
        String[] m = msgs.get(msgId);
        if (m == null || !m[2].isEmpty()) return;
        m[2] = "delivered";
        Phone p = online.get(m[0]);
        if (p != null) p.on(302, null, "{\"msgId\":\"" + msgId + "\"}", null, null);
    }

    /** Status of a message the sender still waits for: 309 when delivered, else 308 with 1 if held here. */
    void check(Phone from, String msgId) {
        String[] m = msgs.get(msgId);
        if (m != null && !m[2].isEmpty()) from.on(309, null, "{\"msgId\":\"" + msgId + "\"}", null, null);
        else from.on(308, null, "{\"msgId\":\"" + msgId + "\",\"status\":" + (m == null ? 0 : 1) + "}", null, null);
    }

    /** The reader saw a message: its sender hears it (310 SEEN) and the reader gets the receipt (311). */
    void seen(Phone reader, String msgId) {
        String[] m = msgs.get(msgId);
        if (m == null) return;
        Phone p = online.get(m[0]);
        if (p != null) p.on(310, "ZLMessage_SEEN", "{\"msgId\":\"" + msgId + "\",\"from\":\"" + reader.number + "\"}", null, null);
        reader.on(311, "ZLMessage_SEEN", "{\"msgId\":\"" + msgId + "\",\"from\":\"" + m[0] + "\"}", null, null);
    }

    void typing(Phone from, String to, boolean typing) {
        Phone p = online.get(bare(to));
        if (p != null) p.on(310, typing ? "ZLMessage_COMPOSING" : "ZLMessage_PAUSED", "{\"from\":\"" + from.number + "\"}", null, null);
    }

    void status(Phone asker, String number) {
        User u = users.get(bare(number));
        if (u == null) return;
        boolean on = online.containsKey(bare(number)) && u.showOnline;
        long ago = on || u.lastSeen == 0 || !u.showOnline ? -1 : (System.currentTimeMillis() - u.lastSeen) / 1000;
        asker.on(310, "ZLUser_ONLINESTATUS", "{\"from\":\"" + bare(number) + "\",\"alias\":\"" + bare(number) + "\",\"status\":" + (on ? 1 : 0) + ",\"lastActivity\":" + ago + "}", null, null);
    }

    /** A call: rings the called phone; one who isn't there gets a missed call. */
    void call(Phone from, String to, String callId) {
        to = bare(to);
        User u = users.get(to);
        Phone p = online.get(to);
        if (u == null) {
            from.on(134, null, null, callId, to);
        } else if (u.blocked.contains(from.number)) {
            from.on(133, null, null, callId, to);
        } else if (p == null) {
            u.missed.add(map("from", from.number, "alias", "", "time", System.currentTimeMillis()));
            from.on(133, null, null, callId, to);
        } else if (p.callId != null) {
            from.on(130, null, null, callId, to);
        } else {
            calls.put(callId, new Phone[]{from, p});
            p.callId = callId;
            p.on(122, null, null, callId, from.number);
            from.on(124, null, null, callId, to);
        }
    }

    /** A call out to a phone number through the gateway: none without a rate, refused without credit for a minute, else it rings. */
    void callOut(Phone from, String to, String callId) {
        to = bare(to).replaceFirst("^00", "");
        double price = price(to);
        from.on(price < 0 ? 134 : users.get(from.number).balance < price ? 135 : 124, null, null, callId, to);
    }

    void answer(Phone by, String callId) {
        Phone[] c = calls.get(callId);
        if (c == null || c[1] != by || !answered.add(callId)) return;
        c[0].on(203, null, null, callId, by.number);
        c[0].on(125, null, null, callId, by.number);
    }

    /** Ends a call from one side: the other hears CLOSED once answered, else CANCELED or DECLINE. */
    void hangUp(Phone by, String callId, boolean decline) {
        Phone[] c = calls.remove(callId);
        if (c == null) return;
        boolean up = answered.remove(callId);
        Phone other = c[0] == by ? c[1] : c[0];
        c[0].callId = c[1].callId = null;
        other.on(up ? 127 : c[0] == by ? 129 : decline ? 128 : 130, null, null, callId, by.number);
    }

    void hold(Phone by, String callId, boolean hold) {
        Phone[] c = calls.get(callId);
        if (c == null) return;
        by.on(hold ? 138 : 140, null, null, callId, null);
        (c[0] == by ? c[1] : c[0]).on(hold ? 142 : 143, null, null, callId, by.number);
    }

    // ---- S3: the object key is the path (bucket first), taken from the Host for virtual-host style

    private void s3(Ex ex, byte[] in) throws Exception {
        // No request signature, credential or bucket policy is checked here, and the aws-chunked
        // chunk signatures are dropped unread; S3 rejects unsigned or wrongly signed requests to a
        // private bucket.
        String method = ex.method, q = ex.query, host = ex.host;
        String path = ex.path.substring(1);
        if (!host.startsWith("s3.") && !host.startsWith("s3-")) path = host.substring(0, host.indexOf(".s3")) + "/" + path;
        Map<String, String> query = q == null ? new HashMap<>() : form(q);
        if ("aws-chunked".equals(ex.headers.get("Content-Encoding"))) in = unchunk(in);
        String upload = query.get("uploadId");
        byte[] obj = objects.get(path);
        if (method.equals("POST") && query.containsKey("uploads")) {
            String id = UUID.randomUUID().toString();
            uploads.put(id, new ArrayList<>());
            xml(ex, 200, "InitiateMultipartUploadResult", "<Bucket>" + path.split("/")[0] + "</Bucket><Key>" + path.substring(path.indexOf('/') + 1) + "</Key><UploadId>" + id + "</UploadId>");
        } else if (upload != null && method.equals("PUT")) {
            // An uploadId this server did not issue gives null parts here, and the request ends as
            // a 500 from handle, where S3 answers 404 NoSuchUpload.
            List<byte[]> parts = uploads.get(upload);
            int n = Integer.parseInt(query.get("partNumber"));
            while (parts.size() < n) parts.add(null);
            parts.set(n - 1, in);
            ex.out.put("ETag", etag(in));
            reply(ex, 200, null, new byte[0]);
        } else if (upload != null && method.equals("POST")) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // The part list in the request body is ignored, and every uploaded part is joined in
            // part-number order, while S3 assembles only the parts that the body lists. A part
            // number that was skipped stays null here and makes the write fail.
            for (byte[] b : uploads.remove(upload)) all.write(b);
            objects.put(path, all.toByteArray());
            // The Key here keeps the bucket as its first segment, and the ETag is the MD5 of the
            // whole object. S3 returns the key without its bucket, and for a multipart object an
            // ETag built from the parts' digests with a -count suffix.
            xml(ex, 200, "CompleteMultipartUploadResult", "<Key>" + path + "</Key><ETag>" + etag(all.toByteArray()) + "</ETag>");
        } else if (upload != null) {
            uploads.remove(upload);
            reply(ex, 204, null, new byte[0]);
        } else if (method.equals("PUT")) {
            objects.put(path, in);
            ex.out.put("ETag", etag(in));
            reply(ex, 200, null, new byte[0]);
        } else if (method.equals("DELETE")) {
            objects.remove(path);
            reply(ex, 204, null, new byte[0]);
        } else if (obj != null) {
            String range = ex.headers.get("Range");
            int from = 0, to = obj.length - 1;
            if (range != null) {
                // Only bytes=start-end and bytes=start- are read. A suffix range such as
                // bytes=-500, which S3 serves as the last 500 bytes, fails to parse. A start past
                // the end fails in copyOfRange. Both end as a 500, where S3 answers 416.
                String[] r = range.replace("bytes=", "").split("-", -1);
                from = Integer.parseInt(r[0]);
                if (!r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
                ex.out.put("Content-Range", "bytes " + from + "-" + to + "/" + obj.length);
            }
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            ex.out.put("ETag", etag(obj));
            // Last-Modified is the time of this request, not the upload time that S3 reports, so
            // it changes on every read while the ETag stays the same.
            ex.out.put("Last-Modified", http.format(new Date()));
            reply(ex, range != null ? 206 : 200, "application/octet-stream", Arrays.copyOfRange(obj, from, to + 1));
        } else if (isFolder(path)) {
            // A bucket, or a prefix with no object of its own, answers a GET with 200 and an empty
            // body. S3 lists a bucket in a ListBucketResult and answers a bare prefix with 404
            // NoSuchKey.
            reply(ex, 200, null, new byte[0]);
        } else {
            xml(ex, 404, "Error", "<Code>NoSuchKey</Code><Message>The specified key does not exist.</Message><Key>" + path + "</Key>");
        }
    }

    /** A bucket, or a prefix of stored objects (what a bucket name with slashes comes to). */
    private boolean isFolder(String path) {
        String dir = path.endsWith("/") ? path : path + "/";
        if (!path.contains("/") || FILES.startsWith(dir) || "example-stickers-bucket/".equals(dir)) return true;
        for (String k : objects.keySet()) if (k.startsWith(dir)) return true;
        return false;
    }

    private static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int eol = i;
            while (in[eol] != '\r') eol++;
            int size = Integer.parseInt(new String(in, i, eol - i).split(";")[0], 16);
            if (size == 0) break;
            out.write(in, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String etag(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder("\"");
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", x));
        return s.append('"').toString();
    }

    private static void xml(Ex ex, int code, String root, String inner) throws IOException {
        String s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">" + inner + "</" + root + ">";
        reply(ex, code, "application/xml", s.getBytes("UTF-8"));
    }

    // ---- static map: a plain placeholder of the asked size with the marker in the middle

    private void staticMap(Ex ex) throws Exception {
        // Only the size parameter is read, as width x height, with 200x200 when it is absent.
        // Center, zoom and markers are ignored, so every request of one size gets the same tiled
        // image with a small square at its middle, where the Static Maps API draws the place asked
        // for. A size that is not two numbers ends as a 500.
        Map<String, String> q = form(String.valueOf(ex.query));
        String[] size = String.valueOf(q.getOrDefault("size", "200x200")).split("x");
        int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                img.setRGB(x, y, Math.abs(x - w / 2) < 4 && Math.abs(y - h / 2) < 4 ? 0xD03030 : (x / 20 + y / 20) % 2 == 0 ? 0xE8E4DC : 0xD4E6C8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        reply(ex, 200, "image/png", out.toByteArray());
    }
}
