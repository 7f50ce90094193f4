/*
 * Builds the "More" settings tab. Most rows open another fragment or activity, and compile-time
 * AppConstants flags decide which rows are shown. Two mutually exclusive switches, low bandwidth
 * and bypass VoIP blocking, are mirrored in fields and persisted through the storage service. The
 * account balance is fetched on a background thread and posted back through a main-looper handler,
 * and it is refetched on registration broadcasts and balance-request broadcasts. onCreateView must
 * run before onResume because onResume touches the views it assigns. The profile-picture receiver
 * lives from onCreateView to onDestroyView, while the balance and registration receivers live from
 * onResume to onPause.
 */
package com.zalrebex.vauxtalk.screens.settings.more.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.vauxtalk.BuyCreditActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.WhyZangiFragmentActivity;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.BaseFragmentActivity;
import com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.vauxtalk.screens.settings.callforwarding.CallForwardingFragment;
import com.zalrebex.vauxtalk.screens.settings.roaming.RoamingFragment;
import com.zalrebex.vauxtalk.screens.stikers.StickersTabActivity;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.zangi.core.audio.ProfileManager;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NetworkReachability;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.util.Locale;

public class ScreenTabMore extends ZangiBaseFragment {
	/**
	 * Read once per instance; it picks both the about row's title and whether its click opens
	 * WhyZangiFragmentActivity or the application link.
	 */
	private final boolean showWhyZangi = AppConstants.whyZangiEnabled;
	private final String tag = ScreenTabMore.class.getCanonicalName();
	private ImageView accountIcon;
	private TextView accountText;
	private TextView balanceCount;
	private BroadcastReceiver registrationReceiver;
	/**
	 * Bound to the main looper so the balance thread can post view updates safely onto the UI
	 * thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Keeps the last avatar URI loaded so the profile-picture receiver can evict its memory-cache
	 * entry before loading a replacement.
	 */
	Uri profileImageUri = null;
	private ContactAvatarLoader imageLoader = null;
	private TextView serverText;
	private TextView accountIdText;
	private BroadcastReceiver balanceReceiver;
	/**
	 * Static, so the value is shared by every instance; it stays -1.0 until a balance response
	 * succeeds and is overwritten on each later success.
	 */
	private static double balance = -1.0;
	private ProgressBar balanceLoader;
	private BroadcastReceiver profilePictureReceiver;

	private View voipDividerLine;
	private View lowBandwidthDivider;
	private RelativeLayout bypassVoipContainer;
	private RelativeLayout lowBandwidthContainer;
	private SwitchCompat bypassVoipSwitch;
	private SwitchCompat lowBandwidthSwitch;
	/**
	 * Constant false, so the referral row is always hidden and its click handler is never set.
	 */
	private final boolean referralEnabled = false;

	/**
	 * Routes through applyLowBandwidth, which detaches this listener while it sets the switch so
	 * the programmatic change does not call back here.
	 */
	private CompoundButton.OnCheckedChangeListener lowBandwidthListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			applyLowBandwidth(isChecked);
		}
	};

	private CompoundButton.OnCheckedChangeListener bypassVoipListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			applyBypassVoip(isChecked);
		}
	};

	/**
	 * Opens the sticker store only while the media service reports online, clearing the stored
	 * Facebook-share flag first if it is set; offline taps only show a toast.
	 */
	private View.OnClickListener stickersClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (NotificationController.getInstance2().getMediaService().isOnline()) {
				if (NotificationController.getInstance2().getConfigurationService().getBoolean(AppConstants.isFacebookShareCompleteForStickerKey, false)) {
					NotificationController.getInstance2().getConfigurationService().setBoolean(AppConstants.isFacebookShareCompleteForStickerKey, false, true);
				}
				Intent intent = new Intent(getActivity(), StickersTabActivity.class);
				getActivity().startActivity(intent);
			} else {
				showToast(R.string.not_connected);
			}
		}
	};


	private View.OnClickListener chatSettingsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getFragmentNavigator().showFragment(ChatSettingsFragment.class);
		}
	};


	private View.OnClickListener privacyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getFragmentNavigator().showFragment(PrivacySettingsFragment.class);
		}
	};

	private boolean lowBandwidthVisible = AppConstants.lowBandwidthModeEnabled;
	/**
	 * bypassVoipVisible is never set true in this class, so updateSwitches always hides the bypass
	 * row and turns the setting off.
	 */
	private boolean bypassVoipVisible = false;

	private String phoneNumber;

	private boolean bypassVoip;
	private boolean lowBandwidth;

	/**
	 * Runs before any view exists, so it only loads fields: the identity number (empty string if
	 * unset) and both persisted switch states, defaulting to false.
	 */
	public ScreenTabMore() {
		setJid(tag);
		setCurrentScreen(ScreenType.MORE_T);
		phoneNumber = getConfigService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
		lowBandwidthVisible = AppConstants.lowBandwidthModeEnabled;
		bypassVoipVisible = false;
		bypassVoip = getStorageService().getBoolean(AppConstants.turnOnVoipBlockingResource, false);
		lowBandwidth = getStorageService().getBoolean(AppConstants.turnOnLowBandwidthModeResource, false);
	}

	/**
	 * Needs the views from onCreateView. A hidden row with its setting on has the setting forced
	 * off and persisted, so a feature can't stay active without a visible switch.
	 */
	private void updateSwitches() {
		if (bypassVoipVisible) {
			bypassVoipSwitch.setChecked(getBypassVoip());
			bypassVoipContainer.setVisibility(View.VISIBLE);
			voipDividerLine.setVisibility(View.VISIBLE);
		} else {
			if (getBypassVoip()) {
				setBypassVoip(false);
			}
			bypassVoipContainer.setVisibility(View.GONE);
			voipDividerLine.setVisibility(View.GONE);
		}

		if (lowBandwidthVisible) {
			lowBandwidthContainer.setVisibility(View.VISIBLE);
			lowBandwidthDivider.setVisibility(View.VISIBLE);
			// In onResume the listener is attached, so if the stored value differs from the switch
			// state, this setChecked fires applyLowBandwidth, which persists the same value and
			// notifies the wrapper again.
			lowBandwidthSwitch.setChecked(getLowBandwidth());
		} else {
			if (getLowBandwidth()) {
				setLowBandwidth(false);
			}
			lowBandwidthContainer.setVisibility(View.GONE);
			lowBandwidthDivider.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the account name with R.string.your_name as fallback. The avatar path is
	 * PROFILE_PICTURE_DIR + phoneNumber + "/avatar.png", e.g. "15551234" gives DIR +
	 * "15551234/avatar.png". A null profile or empty image shows the default avatar.
	 */
	private void updateProfile() {
		Profile profile = getProfileService().getProfile();
		if (profile != null) {
			accountIdText.setText(ProfileManager.resolveDisplayName(profile, getString(R.string.your_name)));

			String imageUrl = StorageManager.PROFILE_PICTURE_DIR + phoneNumber + "/avatar.png";
			if (profile.getImg() != null && !profile.getImg().isEmpty()) {
				if (getProfileService().setAvatarVisible(phoneNumber, true)) {
					profileImageUri = Uri.parse(imageUrl);
					imageLoader.loadImage(profileImageUri, accountIcon, R.drawable.default_contact_avatar);
				} else {
					// Only these three state values ask the profile service to refresh the avatar;
					// for other states the icon is left as it was.
					if (profile.getState() == 1 || profile.getState() == 5 || profile.getState() == 2) {
						getProfileService().updateProfile(profile, phoneNumber, "avatar");
					}
				}
			} else {
				accountIcon.setImageResource(R.drawable.default_contact_avatar);
			}
		} else {
			accountIcon.setImageResource(R.drawable.default_contact_avatar);
		}
	}

	/**
	 * The null check prevents registering twice; onPause nulls the field so the next onResume
	 * builds and registers a fresh receiver.
	 */
	private void registerRegistrationReceiver() {
		if (registrationReceiver == null) {
			registrationReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if ("com.zalrebex.vauxtalk.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
						ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_KEY);
						if (args == null) {
							Logger.error(tag, "Invalid event args");
							return;
						}
						Logger.debug(tag, "Home Signal Receive " + args.getEventType() + "!!!!!!!!!!");
						// REGISTRATION_OK fetches the balance; every failure or in-progress state
						// clears the text and shows the spinner until a later OK triggers a new
						// fetch.
						switch (args.getEventType()) {
							case REGISTRATION_OK: {
								loadBalance(balanceCount, balanceLoader);
								break;
							}
							case UNREGISTRATION_OK:
							case REGISTRATION_INPROGRESS:
							case UNREGISTRATION_INPROGRESS:
							case UNREGISTRATION_NOK:
							case CONNECTION_NOK:
							case REGISTRATION_NOK: {
								balanceCount.setText("");
								if (balanceLoader.getVisibility() != View.VISIBLE) {
									balanceLoader.setVisibility(View.VISIBLE);
								}
								break;
							}
							default:
								break;
						}
					}
				}
			};
			getActivity().registerReceiver(registrationReceiver, new IntentFilter("com.zalrebex.vauxtalk.ACTION_REGISTRATION_CHANGED"));
		}
	}

	/**
	 * Builds the top-up URL with the stored display name as parameter l and ct=USD, and opens it
	 * with ACTION_VIEW in whatever app handles the link.
	 */
	private void openTopUp() {
		String username = getConfigService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
		String password = getConfigService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
		String zip = getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
		username.substring(zip.length(), username.length());

		Uri uri = Uri.parse("https://sw.provider.example/VUP/TopUp?l=" + username + "&ct=USD");

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * Fetches only when the network is connected and the audio service is registered; otherwise it
	 * clears the text and leaves the spinner as it is. Both UI updates are posted to the main
	 * handler because the request blocks the worker thread.
	 */
	private void loadBalance(final TextView balanceCount, final View balanceLoader) {
		if (isNetworkConnected() && getAudioService().isRegistered()) {
			Thread t = new Thread("get balance thread") {
				@Override
				public void run() {
					super.run();
					Logger.debug(tag, "Balance request!!!!!!!!!!");
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								balanceCount.setText("");
								if (balanceLoader.getVisibility() != View.VISIBLE) {
									balanceLoader.setVisibility(View.VISIBLE);
								}
							}
						});
					}
					// A thrown exception is logged and treated like a missing result, leaving
					// balanceStr null.
					ServiceResult<ZangiUserBalance> result = null;
					try {
						result = ZangiHttpService.getInstance().getUserBalance(true);
					} catch (Exception e) {
						Logger.error(tag, "Error" + e.getMessage());
					}
					String balanceStr = null;
					if (result != null) {
						if (result.isOk() && result.getBody() != null && result.getBody().getBalance() != null) {
							balance = result.getBody().getBalance().doubleValue();
							// The currency code is saved only when none is stored yet, so the
							// first successful response sets it.
							if (getConfigService().getString(AppConstants.currencyCodeValueKey, "").length() < 1) {
								getConfigService().setString(AppConstants.currencyCodeValueKey, result.getBody().getCurrencyCode());
							}
							// Two decimals in the default locale: balance 12.5 with "USD" gives
							// "12.50 USD", or "12,50 USD" in a comma-decimal locale.
							balanceStr = String.format(Locale.getDefault(), "%.2f %s", balance, result.getBody().getCurrencyCode());
						}
					}

					if (handler != null) {
						final String balanceValue = balanceStr;
						handler.post(new Runnable() {
							@Override
							public void run() {
								Logger.info(tag, "BALANCE = " + balanceValue);
								// On failure nothing is updated, so the text stays empty and the
								// spinner keeps showing from the first post.
								if (balanceValue != null) {
									balanceCount.setText(balanceValue);
									balanceLoader.setVisibility(View.INVISIBLE);
								}
							}
						});

					}
				}
			};
			t.start();
		} else {
			balanceCount.setText("");
		}
	}

	/**
	 * Detaches the listener around setChecked so the programmatic change does not recurse. It
	 * persists the value, then passes the current network status code to ZangiWrapper.onNetChange.
	 * Turning this on while bypass is on turns bypass off; that call passes false, so the mutual
	 * recursion stops after one step.
	 */
	private void applyLowBandwidth(boolean isChecked) {
		lowBandwidthSwitch.setOnCheckedChangeListener(null);
		lowBandwidthSwitch.setChecked(isChecked);
		lowBandwidthSwitch.setOnCheckedChangeListener(lowBandwidthListener);
		setLowBandwidth(isChecked);
		ZangiWrapper.onNetChange(NetworkReachability.getCurrentStatus().getCode());
		if (isChecked && getBypassVoip()) {
			applyBypassVoip(false);
		}
	}

	/**
	 * Same pattern as applyLowBandwidth, without the network notification; turning bypass on while
	 * low bandwidth is on switches low bandwidth off.
	 */
	private void applyBypassVoip(boolean isChecked) {
		bypassVoipSwitch.setOnCheckedChangeListener(null);
		bypassVoipSwitch.setChecked(isChecked);
		bypassVoipSwitch.setOnCheckedChangeListener(bypassVoipListener);
		setBypassVoip(isChecked);
		if (isChecked && getLowBandwidth()) {
			applyLowBandwidth(false);
		}
	}

	public boolean getBypassVoip() {
		return bypassVoip;
	}

	public boolean getLowBandwidth() {
		return lowBandwidth;
	}

	/**
	 * Stores the value as the string "true" or "false" under the same key that the constructor and
	 * onResume read back with getBoolean.
	 */
	public void setBypassVoip(boolean value) {
		getStorageService().putString(AppConstants.turnOnVoipBlockingResource, String.valueOf(value));
		bypassVoip = value;
	}

	public void setLowBandwidth(boolean value) {
		getStorageService().putString(AppConstants.turnOnLowBandwidthModeResource, String.valueOf(value));
		lowBandwidth = value;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.screen_tab_more, container, false);

		// Created before updateProfile and the profile-picture receiver, both of which load
		// avatars through it.
		imageLoader = new ContactAvatarLoader(getActivity(), R.drawable.chat_default_avatar);

		accountIcon = (ImageView) rootView.findViewById(R.id.account_icon_id);
		accountText = (TextView) rootView.findViewById(R.id.account);

		lowBandwidthContainer = rootView.findViewById(R.id.low_bandwidch_container);
		lowBandwidthDivider = rootView.findViewById(R.id.low_bandwidch_divider_line);
		lowBandwidthSwitch = rootView.findViewById(R.id.low_bandwidch_switch);

		bypassVoipContainer = rootView.findViewById(R.id.bypass_voip_blocking_container);
		voipDividerLine = rootView.findViewById(R.id.voip_divider_line);
		bypassVoipSwitch = rootView.findViewById(R.id.bypass_voip_blocking_switch);

		// Called before the switch listeners are attached at 403, so setting the initial checked
		// state here does not trigger applyLowBandwidth or applyBypassVoip.
		updateSwitches();

		// Tapping anywhere on a row toggles it through the same apply path the switch uses, so the
		// field, the storage and the switch stay in step.
		lowBandwidthContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				applyLowBandwidth(!getLowBandwidth());
			}
		});

		bypassVoipContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				applyBypassVoip(!getBypassVoip());
			}
		});

		lowBandwidthSwitch.setOnCheckedChangeListener(lowBandwidthListener);
		bypassVoipSwitch.setOnCheckedChangeListener(bypassVoipListener);

		RelativeLayout referralCodeContainer = rootView.findViewById(R.id.referral_code_container);
		if (referralEnabled) {
			referralCodeContainer.setVisibility(View.VISIBLE);
			referralCodeContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getFragmentNavigator().showFragment(ReferralFragment.class);
				}
			});
		} else {
			referralCodeContainer.setVisibility(View.GONE);
		}


		rootView.findViewById(R.id.chat_settings_container).setOnClickListener(chatSettingsClickListener);

		rootView.findViewById(R.id.privacy_container).setOnClickListener(privacyClickListener);

		RelativeLayout serverLayout = (RelativeLayout) rootView.findViewById(R.id.server_layout);
		View appFunctionalitySwitch = rootView.findViewById(R.id.app_functionality_switch);
		View dividerLineAppFunc = rootView.findViewById(R.id.divider_line_app_func);

		View fontScaleSize = rootView.findViewById(R.id.font_scale_size);

		View changeLanguage = rootView.findViewById(R.id.change_language);

		balanceCount = (TextView) rootView.findViewById(R.id.balance_count);

		balanceLoader = (ProgressBar) rootView.findViewById(R.id.balance_loader);

		TextView whyAppTextView = (TextView) rootView.findViewById(R.id.why_app_text_view);

		// The app-functionality switch, its divider and the server row are always hidden here,
		// even though the server row still receives a click listener below.
		appFunctionalitySwitch.setVisibility(View.GONE);
		dividerLineAppFunc.setVisibility(View.GONE);
		serverLayout.setVisibility(View.GONE);
		if (showWhyZangi) {
			whyAppTextView.setText(R.string.why_zangi_title);
		} else {
			whyAppTextView.setText(R.string.about_zangi);
		}

		TextView addCreditButton = (TextView) rootView.findViewById(R.id.add_credit_button);

		serverText = (TextView) rootView.findViewById(R.id.server_text_view);

		RelativeLayout myAccountLayout = (RelativeLayout) rootView.findViewById(R.id.my_accaunt);

		accountIdText = (TextView) rootView.findViewById(R.id.account_id);

		View stickersStore = rootView.findViewById(R.id.stickers_store);

		if (AppConstants.stickersStoreEnabled) {
			stickersStore.setVisibility(View.VISIBLE);
			stickersStore.setOnClickListener(stickersClickListener);
		} else {
			stickersStore.setVisibility(View.GONE);
		}

		RelativeLayout aboutZangiFild = (RelativeLayout) rootView.findViewById(R.id.about_zangi_fild);

		aboutZangiFild.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (showWhyZangi) {
					Intent intent = new Intent(getActivity(), WhyZangiFragmentActivity.class);
					startActivity(intent);
				} else {
					Uri url = Uri.parse(getActivity().getString(R.string.application_link));
					Intent intent = new Intent(Intent.ACTION_VIEW, url);
					startActivity(intent);
				}
			}
		});

		View callForwarding = rootView.findViewById(R.id.call_forwarding);

		if (AppConstants.callForwardingEnabled) {
			callForwarding.setVisibility(View.VISIBLE);
			callForwarding.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentNavigator().showFragment(CallForwardingFragment.class, new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class), getActivity(), true);
				}
			});
		} else {
			callForwarding.setVisibility(View.GONE);
		}

		rootView.findViewById(R.id.roaming).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentNavigator().showFragment(RoamingFragment.class);
			}
		});

		RelativeLayout inviteToZangi = (RelativeLayout) rootView.findViewById(R.id.invite_to_zangi);

		RelativeLayout balanceLayout = (RelativeLayout) rootView.findViewById(R.id.balance_layout);

		// Only visibility depends on the flag; the click listener that opens BuyCreditActivity is
		// attached either way.
		if (AppConstants.balanceEnabled) {
			balanceLayout.setVisibility(View.VISIBLE);
		} else {
			balanceLayout.setVisibility(View.GONE);
		}

		balanceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), BuyCreditActivity.class);
				getActivity().startActivity(intent);
			}
		});

		addCreditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the in-app purchase screen when buyCreditInAppEnabled is set, otherwise the
				// web top-up page from openTopUp.
				if (AppConstants.buyCreditInAppEnabled) {
					Intent intent = new Intent(getContext(), BuyCreditActivity.class);
					getActivity().startActivity(intent);
				} else {
					openTopUp();
				}
			}
		});

		// Falls back to the given host when none is configured; onResume rereads it on every
		// resume.
		serverText.setText(getConfigService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", "vt.stream.example"));

		serverLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentNavigator().showFragment(ServerSettingsFragment.class);
			}
		});

		inviteToZangi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInviteOptions();
			}
		});

		myAccountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentNavigator().showFragment(MyAccountFragment.class);
			}
		});

		fontScaleSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFontScaleDialog();
			}
		});

		if (AppConstants.changeLanguageEnabled) {
			changeLanguage.setVisibility(View.VISIBLE);
			changeLanguage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLanguageDialog();
				}
			});
		} else {
			changeLanguage.setVisibility(View.GONE);
		}

		// Created here but registered only in onResume and unregistered in onPause.
		balanceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loadBalance(balanceCount, balanceLoader);
			}
		};

		updateProfile();

		profilePictureReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String number = intent.getStringExtra("com.zalrebex.vauxtalk.PROFILE_PICTURE_USER_NUMBER");
				// Acts only when the broadcast number is non-null and equals the digits of this
				// account's number for its zip code, so other users' picture updates are ignored.
				if (!(number == null || !number.equals(PhoneNumberUtils.getNumberDigits(phoneNumber, getZipCode())))) {
					if (intent.hasExtra("com.zalrebex.vauxtalk.PROFILE_PICTURE_URI")) {
						String uriString = intent.getStringExtra("com.zalrebex.vauxtalk.PROFILE_PICTURE_URI");
						// Evicts the old avatar by its string key first; before any avatar is
						// loaded profileImageUri is null and the key is the string "null".
						ImageLoader.getMemoryCache().remove(String.valueOf(profileImageUri));
						profileImageUri = Uri.parse(uriString);
						imageLoader.loadImage(profileImageUri, accountIcon, R.drawable.default_contact_avatar);
					}
				}
			}
		};

		// Registered for the lifetime of the view and paired with the unregister in onDestroyView.
		getActivity().registerReceiver(profilePictureReceiver, new IntentFilter("com.zalrebex.vauxtalk.PROFILE_PICTURE_INTENT"));

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(profilePictureReceiver);
	}

	@Override
	public void onPause() {
		Logger.debug(tag, "!!! onPause");
		super.onPause();
		// Both receivers are registered in onResume, so unregistering here keeps the pairing; only
		// registrationReceiver is nulled, balanceReceiver is reused on the next resume.
		getActivity().unregisterReceiver(balanceReceiver);
		getActivity().unregisterReceiver(registrationReceiver);
		registrationReceiver = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs before phoneNumber is reread below, so the avatar path uses the number from the
		// constructor or the previous resume.
		updateProfile();
		// Reloads both switch states from storage, since they may have changed while the fragment
		// was paused, then lets updateSwitches sync the views.
		bypassVoip = getStorageService().getBoolean(AppConstants.turnOnVoipBlockingResource, false);
		lowBandwidth = getStorageService().getBoolean(AppConstants.turnOnLowBandwidthModeResource, false);

		updateSwitches();
		loadBalance(balanceCount, balanceLoader);
		phoneNumber = getConfigService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
		// Shown as "+" followed by whatever AppUtils.formatPhoneNumber returns for the stored
		// number.
		String givenNumber = "+" + AppUtils.formatPhoneNumber(phoneNumber);
		accountText.setText(givenNumber);
		serverText.setText(getConfigService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", "vt.stream.example"));
		// Registered on every resume to match the unregister in onPause;
		// registerRegistrationReceiver then recreates the registration receiver that onPause
		// dropped.
		getActivity().registerReceiver(balanceReceiver, new IntentFilter("com.zalrebex.vauxtalk.GET_BALANCE_REQUEST"));
		registerRegistrationReceiver();
	}
}
