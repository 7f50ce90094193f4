package com.zalrebex.vauxtalk.util;

import android.util.Base64;

import com.zalrebex.zangi.core.util.Logger;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a text with AES under a 16-character key into Base64, e.g. the invitation token of a
 * sticker invite link. Set the key, encrypt, then read the result. Also keeps the call feedback
 * (account and status) that the native service reports on a call's INFO event; no server of the
 * code takes it, so send() logs it.
 */
public class FeedbackSender {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static byte[] key;
	private static String result;
	private static String accountId;
	private static String status;

	public static void setKey(String newKey) {
		key = newKey.getBytes(UTF8);
	}

	public static void encrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			result = Base64.encodeToString(cipher.doFinal(text.getBytes(UTF8)), Base64.NO_WRAP);
		} catch (Exception e) {
			result = null;
		}
	}

	public static String getResult() {
		return result;
	}

	public static void setAccountId(String id) {
		accountId = id;
	}

	public static void setStatus(String newStatus) {
		status = newStatus;
	}

	public static void send() {
		Logger.i("FeedbackSender", "call feedback: account " + accountId + ", status " + status);
	}
}
