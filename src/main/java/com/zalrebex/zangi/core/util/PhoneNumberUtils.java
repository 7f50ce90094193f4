package com.zalrebex.zangi.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Phone numbers and chat ids. A normalized number is the international number as digits only,
 * without "+" (e.g. "37491234567"); the country code the user signed up with ("zip code", e.g.
 * "374") is put in front of national numbers.
 */
public final class PhoneNumberUtils {
    private static final String TAG = PhoneNumberUtils.class.getCanonicalName();
    private static final String CHAT_DOMAIN = "@msg.chat.example";
    private static final String MISSED_CALLS_PREFS = "missed_calls";
    private static final String MISSED_CALLS_KEY = "missed_calls_map";

    private PhoneNumberUtils() {
    }

    /**
     * The part before "@", e.g. "37491234567@msg.chat.example" gives "37491234567".
     */
    public static String stripDomain(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        return at >= 0 ? jid.substring(0, at) : jid;
    }

    /**
     * Removes only the chat domain, so ids of other domains (groups) stay as they are.
     */
    public static String stripHawkDomain(String jid) {
        return jid != null && jid.endsWith(CHAT_DOMAIN) ? jid.substring(0, jid.length() - CHAT_DOMAIN.length()) : jid;
    }

    public static String stripJidDomain(String jid) {
        return stripDomain(jid);
    }

    public static String getNumberFromXmpp(String xmpp) {
        return stripDomain(xmpp);
    }

    public static String getNumberFromJid(String jid) {
        return stripDomain(jid);
    }

    /**
     * The number of a jid without a leading "+".
     */
    public static String getNumberWithoutPrefix(String jid) {
        String number = stripDomain(jid);
        return number != null && number.startsWith("+") ? number.substring(1) : number;
    }

    /**
     * "+" and the number of the jid, unless it already starts with "+".
     */
    public static String addPlusPrefix(String jid) {
        String number = stripDomain(jid);
        if (number == null || number.startsWith("+")) {
            return number;
        }
        return "+" + number;
    }

    /**
     * Digits of the international number: "+" or "00" mark an international number; a leading 0
     * (trunk prefix) or a short number (10 digits or fewer) gets the country code in front unless
     * it already starts with it. Returns null when the number has no digits.
     */
    public static String normalizeNumber(String number, String zipCode) {
        String n = stripDomain(number);
        if (n == null) {
            return null;
        }
        n = n.trim();
        boolean international = n.startsWith("+") || n.startsWith("00");
        String digits = n.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return null;
        }
        if (international) {
            return n.startsWith("00") ? digits.substring(2) : digits;
        }
        String zip = zipCode == null ? "" : zipCode.replaceAll("[^0-9]", "");
        if (digits.startsWith("0")) {
            digits = digits.replaceFirst("^0+", "");
            return digits.isEmpty() ? null : zip + digits;
        }
        if (!zip.isEmpty() && digits.length() <= 10 && !digits.startsWith(zip)) {
            return zip + digits;
        }
        return digits;
    }

    public static String getNumberDigits(String number, String zipCode) {
        return normalizeNumber(number, zipCode);
    }

    /**
     * The normalized number with "+" for display, or null when it is not a number.
     */
    public static String formatNumber(String number, String zipCode) {
        String normalized = normalizeNumber(number, zipCode);
        return normalized == null ? null : "+" + normalized;
    }

    /**
     * The normalized number as a long (the id of blocked numbers), or -1.
     */
    public static long toLongNumber(String number, String zipCode) {
        return StringUtils.parseLong(normalizeNumber(number, zipCode), -1L);
    }

    /**
     * The language if it is an ISO 639 code, else "en".
     */
    public static String validLanguageOrDefault(String language) {
        if (language != null && Arrays.asList(Locale.getISOLanguages()).contains(language.toLowerCase(Locale.US))) {
            return language.toLowerCase(Locale.US);
        }
        return "en";
    }

    /**
     * Missed calls per remote number, kept in shared preferences.
     */
    public static Map<String, Integer> getMissedCallsMap(Context context) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        String json = prefs(context).getString(MISSED_CALLS_KEY, null);
        if (json != null) {
            try {
                JSONObject o = new JSONObject(json);
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String key = it.next();
                    map.put(key, o.getInt(key));
                }
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
        return map;
    }

    public static void saveMissedCallsMap(Map<String, Integer> map, Context context) {
        prefs(context).edit().putString(MISSED_CALLS_KEY, new JSONObject(map).toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(MISSED_CALLS_PREFS, Context.MODE_PRIVATE);
    }
}
