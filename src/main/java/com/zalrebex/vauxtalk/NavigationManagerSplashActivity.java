/*
 * Shows the main layout as a holding screen, then routes the pending notification action with the
 * same switch as NavigationManagerActivity. mActionPending is shared between onNewIntent, which
 * re-arms it, and the delayed runnable posted on each resume, which clears it before dispatching.
 * The conversation branch differs from NavigationManagerActivity: it requires that no calling
 * activity exists, instead of requiring that the conversation is the current activity. It uses the
 * three-argument showFragment and does not finish itself after resuming. Pending runnables are
 * removed in onDestroy.
 */
package com.zalrebex.vauxtalk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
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

/**
 * Used when no main screen is alive. It shows R.layout.main and dispatches the notification action
 * delayTime after resume, once per received intent.
 */
public class NavigationManagerSplashActivity extends Activity {
	public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
	public static final int ACTION_SHOW_SMS = 4;
	public static final int ACTION_SHOW_MISSED_CALL = 7;
	
	/**
	 * Delay in milliseconds between onResume and dispatching the action.
	 */
	private static final long delayTime = 1000;
	private static final String TAG = NavigationManagerSplashActivity.class.getCanonicalName();
	private final NotificationController mEngine = (NotificationController) NotificationController.getInstance2();
	/**
	 * Created during construction on the main thread, so its runnables run on the main looper.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Starts true so that the first resume dispatches the intent the activity was launched with.
	 */
	private boolean mActionPending = true;
	
	private void handleAction(Intent intent) {
		Bundle extras = intent.getExtras();
		
		// get() is used so that a missing key is not read as action 0 by getInt.
		if (extras == null || extras.get(AppConstants.zangiAction) == null) {
			return;
		}

		Logger.debug(TAG, "Action=" + extras.getInt(AppConstants.zangiAction));
		switch (extras.getInt(AppConstants.zangiAction)) {
			case ACTION_SHOW_CONTSHARE_SCREEN:
				if (CallingFragmentActivity.sInstance == null) {
					Bundle  args = getIntent().getExtras();

					args.putSerializable("com.zalrebex.vauxtalk.NAVIGATION_TYPE", ScreenTarget.SHOW_CONTACT);
					args.putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 2);

					MainZangiActivity.getArguments().putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 2);
					Intent intent2 = new Intent(AppConstants.currentTabAction);
					intent2.putExtras(args);

					mEngine.getHelper().showFragment(HomeActivity.class, intent2, null, false);
	                mEngine.cancelContactNotification();
				} else {
					Logger.debug(TAG, "has calling activity");
				}
				break;
			case ACTION_SHOW_SMS:
				MsgNotification m = extras.getParcelable(AppConstants.unreadMsgAction);
				String jid = "";
				
				if (m != null) {
					jid = m.getUserJid();
				}
				
				boolean hideCallNotification = getIntent().getBooleanExtra(AppConstants.hideCallNotificationAction, false);
				if (hideCallNotification) {
					mEngine.cancelRecentCallNotification();
				}
				
				// Here an open conversation is reused whenever no call is active and no calling
				// activity exists, whichever activity is current.
				if (ConversationActivity.sInstance != null && !mEngine.isCallActive() && (CallingFragmentActivity.sInstance == null)) {
					ConversationActivity.sInstance.initChatDataFromIntent(intent);
					
					Logger.debug(TAG, "!!!!!Start from calling chat");
				} else if (CallingFragmentActivity.sInstance != null && PhoneScreenUtils.isVideoActive) {
					Logger.debug(TAG, "!!!!!Start for video");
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
					
					// Uses the three-argument showFragment overload, unlike
					// NavigationManagerActivity, which passes an extra false.
					mEngine.getHelper().showFragment(HomeActivity.class, intentChat,  null);
				}
				break;
			case ACTION_SHOW_MISSED_CALL:
				if (CallingFragmentActivity.sInstance == null) {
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
	
	
	private void showHomeScreen(int position) {
		
		// Needs non-null launching extras. This holds here because the runnable passes getIntent()
		// to handleAction, which has already returned early when those extras are missing.
		MainZangiActivity.getArguments().putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", position);
		Intent startHomeIntent = new Intent(AppConstants.currentTabAction);
		startHomeIntent.putExtra("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", position);
		startHomeIntent.putExtra(AppConstants.zangiAction, getIntent().getExtras().getInt(AppConstants.zangiAction));
		mEngine.getHelper().showFragment(HomeActivity.class, startHomeIntent, null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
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
		String tmpLang = NotificationController.getInstance2().getConfigService().getString(AppConstants.languageCodeKey, "default");
		if (!tmpLang.equals("default")) {
			MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), tmpLang);
		} else {
			MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), Locale.getDefault().getLanguage());
		}

		super.onCreate(savedInstanceState);
		// The layout is inflated after the locale is set, so its strings use the chosen language.
		setContentView(R.layout.main);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any dispatch runnable not yet run, so handleAction cannot fire after the activity
		// is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		Logger.debug(TAG, "!!!!!onDestroy");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is called, so getIntent() returns the newest intent and its action is dispatched.
		setIntent(intent);
		// Re-arms dispatch so the next resume's runnable handles this new intent.
		mActionPending = true;
		Logger.debug(TAG, "!!!!!onNewIntent");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug(TAG, "!!!!!onResume");
		// Posted on every resume, but each intent's action is dispatched only once.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The flag is checked and cleared on the main thread, the same thread as
				// onNewIntent. Example: two resumes within one second post two runnables; the
				// first dispatches and clears the flag, and the second finds it false and does
				// nothing.
				if (mActionPending) {
					mActionPending = false;
					handleAction(getIntent());
				}
			}
		}, delayTime);
	}
}
