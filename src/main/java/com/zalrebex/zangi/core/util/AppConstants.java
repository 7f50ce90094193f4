/*
 * Gathers the string names and fixed values that other classes look up here instead of spelling
 * them out; nothing in it changes at run time. Every field is a compile-time constant, the
 * prefixed actions and the aliases included. Java therefore copies each value into the classes
 * that read it, and a change here reaches them only when they are rebuilt. The strings fall into
 * three groups: broadcast actions, plain keys, and aliases that reuse a string from the first two.
 * The ints serve as request and notification codes, and the booleans gate features.
 */
package com.zalrebex.zangi.core.util;

/**
 * Names and switches shared by the core and the app. Broadcast actions (and the extras named
 * like them) are "com.zalrebex.vauxtalk." + their name; preference, setting and extra keys are
 * their own names; the feature switches turn on the features the app has. defaultRequestCode is
 * the key of the bundled sticker pack (its stickers are 1000_*). The billing key is left empty:
 * purchases are not verified here.
 */
public final class AppConstants {

    /**
     * Private, so the prefix is reachable only through the constants built from it;
     * ACTION_MISSED_CALL, for example, is "com.zalrebex.vauxtalk.ACTION_MISSED_CALL". Changing the
     * prefix renames every action at once, and a broadcast sent under the old string no longer
     * reaches a receiver registered under the new one.
     */
    private static final String ACTION_PREFIX = "com.zalrebex.vauxtalk.";
    // The app's signature permission: only apps signed like this one send or receive the broadcasts
    // that place a call ("makeCall" and the chat's call actions).
    public static final String MAKE_CALL_PERMISSION = ACTION_PREFIX + "permission.MAKE_CALL";

    // broadcast actions and action-named extras
    public static final String ACTION_MISSED_CALL = ACTION_PREFIX + "ACTION_MISSED_CALL";
    /**
     * Not the system's download broadcast: the prefix makes this string differ from
     * DownloadManager.ACTION_DOWNLOAD_COMPLETE, so it matches only broadcasts sent with this exact
     * action.
     */
    public static final String DOWNLOAD_COMPLETE_ACTION = ACTION_PREFIX + "DOWNLOAD_COMPLETE_ACTION";
    /**
     * From here down the actions are sorted by name. In every action the text after the prefix
     * equals the constant's name, e.g. numpadAction is "com.zalrebex.vauxtalk.numpadAction".
     */
    public static final String addNewRecentStickerAction = ACTION_PREFIX + "addNewRecentStickerAction";
    public static final String afterCountryItemClickAction = ACTION_PREFIX + "afterCountryItemClickAction";
    /**
     * This string carries the prefix, unlike backgroundsVersionValueKey and
     * backgroundsVersionLocaleValueKey among the keys, which are different strings.
     */
    public static final String backgroundsVersionAction = ACTION_PREFIX + "backgroundsVersionAction";
    public static final String callBackCallOutEventAction = ACTION_PREFIX + "callBackCallOutEventAction";
    public static final String callBackCallOutReceiverAction = ACTION_PREFIX + "callBackCallOutReceiverAction";
    public static final String callScreenAction = ACTION_PREFIX + "callScreenAction";
    public static final String callingAction = ACTION_PREFIX + "callingAction";
    public static final String chatSettingsAction = ACTION_PREFIX + "chatSettingsAction";
    /**
     * messageFileKey holds this same string, so renaming this action also renames that extra key.
     */
    public static final String conversationFileAction = ACTION_PREFIX + "conversationFileAction";
    public static final String countryItemClickAction = ACTION_PREFIX + "countryItemClickAction";
    public static final String currentTabAction = ACTION_PREFIX + "currentTabAction";
    public static final String getRatesInfoNumberAction = ACTION_PREFIX + "getRatesInfoNumberAction";
    public static final String hideCallNotificationAction = ACTION_PREFIX + "hideCallNotificationAction";
    public static final String hideMsgNotificationAction = ACTION_PREFIX + "hideMsgNotificationAction";
    public static final String hideMsgNotificationFromMissedAction = ACTION_PREFIX + "hideMsgNotificationFromMissedAction";
    public static final String hidePanelsAction = ACTION_PREFIX + "hidePanelsAction";
    public static final String missedCallAliasNumberAction = ACTION_PREFIX + "missedCallAliasNumberAction";
    public static final String missedCallDisplayNumberAction = ACTION_PREFIX + "missedCallDisplayNumberAction";
    public static final String missedPushNotifyAction = ACTION_PREFIX + "missedPushNotifyAction";
    public static final String numpadAction = ACTION_PREFIX + "numpadAction";
    public static final String pinCodeFromSmsAction = ACTION_PREFIX + "pinCodeFromSmsAction";
    public static final String showChatInVideoCallAction = ACTION_PREFIX + "showChatInVideoCallAction";
    public static final String stickerBucketIsFailedAction = ACTION_PREFIX + "stickerBucketIsFailedAction";
    public static final String stickerBucketIsReadyAction = ACTION_PREFIX + "stickerBucketIsReadyAction";
    public static final String stickerBucketPurchasedAction = ACTION_PREFIX + "stickerBucketPurchasedAction";
    public static final String stickerDownloadBroadcastAction = ACTION_PREFIX + "stickerDownloadBroadcastAction";
    public static final String thumbnailDownloadCompleteAction = ACTION_PREFIX + "thumbnailDownloadCompleteAction";
    public static final String turnOnLocalVideoAction = ACTION_PREFIX + "turnOnLocalVideoAction";
    /**
     * Shared with MSG_NOTIFICATION and MSG_NOTIFICATION_KEY below: all three names give one
     * string.
     */
    public static final String unreadMsgAction = ACTION_PREFIX + "unreadMsgAction";
    public static final String updateRecentStickerListAction = ACTION_PREFIX + "updateRecentStickerListAction";
    public static final String updateViewAfterDownloadAction = ACTION_PREFIX + "updateViewAfterDownloadAction";
    /**
     * Also the value of NAVIGATION_SCREEN_KEY, which gives that extra key the action prefix.
     */
    public static final String zangiAction = ACTION_PREFIX + "zangiAction";

    // preference, setting and extra keys
    public static final String APP_LANGUAGE = "APP_LANGUAGE";
    /**
     * Every key in this group has its own constant name as its value, e.g. THEME is "THEME". Where
     * a key names a stored setting, changing its string leaves values saved under the old string
     * unread rather than moved.
     */
    public static final String CLEARED_ON_SIGN_OUT = "CLEARED_ON_SIGN_OUT";
    public static final String CLEAR_ON_LAUNCH = "CLEAR_ON_LAUNCH";
    public static final String EXTRA_DISPLAY_NAME = "EXTRA_DISPLAY_NAME";
    public static final String EXTRA_REMOTE_URI = "EXTRA_REMOTE_URI";
    public static final String IS_SIGNED_IN = "IS_SIGNED_IN";
    public static final String MISSED_CALL_COUNT = "MISSED_CALL_COUNT";
    public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    public static final String QUICK_CHAT_NUMBER_KEY = "QUICK_CHAT_NUMBER_KEY";
    public static final String REFERRAL_CODE = "REFERRAL_CODE";
    public static final String REGION_CODE = "REGION_CODE";
    public static final String THEME = "THEME";
    public static final String backgroundsVersionLocaleValueKey = "backgroundsVersionLocaleValueKey";
    public static final String backgroundsVersionValueKey = "backgroundsVersionValueKey";
    public static final String bucketRedownloadShownKey = "bucketRedownloadShownKey";
    public static final String callBackKey = "callBackKey";
    public static final String callVideoActionKey = "callVideoActionKey";
    public static final String callVideoKey = "callVideoKey";
    public static final String chatListLeftKey = "chatListLeftKey";
    public static final String chatNotificationSoundKey = "chatNotificationSoundKey";
    public static final String chatSettingsSoundKey = "chatSettingsSoundKey";
    public static final String cloudAccessKey = "cloudAccessKey";
    public static final String cloudSecretKey = "cloudSecretKey";
    public static final String currencyCodeValueKey = "currencyCodeValueKey";
    public static final String currentJidFromQuickChatKey = "currentJidFromQuickChatKey";
    public static final String downloadedBucketIdKey = "downloadedBucketIdKey";
    public static final String firstLoginSuccessKey = "firstLoginSuccessKey";
    public static final String forwardMessageObjectIdsListKey = "forwardMessageObjectIdsListKey";
    public static final String forwardMessageObjectKey = "forwardMessageObjectKey";
    public static final String forwardMessageTitleKey = "forwardMessageTitleKey";
    /**
     * Differs from hashMapInPreferenceKey by one word. The two are separate keys, and a value put
     * under one is not found under the other.
     */
    public static final String hashMapFromPreferenceKey = "hashMapFromPreferenceKey";
    public static final String hashMapInPreferenceKey = "hashMapInPreferenceKey";
    public static final String isFacebookShareCompleteForStickerKey = "isFacebookShareCompleteForStickerKey";
    public static final String isFromSharedMediaKey = "isFromSharedMediaKey";
    public static final String isLanguageChangeKey = "isLanguageChangeKey";
    public static final String joinPushKey = "joinPushKey";
    public static final String keyboardHeightKey = "keyboardHeightKey";
    public static final String languageCodeKey = "languageCodeKey";
    public static final String lastSyncTimeKey = "lastSyncTimeKey";
    /**
     * loadOnlyNotAppContactsKey below is the same string, so either name reads this key.
     */
    public static final String loadOnlyNotZangiContactsKey = "loadOnlyNotZangiContactsKey";
    public static final String missedCallsTitle = "missedCallsTitle";
    public static final String padgerAdapterPositionKey = "padgerAdapterPositionKey";
    public static final String purchasedBucketIdKey = "purchasedBucketIdKey";
    public static final String quickChatEnableKey = "quickChatEnableKey";
    public static final String rateShareCountKey = "rateShareCountKey";
    public static final String rateShareInviteLastTimeKey = "rateShareInviteLastTimeKey";
    public static final String recentGroupClassName = "recentGroupClassName";
    public static final String registeredKey = "registeredKey";
    public static final String resellerKey = "resellerKey";
    public static final String sharingStickerIdKey = "sharingStickerIdKey";
    public static final String showStatusIconKey = "showStatusIconKey";
    public static final String stInviteKey = "stInviteKey";
    public static final String stShareKey = "stShareKey";
    public static final String stickerInviteAvailableKey = "stickerInviteAvailableKey";
    public static final String stickerShareAvailableKey = "stickerShareAvailableKey";
    public static final String stickersGroupIdKey = "stickersGroupIdKey";
    public static final String switchToLeftKey = "switchToLeftKey";
    public static final String syncDoneKey = "syncDoneKey";
    public static final String syncingKey = "syncingKey";
    public static final String turnOnLowBandwidthModeResource = "turnOnLowBandwidthModeResource";
    public static final String turnOnVoipBlockingResource = "turnOnVoipBlockingResource";
    /**
     * USER_INDIVIDUAL_BACKGROUND below resolves to this exact string, not to
     * "USER_INDIVIDUAL_BACKGROUND".
     */
    public static final String userIndividualBackgroundKey = "userIndividualBackgroundKey";
    public static final String userPhoneNumberForMediaKey = "userPhoneNumberForMediaKey";
    public static final String zangiFileMessagesArrayKey = "zangiFileMessagesArrayKey";

    // extras written under one of these names and read under the other
    public static final String USER_INDIVIDUAL_BACKGROUND = userIndividualBackgroundKey;
    /**
     * Equal to "userPhoneNumberForMediaKey", not to its own name. Unlike the keys above, an
     * alias's value follows the constant it copies and changes when that one does.
     */
    public static final String USER_PHONE_NUMBER_FOR_MEDIA = userPhoneNumberForMediaKey;
    public static final String loadOnlyNotAppContactsKey = loadOnlyNotZangiContactsKey;
    /**
     * Carries an action's prefix, giving "com.zalrebex.vauxtalk.zangiAction", though it names an
     * extra.
     */
    public static final String NAVIGATION_SCREEN_KEY = zangiAction;
    public static final String MSG_NOTIFICATION = unreadMsgAction;
    /**
     * Same string as MSG_NOTIFICATION on the line above, so code may test either name and match
     * the same value.
     */
    public static final String MSG_NOTIFICATION_KEY = unreadMsgAction;
    public static final String messageFileKey = conversationFileAction;

    // request, notification and sticker-pack codes
    // Used as activity request codes (FileTransferFragment), which must fit in 16 bits.
    public static final int callNotificationId = 19838;
    /**
     * 1000 and both notification ids lie below 65536, the first value that no longer fits in 16
     * bits.
     */
    public static final int defaultRequestCode = 1000;
    /**
     * Wherever this and callNotificationId serve as notification ids, they must differ.
     * NotificationManager replaces a notification posted under an id already showing, so with one
     * shared id the two could not appear together or be cancelled separately.
     */
    public static final int missedCallNotificationId = 19839;

    // feature switches
    public static final boolean CAN_DELETE_REFERRAL = false;
    public static final boolean DIALER_CALL_OUT = true;
    public static final boolean FACEBOOK_LOGIN_ENABLED = false;
    public static final boolean IS_ASK_FOR_INVITE = true;
    public static final boolean IS_AUDIO_PIN = true;
    /**
     * Independent of callBackEnabled further down: each switch is its own constant, so changing
     * one leaves the other as it is.
     */
    public static final boolean IS_CALL_BACK_ENABLED = true;
    public static final boolean IS_CALL_FORWARDING_ENABLED = true;
    public static final boolean IS_CALL_HISTORY_ON = true;
    /**
     * DIALER_CALL_OUT, UNAVAILABLE_CALL_OUT and callOutEnabled are separate from this switch, and
     * no switch here is derived from another.
     */
    public static final boolean IS_CALL_OUT_ENABLED = true;
    public static final boolean IS_FB = false;
    public static final boolean IS_GETTING_STARTED_ENABLED = true;
    public static final boolean IS_GET_FREE_STICKERS = true;
    public static final boolean IS_LANGUAGE = true;
    /**
     * lowBandwidthModeEnabled is a separate constant, and turnOnLowBandwidthModeResource above is
     * a key name, not a switch.
     */
    public static final boolean IS_LOW_BANDWIDTH_ENABLED = true;
    public static final boolean IS_MY_FREE_MINUTES_ENABLED = true;
    public static final boolean IS_NOTIFY_WHO_JOINS = true;
    public static final boolean IS_PASSWORD_ENABLE = true;
    public static final boolean IS_PROMO_CODE = true;
    public static final boolean IS_RATES_INFO = true;
    public static final boolean IS_RATES_INFO_ACTIVITY = true;
    public static final boolean IS_STICKER_MARKET_ENABLED = true;
    /**
     * IS_VIDEO_ENABLED, VIDEO_CALL_ENABLED and videoCallEnabled are further, separate switches
     * with video in the name, and each must be set on its own.
     */
    public static final boolean IS_VIDEO_CALL_ENABLED = true;
    public static final boolean IS_VIDEO_ENABLED = true;
    public static final boolean IS_WHY_APP_ENABLED = true;
    public static final boolean RATE_SHARE_INVITE_ENABLED = true;
    public static final boolean SEND_REQUEST_BY_APP_PATH = true;
    public static final boolean UNAVAILABLE_CALL_OUT = true;
    public static final boolean USE_SYSTEM_RINGTONE = true;
    public static final boolean VIDEO_CALL_ENABLED = true;
    public static final boolean WEB_ACCOUNT_ENABLED = true;
    public static final boolean aboutCreditEnabled = true;
    public static final boolean balanceEnabled = true;
    public static final boolean buyCreditInAppEnabled = true;
    public static final boolean callBackEnabled = true;
    public static final boolean callForwardingEnabled = true;
    public static final boolean callOutEnabled = true;
    public static final boolean changeLanguageEnabled = true;
    public static final boolean featureFlagAB = true;
    public static final boolean featureFlagF = true;
    public static final boolean featureFlagG = true;
    public static final boolean freeMinutesEnabled = true;
    public static final boolean freeStickersEnabled = true;
    public static final boolean gettingStartedEnabled = true;
    public static final boolean googlePurchaseEnabled = true;
    public static final boolean gsmMessagesEnabled = true;
    public static final boolean joinPushDefault = true;
    public static final boolean lowBandwidthModeEnabled = true;
    public static final boolean promoCodeEnabled = true;
    public static final boolean ratesEnabled = true;
    public static final boolean ratesInfoEnabled = true;
    public static final boolean recentStickersTabEnabled = true;
    public static final boolean resellerEnabled = true;
    public static final boolean signInWithPasswordEnabled = true;
    public static final boolean stickerDownloadEnabled = true;
    public static final boolean stickerPackTabsEnabled = true;
    public static final boolean stickersEnabled = true;
    public static final boolean stickersStoreEnabled = true;
    public static final boolean useDefaultNotificationSound = true;
    public static final boolean videoCallEnabled = true;
    public static final boolean whyZangiEnabled = true;

    // in-app billing public key (not set: purchases stay unverified)
    public static final String rsaPublicKey = "";

    /**
     * Private and empty, so the class, which is also final, is used only through its static
     * fields.
     */
    private AppConstants() {
    }
}
