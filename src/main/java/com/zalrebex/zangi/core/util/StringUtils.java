/*
 * Small static string helpers: a null-or-empty check, four calls that each return the empty
 * string, number parsing that falls back to a caller's default instead of throwing, and random
 * letter-and-digit strings. The class keeps no state except one shared random generator, and it
 * cannot be instantiated.
 */
package com.zalrebex.zangi.core.util;

import java.security.SecureRandom;

/**
 * String helpers. empty()/emptyString()/getEmptyString()/getEmptyText() all give "", and
 * parseInt/toInt are the same parse with a default.
 */
public final class StringUtils {
    /**
     * 62 characters in all, so each position that randomString fills is one of 62 equally likely
     * choices.
     */
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static String empty() {
        return "";
    }

    public static String emptyString() {
        return "";
    }

    public static String getEmptyString() {
        return "";
    }

    public static String getEmptyText() {
        return "";
    }

    /**
     * Whitespace is trimmed first, so " 42 " gives 42; null, "", "4x" and anything beyond the long
     * range all give defaultValue.
     */
    public static long parseLong(String s, long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLongOrDefault(String s, long defaultValue) {
        return parseLong(s, defaultValue);
    }

    /**
     * Works like parseLong but within the int range, so "3000000000" gives defaultValue instead of
     * wrapping round.
     */
    public static int parseInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int toInt(String s, int defaultValue) {
        return parseInt(s, defaultValue);
    }

    /**
     * Random letters and digits of the given length.
     */
    public static String randomString(int length) {
        // A length of 0 gives ""; a negative length makes the StringBuilder constructor throw.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }
}
