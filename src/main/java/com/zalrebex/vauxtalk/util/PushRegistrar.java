package com.zalrebex.vauxtalk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Obtains a GCM registration id in the background, caches it with the app version, SDK version and
 * an expiry time, then sends it to the server.
 */
public class PushRegistrar {
	private static final String logTag = PushRegistrar.class.getCanonicalName();

	/**
	 * Starts asynchronous registration process, if registration is not already
	 * cached.
	 * 
	 * @param context
	 *            current context.
	 */
	public static void register(final Context context) {
		// Returns at once when a valid cached id exists; otherwise tries up to 20 times. Waits
		// grow linearly: 20 s after the first failure, 40 s after the second, up to 400 s, so
		// about 70 minutes of waiting in all.
		new Thread("GCM Register Push") {
			// initial delay multiplied by number of attempts for linear
			// backoff
			long retryDelay = 20000L;
			int attempts = 0;

			@Override
			public void run() {
				// if registration request is not reset or not expired then
				// return immediately
				String regId = getRegistrationId(context);
				if (regId != null) {
					return;
				}
				while (attempts < 20) {
					attempts++;
					regId = requestGcmRegistrationId(context);

					if (regId != null) {
						saveRegistration(context, regId);
						break;
					} else {
						// backoff
						synchronized (this) {
							try {
								wait(retryDelay * attempts);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}.start();
	}

	/**
	 * A missing expiry time reads as -1, so an id stored without one counts as expired.
	 */
	private static boolean isExpired() {
		long currentTimeMillis = System.currentTimeMillis();
		long expiredTime = NotificationController.getInstance2().getConfigService().getLong(PreferenceKeys.SERVER_EXPIRATION_TIME_MS, -1L);
		if (currentTimeMillis > expiredTime) {
			return true;
		}
		return false;
	}

	/**
	 * Saves registration entry in cache and registers it on the server.
	 */
	private static void saveRegistration(final Context context, final String regId) {
		ConfigurationService configService =NotificationController.getInstance2().getConfigService();
		final int appVer = getAppVersionCode(context);

		Logger.debug(logTag, "GCM Saving regId= on app version " + appVer);

		configService.putString(PreferenceKeys.REGISTRATION_ID, regId, true);
		configService.putInt(PreferenceKeys.APP_VERSION, appVer, true);
		configService.putInt(PreferenceKeys.SDK_VERSION, android.os.Build.VERSION.SDK_INT, true);

		// registration expires after six days
		long expirationTime = System.currentTimeMillis()
				+ 518400000L;

		Logger.debug(logTag, "GCM Saved regId present=" + (configService.getString(PreferenceKeys.REGISTRATION_ID, null) != null));
		// 518400000 ms = 6 × 24 × 3600 × 1000.
		configService.putLong(PreferenceKeys.SERVER_EXPIRATION_TIME_MS, expirationTime, true);

		// A failed server call clears the expiry time, so the next register() call treats the
		// cached id as expired and requests and sends it again. registerPush reports a network
		// failure as a null result (requestWithParams catches the exception), not by throwing.
		ServiceResult<String> result = null;
		try {
			Logger.debug(logTag, "AppHTTPServices.getInstance().registerPush(regId)");
			
			result = ZangiHttpService.getInstance().registerPush(regId);
		} catch (IOException e) {
			Logger.debug(logTag, "Unable register GCM ID to App");
		}
		if (result == null || !result.isOk()) {
			Logger.debug(logTag, "Unable register GCM ID to App");
			configService.putLong(PreferenceKeys.SERVER_EXPIRATION_TIME_MS, -1L, true);
		}
	}

	/**
	 * Gets the cached Google Cloud Messaging registration ID.
	 * 
	 * @return registration id or null if none is cached. Also returns null
	 *         if the application version or SDK version changed or the
	 *         registration expired.
	 */
	private static String getRegistrationId(final Context context) {
		ConfigurationService configService = NotificationController.getInstance2().getConfigService();
		String regId = configService.getString(PreferenceKeys.REGISTRATION_ID, null);
		if (regId == null) {
			Logger.debug(logTag, "Registration not found.");
		} else {
			// Integer.MIN_VALUE as the default makes a missing stored version never match the
			// current one.
			final int appVer = configService.getInt(PreferenceKeys.APP_VERSION, Integer.MIN_VALUE);
			final int sdkVer = configService.getInt(PreferenceKeys.SDK_VERSION, Integer.MIN_VALUE);
			if ((appVer != getAppVersionCode(context)) || (sdkVer != android.os.Build.VERSION.SDK_INT) || isExpired()) {
				Logger.debug(logTag, "App version changed or registration expired.");
				regId = null;
			}
		}
		Logger.debug(logTag, "GCM regId present=" + (regId != null));

		return regId;

	}

	/**
	 * Returns null when GCM registration throws IOException; the caller treats null as a failed
	 * attempt and backs off.
	 */
	private static String requestGcmRegistrationId(Context context) {
		String registrationId = null;
		try {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			registrationId = gcm.register("YOUR_GCM_SENDER_ID");
		} catch (IOException e) {
			Logger.error(logTag, "Device registration failed");
		}
		Logger.debug(logTag, "Device registered, registration id present=" + (registrationId != null));
		return registrationId;
	}

	/**
	 * Gets application version code from manifest data.
	 * 
	 * @param context
	 *            application context.
	 * 
	 * @return application version code
	 */
	private static int getAppVersionCode(final Context context) {
		// Throws RuntimeException if the app's own package cannot be found.
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
