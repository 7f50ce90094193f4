/*
 * Holds preference key names as static string fields shared across the app.
 */
package com.zalrebex.zangi.core.util;

public class PreferenceKeys {

    /**
     * Most of these fields are public static but not final, so any code can reassign a key and
     * every later reader sees the new value.
     */
    public static String SERVER_EXPIRATION_TIME_MS = "onServerExpirationTimeMs";
    public static String REGISTRATION_ID = "registration_id";
    public static String APP_VERSION = "appVersion";
    public static String SDK_VERSION = "sdkVersion";
    public static final String NULL_KEY = null;
    public static String NEW_ZIP_CODE = "NEW_ZIP_CODE";
    public static String NEW_COUNTRY = "NEW_COUBTRY";
    public static String DISPLAY_SIZE = "DISPLAY_SIZE";
    public static  String TIME_REMINDER = "TIME_REMINDER";
    public static String FRAGMENT_CLOSE_TIME = "FRAGMENT_CLOSE_TIME";
    public static String LAST_USER_NAME_FORGOT = "LAST_USER_NAME_FORGOT";
    public static String CONTINUE_TIMER_VERIFY = "CONTINUE_TIMER_VERIFY";
    public static String IS_FROM_AUDIO_PIN_VERIFY = "IS_FROM_AUDIO_PIN_VERIFY";
    public static String IS_FROM_AUDIO_PIN_FORGOT = "IS_FROM_AUDIO_PIN_FORGOT";
    public static String IS_VALID_NUMBER = "IS_VALID_NUMBER";
    public static String VALID_NUMBER_FOR_VERIFY_PAGE = "VALID_NUMBER_FOR_VERIFY_PAGE";
    public static final String DEFAULT_PASSWORD = "";
}
