/*
 * Routes a tapped notification to the matching app screen using the int action code in the intent
 * extras, then gets out of the way. On create it applies the chosen language. If the Home, Calling
 * and Conversation activities all have null static instances, it posts a start of
 * NavigationManagerSplashActivity with the same extras. Otherwise it dispatches the action at
 * once. Dispatch goes through the NotificationController helper's showFragment, and the target tab
 * index is written both to MainZangiActivity's shared arguments and to the outgoing intent. The
 * activity finishes itself in onPostResume, so it never stays on screen past its first resume.
 */
package com.zalrebex.vauxtalk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.zalrebex.vauxtalk.action.ScreenTarget;
import com.zalrebex.vauxtalk.screens.CallingFragmentActivity;
import com.zalrebex.vauxtalk.screens.ConversationActivity;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.vauxtalk.screens.phone.PhoneScreenUtils;
import com.zalrebex.vauxtalk.screens.sms.ConversationFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import java.util.Locale;

public class NavigationManagerActivity extends Activity {
	public static final int ACTION_NONE = 0;
	public static final int ACTION_RESTORE_LAST_STATE = 1;
	public static final int ACTION_SHOW_AVSCREEN = 2;
	public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
	public static final int ACTION_SHOW_SMS = 4;
	public static final int ACTION_SHOW_MISSED_CALL = 7;
	
	private static final String TAG = NavigationManagerActivity.class.getCanonicalName();
	/**
	 * Shared controller fetched at construction. It is used to show screens, cancel notifications
	 * and check whether a call is active.
	 */
	private final NotificationController mEngine = (NotificationController) NotificationController.getInstance2();
	
	/**
	 * The action code is read from the intent passed in, but the bundles that are edited and
	 * forwarded come from getIntent(); the two are the same intent on the onCreate path. Only
	 * codes 3, 4 and 7 do anything. ACTION_NONE, ACTION_RESTORE_LAST_STATE, ACTION_SHOW_AVSCREEN
	 * and any unknown code fall to default with no effect.
	 */
	private void handleAction(Intent intent) {
		Bundle extras = intent.getExtras();
		
		// Checking get() rather than getInt() tells a missing key apart from a stored 0, because
		// getInt returns 0 when the key is absent.
		if (extras == null || extras.get(AppConstants.zangiAction) == null) {
			return;
		}

		Logger.debug(TAG, "Action=" + extras.getInt(AppConstants.zangiAction));
		switch (extras.getInt(AppConstants.zangiAction)) {
			case ACTION_SHOW_CONTSHARE_SCREEN:
				// While a call screen is alive the contacts tab is not opened; the tap is only
				// logged.
				if (CallingFragmentActivity.sInstance == null) {
					Bundle  args = getIntent().getExtras();

					// The extras are tagged with the contact target and tab 2 before they are
					// copied into the new intent.
					args.putSerializable("com.zalrebex.vauxtalk.NAVIGATION_TYPE", ScreenTarget.SHOW_CONTACT);
					args.putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 2);

					MainZangiActivity.getArguments().putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 2);
					Intent intent2 = new Intent(AppConstants.currentTabAction);
					intent2.putExtras(args);

					// The contact notification is cancelled only after the navigation request has
					// been made.
					mEngine.getHelper().showFragment(HomeActivity.class, intent2, null, false);
	                mEngine.cancelContactNotification();
				} else {
					Logger.debug(TAG, "has calling activity");
				}
				break;
			case ACTION_SHOW_SMS:
				// jid is filled only when the unread-message parcel is present, and only the
				// video-call branch below uses it.
				MsgNotification m = extras.getParcelable(AppConstants.unreadMsgAction);
				String jid = "";
				
				if (m != null) {
					jid = m.getUserJid();
				}
				
				boolean hideCallNotification = getIntent().getBooleanExtra(AppConstants.hideCallNotificationAction, false);
				if (hideCallNotification) {
					mEngine.cancelRecentCallNotification();
				}
				// The first matching branch wins. First, reload an open conversation in place when
				// it is the current activity and no call is active. Next, ask a running video call
				// to show the chat. Next, show ConversationFragment inside a live HomeActivity.
				// Last, start HomeActivity on tab 0 with the SHOW_CHAT target.
				if (ConversationActivity.sInstance != null && !mEngine.isCallActive() && (mEngine.getCurrentActivity() instanceof ConversationActivity)) {
					// The conversation reloads its chat from this intent's extras instead of a new
					// screen being opened.
					ConversationActivity.sInstance.initChatDataFromIntent(intent);
					
					Logger.debug(TAG, "!!!!!Start from calling chat");
				} else if (CallingFragmentActivity.sInstance != null && PhoneScreenUtils.isVideoActive) {
					Logger.debug(TAG, "!!!!!Start for video");
					// The video screen receives the user's jid plus show=true as broadcast extras,
					// not a new activity.
					sendBroadcast(new Intent(AppConstants.showChatInVideoCallAction).putExtra("com.zalrebex.vauxtalk.user_jid", jid).putExtra("show", true));
				} else if (HomeActivity.sInstance != null) {
					Bundle  args = getIntent().getExtras();
					mEngine.getHelper().showFragment(ConversationFragment.class, args);
					Logger.debug(TAG, "!!!!!Start home");
				} else {
					Bundle  args = getIntent().getExtras();
					args.putSerializable("com.zalrebex.vauxtalk.NAVIGATION_TYPE", ScreenTarget.SHOW_CHAT);
					Logger.debug(TAG, "!!!!!Start direct");
					MainZangiActivity.getArguments().putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 0);
					Intent intentChat = new Intent(AppConstants.currentTabAction);
					args.putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 0);
					intentChat.putExtras(args);

					mEngine.getHelper().showFragment(HomeActivity.class, intentChat, null, false);
				}
				break;
			case ACTION_SHOW_MISSED_CALL:
				if (CallingFragmentActivity.sInstance == null) {
					// Missed calls open tab 1 (recents); the broadcast then updates the recents badge.
					showHomeScreen(1);
					ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.vauxtalk.ScreenRecent.badge"));
				} else {
					Logger.debug(TAG, "has calling activity");
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Requires getIntent().getExtras() to be non-null. This holds on the onCreate path, where
	 * handleAction has already returned early for missing extras. The launching action code is
	 * copied into the new intent, so the home screen sees the same code, for example 7 for a
	 * missed call.
	 */
	private void showHomeScreen(int position) {
		MainZangiActivity.getArguments().putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", position);
		Intent startHomeIntent = new Intent(AppConstants.currentTabAction);
		startHomeIntent.putExtra("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", position);
		startHomeIntent.putExtra(AppConstants.zangiAction, getIntent().getExtras().getInt(AppConstants.zangiAction));
		mEngine.getHelper().showFragment(HomeActivity.class, startHomeIntent, null, false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The stored language code wins. When nothing is stored, the fallback "default" selects
		// the device locale's language. Example: a stored "fr" applies French, and an unset key on
		// an English device applies "en".
		String tmpLang = NotificationController.getInstance2().getConfigService().getString(AppConstants.languageCodeKey, "default");
		if (!tmpLang.equals("default")) {
			MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), tmpLang);
		} else {
			MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), Locale.getDefault().getLanguage());
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug(TAG, "!!!!!onCreate");
		// The locale is applied before super.onCreate, so anything created afterwards uses the
		// chosen language.
		String tmpLang = NotificationController.getInstance2().getConfigService().getString(AppConstants.languageCodeKey, "default");
		if (!tmpLang.equals("default")) {
			MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), tmpLang);
		} else {
			MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), Locale.getDefault().getLanguage());
		}
		super.onCreate(savedInstanceState);
		
		// The static sInstance fields stand in for "is that screen alive". A null in all three
		// means the app UI has to be brought up through the splash activity.
		if (HomeActivity.sInstance == null
				&& CallingFragmentActivity.sInstance == null && ConversationActivity.sInstance == null) {
			// No app screen is alive: go through the splash activity first
			new Handler().post(new Runnable() {
				public void run() {
					Bundle bundle = getIntent().getExtras();
					Intent startActivityIntent = new Intent(ZangiApplication.getContext(), NavigationManagerSplashActivity.class);
					startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivityIntent.putExtras(bundle);
					startActivity(startActivityIntent);
				}
			});
		} else {
			handleAction(getIntent());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Logger.debug(TAG, "!!!!!onDestroy");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		Logger.debug(TAG, "!!!!!onNewIntent");
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		// An SDK_INT above 20 means API 21 or later, where finishAfterTransition is available.
		// Older devices use a plain finish().
		boolean isAndroidL = Build.VERSION.SDK_INT > 20;
        if (isAndroidL) {
        	this.finishAfterTransition();
        } else {
        	this.finish();
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Logger.debug(TAG, "!!!!!onResume");
	}
}
