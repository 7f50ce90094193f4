/*
 * Decides which screen the app opens with: the home screen, the registration screen, or a screen
 * requested through an "action" extra or a launcher relaunch. A new instance finishes at once if a
 * home screen or an engine-registered activity already exists; otherwise it registers itself with
 * the engine. After a 500 ms delay it picks the first screen and registers receivers for
 * ringer-mode changes, login and registration-change events. Registration events lead to a login
 * success, a forced return to registration, or connection-failure handling. Static fields
 * (arguments, actionHandled, firstLogin, fromPush) hold state across instances, and sign-out
 * clears the configuration, keeps a few values and recreates the activity.
 */
package com.zalrebex.vauxtalk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zalrebex.vauxtalk.action.ScreenTarget;
import com.zalrebex.vauxtalk.screens.CallingFragmentActivity;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.register.RegistrationActivity;
import com.zalrebex.vauxtalk.screens.sms.ConversationFragment;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.c.a.v;
import com.c.a.x;
import com.facebook.Session;

import java.util.Locale;

public class MainZangiActivity extends AbstractZangiActivity {

	private static String TAG = MainZangiActivity.class.getCanonicalName();
	/**
	 * Set after the first successful foreground login, an AV-screen action or an SMS action. While
	 * it stays true, loginSuccess no longer writes the registered flag or the fromLogin argument.
	 * Sign-out and a rejected registration reset it.
	 */
	public static boolean actionHandled = false;
	/**
	 * True once the registration screen has been opened for a fresh login. It stops onResume from
	 * reshowing home, and it sends REGISTRATION_NOK to loginFailed instead of the full config
	 * wipe.
	 */
	public static boolean firstLogin = false;
	/**
	 * Set only when a missed-call notification arrives while the call screen exists. onResume then
	 * shows home once, after that screen is gone.
	 */
	private static boolean fromPush = false;

	/**
	 * Values of the "action" extra read by handleAction. Only 2, 3, 4 and 7 have cases of their
	 * own; 0, 1, 5, 6 and any other value take the default restore path.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_RESTORE_LAST_STATE = 1;
	public static final int ACTION_SHOW_AVSCREEN = 2;
	public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
	public static final int ACTION_SHOW_SMS = 4;
	public static final int ACTION_SHOW_CHAT_SCREEN = 5;
	public static final int ACTION_SHOW_HOME1_SCREEN = 6;
	public static final int ACTION_SHOW_MISSED_CALL = 7;
	/**
	 * Request code 0; a successful result with this code is only logged.
	 */
	private static final int RC_SPLASH = 0;

	private BroadcastReceiver mSignallingBroadcastReceiver;
	private BroadcastReceiver mRingToneStateReceiver;
	private BroadcastReceiver mLoginSuccessReceiver;

	/**
	 * Static bundle shared with other screens through getArguments. It carries the tab position,
	 * the fromLogin flag and the dummy number, and because it is static it outlives recreate().
	 */
	private static Bundle arguments = new Bundle();

	public MainZangiActivity() {
		Logger.d(TAG, "MainAppActivity Constructor!!!!!");
	}

	/**
	 * Clears the token of the active session. If no session is active, one is created for the
	 * context and made active first, so token information is cleared in both cases.
	 */
	private static void callFacebookLogout(Context context) {
		Session session = Session.getActiveSession();

		if (session != null) {
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		} else {
			session = new Session(context);
			Session.setActiveSession(session);
			session.closeAndClearTokenInformation();
		}
	}

	/**
	 * Acts only in the foreground and only when no home instance exists. A registered user gets
	 * showHomeScreen; anyone else gets the user-id registration screen.
	 */
	private void connectFailed() {
		Logger.warn(TAG, "Connection failed!!!!!" + HomeActivity.sInstance);

		if (!ZangiApplication.isAppInBackground() && HomeActivity.sInstance == null) {
			if (getConfigurationService().getBoolean("isRegistred", false)) {
				showHomeScreen();
				Logger.e(TAG, "SHOW HOME CONNECTION FAILED!!!!!");

			} else {
				startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
			}
		}
	}

	public static Bundle getArguments() {
		return arguments;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.d(TAG, "MAIN onCreate!!!!!");

		if (NotificationController.getInstance2().getConfigService().getBoolean(AppConstants.CLEAR_ON_LAUNCH, false)) {
			NotificationController.getInstance2().getConfigService().putBoolean(AppConstants.CLEAR_ON_LAUNCH, false, true);
		}

		// "default" means no language was stored, so the device locale's language code is used
		// instead. Both branches run before super.onCreate and setContentView.
		String lang = getEngine().getConfigService().getString(AppConstants.languageCodeKey, "default");

		if (!lang.equals("default")) {
			setLocaleEn(this, lang);
		} else {
			setLocaleEn(this, Locale.getDefault().getLanguage());
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// Returning here skips everything below, so a duplicate instance registers no receivers
		// and does not replace the engine's activity.
		if (HomeActivity.sInstance != null || getEngine().getActivity() != null) {
			finish();
			return;
		}

		// Index 1 is the height without the status bar. A stored value that differs from it causes
		// all four size keys to be rewritten. On first run the default 0 cannot match a real
		// height, so the keys are always written then.
		int[] size = AppUtils.getDisplaySizeWithoutStatusBar(this);
		if (getConfigurationService().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0) != size[1]) {
			int[] realSize = AppUtils.getRealDisplaySize(this);
			getConfigurationService().putInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", realSize[0]);
			getConfigurationService().putInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", realSize[1]);
			getConfigurationService().putInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", size[0]);
			getConfigurationService().putInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", size[1]);
		}
		// The engine's activity is what the duplicate check above and onDestroy compare against.
		getEngine().setActivity(this);

		// The delayed block reads the intent extras when it runs, not when it is posted.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Bundle bundle = getIntent().getExtras();
				// While this activity is in front, the volume keys change the ring stream.
				setVolumeControlStream(AudioManager.STREAM_RING);

				mRingToneStateReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						getSoundService().updateRingerMode();
					}
				};

				mLoginSuccessReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						getEngine().startSecondary();
					}
				};

				registerReceiver(mRingToneStateReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
				registerReceiver(mLoginSuccessReceiver, new IntentFilter("com.zalrebex.vauxtalk.Login"));
				// An "action" extra takes priority. Otherwise a started engine leads to home, and
				// a stopped one copies assets and chooses between home and registration by the
				// "continue" flag.
				if (bundle != null && bundle.get("action") != null) {
					handleAction(bundle);
				} else {
					if (getEngine().isStarted()) {
						Logger.e("MAIN", "!!!!!!!!!!!!ENGINE STARTED");
						showHomeScreen();
					} else {
						boolean auto = getConfigurationService().getBoolean("continue", false);
						getEngine().copyAssets(getApplicationContext().getAssets());

						if (auto) {
							Logger.e("MAIN", "!!!!!!!!!!!!AUTOLOGIN STATE");
							showHomeScreen();
						} else {
							Logger.e("MAIN", "!!!!!!!!!!!!CONTINUE STATE"
									+ (getConfigurationService().getString(PreferenceKeys.REGISTRATION_ID, null) != null ? "" : "!!!!!NO GCM REG ID"));
							startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
							// Set after registration is started, so a later REGISTRATION_NOK goes
							// to loginFailed rather than the returning-user wipe.
							firstLogin = true;
						}
					}
				}
				// The null check keeps one signalling receiver per instance.
				if (mSignallingBroadcastReceiver == null)
					initSignallingReceiver();
			}
		}, 500);
	}

	@Override
	protected void onDestroy() {
		// Only the activity the engine holds clears the controller's activity, so a duplicate that
		// finished early leaves it in place.
		if (this == getEngine().getActivity()) {
			NotificationController.getInstance2().setActivity(null);
		}
		Logger.d(TAG, "!!!!! onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.d(TAG, "MAIN NEW INTENT!!!!!" + intent);
		if (!NotificationController.getInstance2().isStarted()) {
			Logger.d(TAG, "Engine was stopped!!!!!");
		}
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// A FragmentName extra equal to HomeActivity goes straight to home; any other extras
			// are passed to handleAction.
			Class<?> className = (Class<?>) intent.getSerializableExtra("com.zalrebex.vauxtalk.FragmentName");
			if (className != null && className.equals(HomeActivity.class)) {
				showHomeScreen();
				Logger.e(TAG, "FROM BUNDLE !!!!!");
			} else {
				handleAction(bundle);
			}
		} else {
			// A launcher relaunch without extras restores the top screen's class name from the
			// screen service. It falls back to home when that name is null or is HomeActivity's.
			if (intent != null && intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
				String lastScreen = getScreenService().getScreenAt(0);
				if (lastScreen != null && !(HomeActivity.class.getCanonicalName().equals(lastScreen))) {
					getScreenService().showFragmentByName(lastScreen);
				} else {
					showHomeScreen();
					Logger.e(TAG, "FROM BUNDLE 2222222!!!!!");
				}
			} else {
				showHomeScreen();
				Logger.e(TAG, "FROM BUNDLE 3333333333!!!!!");
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		String current = getScreenService().getScreenAt(0);
		Logger.d(TAG, "!!!!!MAIN ON RESUME" + current);
		// With home on top and no fresh login in progress, home is reshown on tab 0.
		if (HomeActivity.class.getCanonicalName().equals(getScreenService().getScreenAt(0)) && !firstLogin) {
			arguments.putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 0);
			showHomeScreen();
			Logger.d(TAG, "!!!!!Show home screen ");
		}
		// fromPush is cleared only when the call screen is gone; while the call lasts, it waits
		// for a later resume.
		if ((fromPush) && CallingFragmentActivity.sInstance == null) {
			showHomeScreen();
			fromPush = false;
			Logger.d(TAG, "!!!!!Main resumed after push" + CallingFragmentActivity.sInstance);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.info(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");

		// Cancelled or other non-OK results are ignored for every request code.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case RC_SPLASH:
			Logger.info(TAG, "Result from splash screen");
			break;
		case RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE:
			// Only a SHOW_HOME_SCREEN target acts. It opens home through the helper directly, so
			// the dummy-user alert in showHomeScreen is not applied here.
			if (data.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
				ScreenTarget target = (ScreenTarget) data.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY");
				Logger.info(TAG, "onActivityResult() ActivityNavigation = " + target.name());
				switch (target) {
				case SHOW_HOME_SCREEN:
                    ((NotificationController) NotificationController.getInstance2()).getHelper().showFragment(HomeActivity.class);
					break;
				}
			}
			break;
		default:
			break;
		}
	}

	private void handleAction(Bundle bundle) {
		Logger.d(TAG, "!!!!!Bundle" + bundle);
		// A missing "action" extra reads as ACTION_NONE, which falls into the default branch.
		int action = bundle.getInt("action", ACTION_NONE);
		switch (action) {
		default:
			// any other action restores the last shown screen
			String id = bundle.getString("screen-id");
			String current = getScreenService().getScreenAt(0);
			Logger.info(TAG, "!!!!!ACTION_RESTORE_LAST_STATE" + current);
			// An open call screen wins; next comes the current top screen; only with neither is
			// the bundle's "screen-id" tried. For example, action 1 with no current screen and a
			// "screen-id" the service cannot show ends on showHomeScreen.
			if (CallingFragmentActivity.sInstance != null) {
				getScreenService().showDefaultCallScreen();
			} else {
				if (current != null) {
					getScreenService().showFragmentByName(current);
				} else {
					// A setup-splash screen type also opens registration, and the code still goes
					// on to try "screen-id" afterwards.
					ZangiBaseFragment.ScreenType type = ZangiBaseFragment.getCurrentScreen();
					switch (type) {
					case SETUPSPLASH_T:
						startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
						firstLogin = true;
						break;
					}
					Logger.d(TAG, "!!!!!Screen id=" + id);
					if (!getScreenService().showFragmentByName(id)) {
                        Logger.e(TAG, "SHOW HOME DEFAULT STATE!!!!!");
                        showHomeScreen();
					}
				}
			}
			break;
		case ACTION_SHOW_AVSCREEN:
			Logger.info(TAG, "Main.ACTION_SHOW_AVSCREEN");
			getScreenService().showDefaultCallScreen();
			actionHandled = true;
			break;
		case ACTION_SHOW_CONTSHARE_SCREEN:
			// Opens home on tab position 2.
			getArguments().putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 2);
			showHomeScreen();
			break;
		case ACTION_SHOW_SMS:
			// If the notification's jid has no stored conversation, a new unresolved one is built
			// from its jid, number and name and set as current. A known jid leaves the current
			// conversation unchanged here.
			MsgNotification conversationJid = (MsgNotification) bundle.getParcelable(AppConstants.MSG_NOTIFICATION);
			if (conversationJid != null && getEngine().getChatService().getConversation(conversationJid.getJid()) == null) {
				SmsConversation conversation = new SmsConversation();
				conversation.setResolved(false);
				conversation.setJid(conversationJid.getJid());
				conversation.setDisplayNumber(conversationJid.getDisplayNumber());
				conversation.setName(conversationJid.getName());
				getEngine().getPresenceService().setCurrentConversation(conversation);
			}
			Logger.d(TAG, "Run from notification!!!!!");
			getScreenService().showFragment(ConversationFragment.class);
			actionHandled = true;
			break;
		case ACTION_SHOW_MISSED_CALL:
			Logger.d(TAG, "Missed notification!!!!!" + CallingFragmentActivity.sInstance);
			// During a call, the call screen is shown and fromPush makes home appear after it
			// ends. Otherwise a badge broadcast is sent and home opens on tab 1.
			if (CallingFragmentActivity.sInstance != null) {
				getScreenService().showDefaultCallScreen();
				fromPush = true;
			} else {
				ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.vauxtalk.ScreenRecent.badge"));
				arguments.putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 1);
				showHomeScreen();
			}
			break;
		}
	}

	public static void setArguments(Bundle arguments) {
        MainZangiActivity.arguments = arguments;
	}

	/**
	 * The dialog cannot be cancelled and its key listener consumes every key, so the positive
	 * button, which signs out, is the only way out.
	 */
	protected void showAlertWithMessage(int msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogTheme);
		builder.setTitle(R.string.titel_zangi);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.verify_txt, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				signOutClickHandler();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// consumes every key, so the dialog cannot be dismissed
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				Logger.info(TAG, "DUMMY AlertDialog onKey keyCode = " + keyCode);
				return true;
			}
		});
		dialog.show();
	}

	/**
	 * Values meant to outlive sign-out (dummy number, display name, language, registration id,
	 * theme) must be read before clear() wipes the configuration.
	 */
	private void signOutClickHandler() {
		String dummyNumber = getConfigurationService().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", null);
		callFacebookLogout(this);
		v.a("Sign Out", x.Info);
		getConfigurationService().putBoolean(AppConstants.CLEARED_ON_SIGN_OUT, false);
		String displayName = getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
		String language = getConfigurationService().getString(AppConstants.languageCodeKey, "default");
		final String registrationId = getConfigurationService().getString(PreferenceKeys.REGISTRATION_ID, "");
		// The null default tells a missing id apart from the empty string used for unregistering.
		// "LOCALIZATION_LANGUAGE" is set to "en" only when an id existed.
		String registrationIdCheck = getConfigurationService().getString(PreferenceKeys.REGISTRATION_ID, null);
		int theme = getConfigurationService().getInt(AppConstants.THEME, 0);
		getArguments().clear();
		getConfigurationService().clear();
		getConfigurationService().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", displayName, true);
		getConfigurationService().putInt(AppConstants.THEME, theme);
		getConfigurationService().putString(AppConstants.languageCodeKey, language);
		if (registrationIdCheck != null) {
			getConfigurationService().putString("LOCALIZATION_LANGUAGE", "en");
		}
		Logger.error(TAG, "AsyncTaskAsyncTask start");
		// Push unregistering and the HTTP stop run off the main thread, and their errors are only
		// logged. The thread below unregisters again and also stops the controller.
		new AsyncTask<Void, Integer, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Logger.error(TAG, "AppHTTPServicesAppHTTPServices");
					ZangiHttpService.getInstance().unregisterPush(registrationId, false);
					ZangiHttpService.getInstance().stop();
				} catch (Exception e) {
					Logger.error(TAG, "Error" + e.getMessage());
				}
				return null;
			}
		}.execute();
		// These flags are written after clear(). With "continue" false, a restart whose engine is
		// not started opens registration.
		getConfigurationService().putBoolean("isRegistred", false, true);
		getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
		getConfigurationService().putBoolean("continue", false, true);
		actionHandled = false;
		firstLogin = true;
		getArguments().putBoolean("com.zalrebex.vauxtalk.fromLogin", false);

		// Finishing home and nulling its static instance lets onCreate's duplicate check and
		// connectFailed see no home screen.
		if (HomeActivity.sInstance != null) {
			HomeActivity.sInstance.finish();
			HomeActivity.sInstance = null;
		}

		((NotificationController) NotificationController.getInstance2()).cancelAllNotifications();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				ZangiHttpService.getInstance().unregisterPush(registrationId, false);
				NotificationController.getInstance2().stop();
				ZangiHttpService.getInstance().stop();
			}
		});
		thread.start();
		// The dummy number survives clear() in the static arguments bundle, which recreate() does
		// not reset.
		getArguments().putString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", dummyNumber);
		recreate();
	}

	private void startRegistrationScreen(RegistrationActivity.RegistrationScreen screen) {
		Intent intent = new Intent(this, RegistrationActivity.class);
		// The result comes back to onActivityResult under HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE.
		intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", screen);
		startActivityForResult(intent, RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE);
	}

	private void initSignallingReceiver() {
		mSignallingBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				String action = intent.getAction();
				if ("com.zalrebex.vauxtalk.ACTION_REGISTRATION_CHANGED".equals(action)) {
					// Events without args are logged and ignored.
					ZangiRegistrationEventArgs evt = (ZangiRegistrationEventArgs) intent.getParcelableExtra(ZangiEventArgs.EXTRA_KEY);
					if (evt == null) {
						Logger.error(TAG, "Invalid event args");
						return;
					}
					Logger.d(TAG, "Main Signal Receive " + evt.getEventType() + "!!!!!!!!!!");
					switch (evt.getEventType()) {
					// The registered flag is written here even when loginSuccess skipped it
					// because the app is in the background.
					case REGISTRATION_OK:
						loginSuccess();
						getConfigurationService().putBoolean("isRegistred", true, true);
						break;
					case REGISTRATION_NOK:
						// For a returning user, a rejection wipes the config but keeps the display
						// name under the last-username key. It then stops the controller and HTTP
						// service, resets the flags, shows a toast and reopens registration.
						// During a first login, loginFailed runs instead.
						if (!firstLogin) {
							String tempDspName = getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
							getConfigurationService().getString(PreferenceKeys.REGISTRATION_ID, "");
							getConfigurationService().clear();
							getConfigurationService().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", tempDspName, true);
							NotificationController.getInstance2().stop();
							AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									try {
										ZangiHttpService.getInstance().stop();
									} catch (Exception e) {
										Logger.error(TAG, "Error" + e.getMessage());
									}
									return null;
								}
							};
							task.execute();
							getConfigurationService().putBoolean("isRegistred", false, true);
							getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
							firstLogin = true;
							actionHandled = false;
							Logger.e("MAIN", "!!!!!!!!!!!! REGISTRATION NOT OK");
							Toast.makeText(MainZangiActivity.this.getApplicationContext(), R.string.number_or_password_invalid, Toast.LENGTH_LONG).show();
							startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
							getConfigurationService().putBoolean(AppConstants.showStatusIconKey, false, true);
						} else {
							loginFailed();
						}
						break;
					case CONNECTION_NOK:
						connectFailed();
						break;
					default:
						break;
					}
				}
			}
		};
		registerReceiver(mSignallingBroadcastReceiver, new IntentFilter("com.zalrebex.vauxtalk.ACTION_REGISTRATION_CHANGED"));
	}

	/**
	 * The engine stop and the hidden status icon take effect at once. The toast and the
	 * registration screen are posted to run after the current message.
	 */
	private void loginFailed() {
		getEngine().stop();

		getConfigurationService().putBoolean(AppConstants.showStatusIconKey, false, true);
		new Handler().post(new Runnable() {
			public void run() {
				Toast.makeText(MainZangiActivity.this.getApplicationContext(), R.string.login_failed, Toast.LENGTH_SHORT).show();
				Logger.warn(TAG, "Login failed!!!!!");
				startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
			}
		});
	}

	private void loginSuccess() {
		Logger.d(TAG, "!!!!!loginSuccess");
		// In the background nothing happens, not even the broadcast.
		if (!ZangiApplication.isAppInBackground()) {
			if (!actionHandled) {
				getConfigurationService().putBoolean("isRegistred", true, true);
				getArguments().putBoolean("com.zalrebex.vauxtalk.fromLogin", true);
				actionHandled = true;
			}
			// Sent on every foreground success, even after actionHandled is already true.
			sendBroadcast(new Intent("com.zalrebex.vauxtalk.LOGIN_SUCCESS"));
		}
	}

	private void showHomeScreen() {
		// Dummy users get the verify alert that cannot be dismissed instead of home. Every home
		// request in this class except onActivityResult's passes through here.
		if (getConfigurationService().getBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false)) {
			showAlertWithMessage(R.string.dummy_force_verify);
		} else {
			getScreenService().showFragment(HomeActivity.class);
		}
	}
}
