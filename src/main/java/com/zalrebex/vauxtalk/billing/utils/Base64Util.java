package com.zalrebex.vauxtalk.billing.utils;

import android.util.Base64;

/**
 * Base64 for the billing code: the developer payload sent with a purchase and the store's public
 * key and signatures.
 */
public class Base64Util {

    public static String encode(byte[] source) {
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }

    public static byte[] decode(String source) {
        return Base64.decode(source, Base64.DEFAULT);
    }
}
