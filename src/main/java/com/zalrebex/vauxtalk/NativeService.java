/*
 * Runs as a long-lived service that turns call, registration, network, unread-message and
 * missed-call broadcasts into audio cues, notifications and UI broadcasts. Invite events arrive
 * either as an extra on the start intent or through a receiver registered in onStartCommand.
 * handleInviteEvent looks up the matching AvSession and drives the shared NotificationController's
 * call audio, sound service, power lock and foreground notification according to the event type,
 * then re-broadcasts a sticky UI event. The onForegroundMode flag pairs startOnForegroundService
 * with stopOnForegroundService. Receivers created in onCreate and onStartCommand are unregistered
 * in onDestroy.
 */
package com.zalrebex.vauxtalk;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.zalrebex.vauxtalk.alarm.AlarmReceiver;
import com.zalrebex.vauxtalk.screens.CallingFragmentActivity;
import com.zalrebex.vauxtalk.screens.ConversationActivity;
import com.zalrebex.vauxtalk.screens.phone.PhoneScreenUtils;
import com.zalrebex.vauxtalk.screens.sms.QuickChatActivity;
import com.zalrebex.vauxtalk.util.FeedbackSender;
import com.zalrebex.vauxtalk.util.PushRegistrar;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiNativeService;
import com.zalrebex.zangi.core.audio.TimestampFormatter;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.events.CallErrorType;
import com.zalrebex.zangi.core.events.RegistrationEventType;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentRecord;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.signal.AvSession;

import java.util.List;

public class NativeService extends ZangiNativeService {

	/**
	 * Used as the log tag and as the prefix of ACTION_STATE_EVENT.
	 */
	private static final String TAG = NativeService.class.getCanonicalName();
	/**
	 * Shared controller taken from NotificationController.getInstance2() in the constructor; call
	 * audio, sound, storage, config, messaging and notification work all go through it.
	 */
	private NotificationController mEngine;
	/**
	 * Time in milliseconds of the last QuickChatActivity launch; -1 means none yet, so the first
	 * 50 ms gap check passes. Static, so it is shared by every instance of the service.
	 */
	private static long lastQuickChat = -1;
	private WifiManager mWiFiManager;
	private WifiManager.WifiLock mWiFiLock;

	/**
	 * Action of the broadcast sent at the end of each onStartCommand, carrying the extra
	 * "com.zalrebex.vauxtalk.started" = true.
	 */
	public static final String ACTION_STATE_EVENT = TAG + ".ACTION_STATE_EVENT";
	/**
	 * Created lazily in onStartCommand; the null check there keeps repeated start commands from
	 * registering a second receiver.
	 */
	private BroadcastReceiver mRegistrationReceiver;
	private BroadcastReceiver mUnreadSmsReceiver;
	private BroadcastReceiver mInviteReceiver;
	private BroadcastReceiver mNetworkReceiver;
	/**
	 * True between startOnForegroundService and stopOnForegroundService; it makes repeated calls
	 * to either one a no-op.
	 */
	private boolean onForegroundMode;
	private TelephonyManager telephonyManager;
	private BroadcastReceiver missedPushNotify;
	/**
	 * Recomputed on every registration event: true only while the latest state is
	 * REGISTRATION_INPROGRESS or UNREGISTRATION_INPROGRESS.
	 */
	private static boolean show;

	/**
	 * Puts args under EXTRA_KEY2 and sends it as a sticky broadcast, so a UI receiver that
	 * registers after the event still gets the most recent one.
	 */
	private void broadcastUIEvent(ZangiUIEventArgs args) {
		Intent intent = new Intent("com.zalrebex.vauxtalk.ACTION_UI_EVENT");
		intent.putExtra(ZangiUIEventArgs.EXTRA_KEY2, args);
		ZangiApplication.getContext().sendStickyBroadcast(intent);
	}

	/**
	 * Reads ZangiInviteEventArgs from the intent, finds the AvSession by the event id, and runs
	 * the branch for the event type. The two early returns guarantee that session is non-null
	 * inside the switch. After any handled event the controller is started if it is not already
	 * running.
	 */
	private void handleInviteEvent(Intent intent) {
		ZangiInviteEventArgs args = intent
				.getParcelableExtra(ZangiEventArgs.EXTRA_KEY);
		// Without args there is no event id to look the session up with.
		if (args == null) {
			Logger.b(TAG, "!!!!!Invalid event args");
			return;
		}
		Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent AV Session iD = " + args.getEventId());
		AvSession session = AvSession.getSessionById(args.getEventId());
		// An unknown event id returns here, so the engine-start check at the end is skipped too.
		if(session == null) {
			Logger.d(TAG,  "PING-PONG ERRORRRRRR !!!! OnRtmpEvent handleInviteEvent SESSION IS NULL");
			return;
		}
		Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent Session" + session);
		MediaType mediaType = args.getMediaType();
		Logger.b(TAG, "!!!!!Native invite: " + args.getType());
		// Most ending cases share one sequence: close the session, stop tones and the sound
		// service, play the drop sound, release call audio, release the power lock, leave
		// foreground, and then broadcast the matching CallErrorType.
		switch (args.getType()) {

		case CLOSE_CALL_RESULT: {
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_CALL_RESULT Session iD = " + session.getSessionKey());
			AvSession.closeAndReleaseSession(session);

			mEngine.getCallAudio().stopCallTone();
			mEngine.getSoundService().stop();

			mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
			mEngine.getCallAudio().playCallDropSound();
			mEngine.getCallAudio().stopHoldSound();
			mEngine.getCallAudio().release();

			// Releases the power lock taken at OUTGOING/INPROGRESS or INCOMING and removes the
			// call notification.
			ZangiMainApplication.releasePowerLock();
			stopOnForegroundService();
			if (session != null) {
				broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
						CallErrorType.CLOSE_CALL_RESULT,
						session.getMediaSession(), args.getSessionId(),
						session.toSessionUI()));
			}
		}
			break;

		case CLOSE_ANSWERING: {
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_ANSWERING Session iD = " + session.getSessionKey());
			AvSession.closeAndReleaseSession(session);

			mEngine.getCallAudio().stopCallTone();
			mEngine.getSoundService().stop();

			mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
			mEngine.getCallAudio().playCallDropSound();
			mEngine.getCallAudio().stopHoldSound();
			mEngine.getCallAudio().release();

			ZangiMainApplication.releasePowerLock();
			stopOnForegroundService();
			if (session != null) {
				// The broadcast type depends on direction: an outgoing session yields
				// CLOSE_ANSWERING_OUTGOING, an incoming one CLOSE_ANSWERING_INCOMING.
				if (!session.isIncoming()) {
					broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
							CallErrorType.CLOSE_ANSWERING_OUTGOING,
							session.getMediaSession(), args.getSessionId(),
							session.toSessionUI()));
				} else {
					broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
							CallErrorType.CLOSE_ANSWERING_INCOMING,
							session.getMediaSession(), args.getSessionId(),
							session.toSessionUI()));
				}
			}
		}
			break;

		case INFO: {
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent INFO Session iD = " + session.getSessionKey());
			// Feedback is sent only for a valid media type, with the account id from
			// TimestampFormatter and the status string "0"; the UI broadcast happens either way.
			if (MediaType.isValidType(mediaType)) {
				TimestampFormatter sh = new TimestampFormatter();
				FeedbackSender.setAccountId(sh.getAccountId());
				FeedbackSender.setStatus(String.valueOf(0));
				FeedbackSender.send();
			}
			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.INFO, session.getMediaSession(), args
							.getSessionId(), session.toSessionUI()));
		}
			break;

		case CONNECTED: {
			// Incoming calls had the call tone running and outgoing calls had the sound service
			// running, so each direction stops only its own tone.
			if (session.isIncoming()) {
				mEngine.getCallAudio().stopCallTone();
			} else {
				// outgoing: the ringback started at OUTGOING is the PlaybackService tone
				NotificationController.getInstance2().getSoundService().stop();
			}
			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.CONNECTED, session.getMediaSession(), args
							.getSessionId(), session.toSessionUI()));
		}
		// falls through to switch to the in-call notification
        case EARLY_MEDIA: {
            // startOnForegroundService does nothing while onForegroundMode is true, so the flag is
            // cleared first; that lets the in-call notification with id 19833898 replace the
            // earlier call notification.
            if (MediaType.isValidType(mediaType)) {
                stopOnForegroundService();
                startOnForegroundService(19833898,
                        mEngine.buildIncomingCallNotification(R.drawable.call_notification_icon,
                                getString(R.string.string_incall)));
            }
        }
            break;
		// RINGING plays no audio here; it only logs and forwards the event to the UI.
		case RINGING: {
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent RINGING Session iD = " + session.getSessionKey());
			Logger.d(TAG, "!!!!!Ringing start " + System.currentTimeMillis());
			if (MediaType.isValidType(mediaType)) {
			}
			Logger.d(TAG, "!!!!!Ringing stop" + System.currentTimeMillis());
			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.RINGING, session.getMediaSession(), args
							.getSessionId(), session.toSessionUI()));
		}
			break;

		case OUTGOING:
        case INPROGRESS: {
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING Session iD = " + session.getSessionKey());
            // OUTGOING and INPROGRESS share this branch. Everything, the UI broadcast included, is
            // skipped when the media type is invalid or a fake call has started.
            if (MediaType.isValidType(mediaType) && !session.isFakeCallStarted()) {

                // Any ringtone is stopped before the call tone and the sound service start, so
                // only the outgoing tones are heard.
                mEngine.getCallAudio().stopRinging();
                mEngine.getCallAudio().startCallTone();

                mEngine.getSoundService().start();

                // Held until an ending case calls releasePowerLock.
                ZangiMainApplication.acquirePowerLock();

                // Uses the same notification id as the incoming branch, and a different one from
                // the in-call notification set at CONNECTED/EARLY_MEDIA.
                startOnForegroundService(19833892,
                        mEngine.buildCallNotification(R.drawable.call_notification_icon,
                                getString(R.string.string_call_outgoing)));

                Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING broadcastUIEvent Session iD = " + session.getSessionKey());
                broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
                        CallErrorType.OUTGOING, session.getMediaSession(), args
                        .getSessionId(), session.toSessionUI()));
            }

		}
			break;

		case INCOMING: {
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent INCOMING Session iD = " + session.getSessionKey());
			if (MediaType.isValidType(mediaType)) {

				Logger.d(TAG, "Native Incoming !!!!!!!!!!" + session);
				if (session != null) {
					// The event id is stored in MainZangiActivity's arguments before the default
					// call screen is shown.
					MainZangiActivity
					.getArguments()
					.putString(
					"com.zalrebex.vauxtalk.AV_SESSION_ID",
					args.getEventId());

					startOnForegroundService(
		                    19833892,
		                    mEngine.buildCallNotification(R.drawable.call_notification_icon,
		                            getString(R.string.string_call_incoming)));

	                // The call screen action is set to 0 before showDefaultCallScreen runs.
	                MainZangiActivity
			                .getArguments()
			                .putInt(AppConstants.callScreenAction, 0);
                    mEngine.getHelper().showDefaultCallScreen();
                    // Stopping and preparing the ringer first means a ringtone that is already
                    // playing ends before the ringtone is set and played again.
                    mEngine.getCallAudio().stopRinging();
                    mEngine.getCallAudio().prepareRinging();
                    mEngine.getCallAudio().setRingtone(R.raw.rington);
                    mEngine.getCallAudio().playRingtone();

					ZangiMainApplication.acquirePowerLock();
					broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
							CallErrorType.INCOMING,
                            session.getMediaSession(), args.getSessionId(),
                            session.toSessionUI()));
				}
			}
		}
			break;

		// Cleanup runs only for a valid media type, but the UI is notified in every case.
		case REQUEST_TIME_OUT: {
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent REQUEST_TIME_OUT Session iD = " + session.getSessionKey());
			if (MediaType.isValidType(mediaType)) {
				AvSession.closeAndReleaseSession(session);

				mEngine.getSoundService().stop();
				mEngine.getCallAudio().stopCallTone();
				mEngine.getCallAudio().stopHoldSound();
				mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
				mEngine.getCallAudio().playCallDropSound();
				mEngine.getCallAudio().release();

				// Removes FLAG_DISMISS_KEYGUARD from the calling screen, when one exists, so the
				// keyguard is no longer dismissed for it.
				if (CallingFragmentActivity.sInstance != null)
					CallingFragmentActivity.sInstance.getWindow()
							.clearFlags(
									WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				ZangiMainApplication.releasePowerLock();
				stopOnForegroundService();
			}

			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.REQUEST_TIME_OUT, session.getMediaSession(),
					args.getSessionId(), session.toSessionUI()));
		}
			break;
		// Cleans up without checking the media type and reports NOCREDIT.
		case NOCREDIT: {
			mEngine.getCallAudio().stopCallTone();

			mEngine.getSoundService().stop();

			AvSession.closeAndReleaseSession(session);

			mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
			mEngine.getCallAudio().playCallDropSound();
			mEngine.getCallAudio().stopHoldSound();
			mEngine.getCallAudio().release();

			ZangiMainApplication.releasePowerLock();
			stopOnForegroundService();

			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.NOCREDIT, session.getMediaSession(), args
							.getSessionId(), session.toSessionUI()));
		}
			break;

		// Also stops ringing, which covers a failed incoming call as well as an outgoing one.
		case FAILED: {
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent FAILED Session iD = " + session.getSessionKey());
			AvSession.closeAndReleaseSession(session);

			mEngine.getCallAudio().stopRinging();
			mEngine.getCallAudio().stopCallTone();
			mEngine.getSoundService().stop();

			mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
			mEngine.getCallAudio().playCallDropSound();
			mEngine.getCallAudio().stopHoldSound();
			mEngine.getCallAudio().release();

			ZangiMainApplication.releasePowerLock();
			stopOnForegroundService();

			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.FAILED, session.getMediaSession(), args
							.getSessionId(), session.toSessionUI()));
		}
			break;

		// The session is closed whatever the media type; the busy tone replaces the drop sound
		// only for a valid media type.
		case BUSY: {
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent BUSY Session iD = " + session.getSessionKey());
			AvSession.closeAndReleaseSession(session);

			if (MediaType.isValidType(mediaType)) {
				mEngine.getSoundService().stop();
				mEngine.getCallAudio().stopCallTone();
				mEngine.getCallAudio().playBusyTone();
			}

			ZangiMainApplication.releasePowerLock();
			stopOnForegroundService();

			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.BUSY, session.getMediaSession(), args
							.getSessionId(), session.toSessionUI()));
		}
			break;

		// Same handling as REQUEST_TIME_OUT: cleanup is conditional on the media type, and the
		// broadcast is not.
		case UNAVAILABLE: {
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent UNAVAILABLE Session iD = " + session.getSessionKey());
			if (MediaType.isValidType(mediaType)) {
				AvSession.closeAndReleaseSession(session);

				mEngine.getSoundService().stop();
				mEngine.getCallAudio().stopCallTone();
				mEngine.getCallAudio().stopHoldSound();
				mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
				mEngine.getCallAudio().playCallDropSound();
				mEngine.getCallAudio().release();

				if (CallingFragmentActivity.sInstance != null)
					CallingFragmentActivity.sInstance.getWindow()
							.clearFlags(
									WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				ZangiMainApplication.releasePowerLock();
				stopOnForegroundService();
			}

			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.UNAVAILABLE, session.getMediaSession(), args
							.getSessionId(), session.toSessionUI()));
		}
			break;

		// Same handling as UNAVAILABLE, reported as NOT_FOUND.
		case NOT_FOUND: {
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent NOT_FOUND Session iD = " + session.getSessionKey());
			if (MediaType.isValidType(mediaType)) {
				AvSession.closeAndReleaseSession(session);

				mEngine.getSoundService().stop();
				mEngine.getCallAudio().stopCallTone();
				mEngine.getCallAudio().stopHoldSound();
				mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
				mEngine.getCallAudio().playCallDropSound();
				mEngine.getCallAudio().release();

				if (CallingFragmentActivity.sInstance != null)
					CallingFragmentActivity.sInstance.getWindow()
							.clearFlags(
									WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				ZangiMainApplication.releasePowerLock();
				stopOnForegroundService();
			}
			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.NOT_FOUND, session.getMediaSession(), args
							.getSessionId(), session.toSessionUI()));
		}
			break;

		// RESULT_CALL, AUDIO and VIDEO_ON only forward the event to the UI.
		case RESULT_CALL: {
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent RESULT_CALL Session iD = " + session.getSessionKey());
			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.RESULT_CALL, session.getMediaSession(), args
							.getSessionId(), session.toSessionUI()));
		}
			break;

		case AUDIO: {
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent AUDIO Session iD = " + session.getSessionKey());
			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.AUDIO, session.getMediaSession(), args
							.getSessionId(), session.toSessionUI()));
		}
			break;

		// Stops every tone, plays the drop sound and leaves foreground, then reports NO_AUDIO.
		case NO_AUDIO: {
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent NO_AUDIO Session iD = " + session.getSessionKey());

			mEngine.getCallAudio().stopRinging();
			mEngine.getCallAudio().stopCallTone();
			mEngine.getSoundService().stop();

			mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
			mEngine.getCallAudio().playCallDropSound();
			mEngine.getCallAudio().stopHoldSound();
			mEngine.getCallAudio().release();

			ZangiMainApplication.releasePowerLock();
			stopOnForegroundService();

			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.NO_AUDIO, session.getMediaSession(), args
							.getSessionId(), session.toSessionUI()));
		}
			break;

		// TERMINATED and TERMWAIT share this branch.
		case TERMINATED:
		case TERMWAIT: {
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent TERMINATED Session iD = " + session.getSessionKey());
			AvSession.closeAndReleaseSession(session);

			mEngine.getCallAudio().stopRinging();
			mEngine.getCallAudio().stopCallTone();

			mEngine.getSoundService().stop();
			mEngine.getCallAudio().stopHoldSound();

			if (session != null) {
		// The drop sound plays only when the other side ended the call; a locally ended call stops
		// silently.
		if (!session.isEndedLocally()) {
						mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
						mEngine.getCallAudio().playCallDropSound();
			}
			}
			mEngine.getCallAudio().release();

			ZangiMainApplication.releasePowerLock();
			stopOnForegroundService();

			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.TERMINATED, session.getMediaSession(), args
							.getSessionId(), session.toSessionUI()));
		}
			break;

		case REMOTE_HOLD:

		{
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_HOLD Session iD = " + session.getSessionKey());
			// The hold sound plays only when this side has not put the call on hold itself.
			if (!session.isLocallyHeld()) {
                mEngine.getCallAudio().setHoldSound(R.raw.hold);
                mEngine.getCallAudio().playHoldSound();
            }
			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.REMOTE_HOLD, session.getMediaSession(), args
							.getSessionId(), session.toSessionUI()));
		}
			break;

		case REMOTE_RESUME:

		{
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_RESUME Session iD = " + session.getSessionKey());
			// The remote side resumed, so the hold sound from REMOTE_HOLD is stopped.
			mEngine.getCallAudio().stopHoldSound();
			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.REMOTE_RESUME, session.getMediaSession(),
					args.getSessionId(), session.toSessionUI()));
		}
			break;

		case LOCAL_HOLD_OK:

		{
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_HOLD_OK Session iD = " + session.getSessionKey());
			// Stops the hold sound once the local hold is confirmed.
			mEngine.getCallAudio().stopHoldSound();
			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.LOCAL_HOLD_OK, session.getMediaSession(),
					args.getSessionId(), session.toSessionUI()));
		}
			break;

		case LOCAL_RESUME_OK:

		{
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_RESUME_OK Session iD = " + session.getSessionKey());
			// The hold sound is played after a local resume only when video is enabled on the
			// session.
			if (session.getVideoEnabled()) {
				mEngine.getCallAudio().setHoldSound(R.raw.hold);
				mEngine.getCallAudio().playHoldSound();
			}

			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.LOCAL_RESUME_OK, session.getMediaSession(),
					args.getSessionId(), session.toSessionUI()));
		}
			break;

		case MEDIA_UPDATED: {
			// Looks the session up a second time by the same event id to check its hold state.
			AvSession session2 = AvSession.getSessionById(args.getEventId());
            Logger.d(TAG, "MEDIA_UPDATED !!!!!!!!!!" + session2);
            Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED Session iD = " + session.getSessionKey());
				// While the call is held locally the media update is not reported. Otherwise the
				// phrase from the invite args is copied into the UI event.
				if(!session2.isLocallyHeld()) {
                    Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED NOT LOCAL HELD Session iD = " + session.getSessionKey());
					ZangiUIEventArgs mediaArgs = new ZangiUIEventArgs(args.getEventId(), CallErrorType.MEDIA_UPDATED,
							session.getMediaSession(), args.getSessionId(), session.toSessionUI());
					mediaArgs.setPhrase(args.getPhrase());
					broadcastUIEvent(mediaArgs);
				}

			}
		break;
		// Same steps as TERMINATED, with the drop sound only when the call was not ended locally,
		// reported as INCOMPLETEADDRESS.
		case INCOMPLETEADDRESS:
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent INCOMPLETEADDRESS Session iD = " + session.getSessionKey());
			AvSession.closeAndReleaseSession(session);

			mEngine.getCallAudio().stopRinging();
			mEngine.getCallAudio().stopCallTone();

			mEngine.getSoundService().stop();
			mEngine.getCallAudio().stopHoldSound();

			if (session != null) {
				if (!session.isEndedLocally()) {
					mEngine.getCallAudio().setCallDropSound(R.raw.call_drop);
					mEngine.getCallAudio().playCallDropSound();
				}
			}
			mEngine.getCallAudio().release();

			ZangiMainApplication.releasePowerLock();
			stopOnForegroundService();

			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.INCOMPLETEADDRESS, session.getMediaSession(),
					args.getSessionId(), session.toSessionUI()));
			break;

		case VIDEO_ON:
			Logger.d(TAG,  "PING-PONG OnRtmpEvent handleInviteEvent VIDEO_ON = " + args.getSessionId());
			broadcastUIEvent(new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.VIDEO_ON, session.getMediaSession(),
					args.getSessionId(), session.toSessionUI()));
			break;

		case POOR_CONNECTION:
			// Poor-connection notices are suppressed while held locally, and otherwise carry the
			// invite phrase to the UI.
			if(!AvSession.getSessionById(args.getEventId()).isLocallyHeld()) {
				ZangiUIEventArgs poorArgs = new ZangiUIEventArgs(args.getEventId(),
					CallErrorType.POOR_CONNECTION, session.getMediaSession(),args.getSessionId(), session.toSessionUI());
				poorArgs.setPhrase(args.getPhrase());
				broadcastUIEvent(poorArgs);
			}
			break;

		default:
			break;
		}
		// Starts the controller through start2 after any event that reached the switch, including
		// types that hit default.
		if (!mEngine.isStarted()) {
			mEngine.start2();
		}
	}

	/**
	 * True only when the controller's current activity is a ConversationActivity; a null current
	 * activity gives false because instanceof is false for null.
	 */
	public boolean isConversationActivityInTop() {
		Logger.d(TAG, "!!!!!currentActivity" + mEngine.getCurrentActivity());
		return (mEngine.getCurrentActivity() instanceof ConversationActivity);
	}

	/**
	 * Starts outside foreground mode and binds to the shared controller before onCreate runs.
	 */
	public NativeService() {
		onForegroundMode = false;
		mEngine = (NotificationController) NotificationController.getInstance2();
	}

	/**
	 * Registers the unread-message and missed-call receivers, sets the sound resources on the
	 * shared controller, and on a "continue" restart touches each service and schedules the
	 * background alarm.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.a(TAG, "onCreate()");

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Marks the message read if its conversation is open and the app is in the foreground.
		// Otherwise it shows a throttled notification and may open QuickChatActivity.
		mUnreadSmsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				MsgNotification msgNotifi = (MsgNotification) intent
						.getParcelableExtra(AppConstants.unreadMsgAction);
				// the message belongs to the conversation that is currently open
				if ((CallingFragmentActivity.sInstance != null
						&& PhoneScreenUtils.conversationVisible || isConversationActivityInTop())
						&& mEngine.getMessagingService().getCurrentJid() != null
						&& mEngine.getMessagingService().getCurrentJid().equals(msgNotifi.getJid())
						&& !mEngine.isBackground()) {
					mEngine.getStorageService().markAllRead(msgNotifi.getJid());
				} else {
					// An audio message is recognised by its text matching
					// R.string.send_audio_message and gets the voice icon; all other messages get
					// the message icon.
					if (msgNotifi.getText().equals(
							context.getString(R.string.send_audio_message))) {
						mEngine.showThrottledMessageNotification(R.drawable.voice_icn_notification,
								intent.getParcelableExtra(AppConstants.unreadMsgAction));
					} else {
						mEngine.showThrottledMessageNotification(R.drawable.message_icon_notifi,
								intent.getParcelableExtra(AppConstants.unreadMsgAction));

					}

					// Quick chat is on by default (default true) and is never opened while the
					// phone is ringing or off-hook.
					if (mEngine.getStorageService().getBoolean(AppConstants.quickChatEnableKey, true)) {
						if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING)
							return;

						if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
							return;

						ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
						// getRunningTasks(1) returns at most the top task, and baseActivity is
						// that task's root activity.
						List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
						if (taskInfo != null && !taskInfo.isEmpty()) {
							ComponentName componentInfo = taskInfo.get(0).baseActivity;

							KeyguardManager kgMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
							String currentJidFromQuick = NotificationController.getInstance2().getConfigService()
									.getString(AppConstants.currentJidFromQuickChatKey, "");

							Logger.d("QUICK_CHAT_ACTIVITY", currentJidFromQuick);
							ZangiMessage message = NotificationController.getInstance2().getStorageService()
									.getMessageById(intent.getStringExtra("com.zalrebex.vauxtalk.QUICK_SMS_VALUE_SERIALIZABLE"));
							// A stored quick-chat jid longer than one character limits popups to
							// that sender; the default "" allows any sender.
							if (currentJidFromQuick.length() > 1
									&& !currentJidFromQuick.equals(message.getFrom()))
								return;

							// True when the top task's root activity belongs to this package, is
							// not QuickChatActivity, and the keyguard is not in restricted input
							// mode; the popup is suppressed in that case.
							boolean isInBackground = componentInfo != null
									&& QuickChatActivity.class.getCanonicalName().equals(
									componentInfo.getClassName()) == false
									&& componentInfo.getPackageName()
											.equals(getPackageName())
									&& !kgMgr.inKeyguardRestrictedInputMode();

							// Needs no calling screen and more than 50 ms since the last launch.
							// Example: lastQuickChat 1000 with now 1040 is a 40 ms gap, so there
							// is no launch; at 1060 the gap is 60 ms and it launches.
							if (CallingFragmentActivity.sInstance == null && ((System.currentTimeMillis() - lastQuickChat) > 50) && !isInBackground) {
								Intent quickChatIntent = new Intent(ZangiMainApplication.getContext(), QuickChatActivity.class);
								// NEW_TASK is required because the activity is started from the
								// application context rather than from an activity; SINGLE_TOP
								// reuses an instance already on top.
								quickChatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								quickChatIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								quickChatIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								quickChatIntent.putExtra("com.zalrebex.vauxtalk.QUICK_SMS_VALUE",
										intent.getStringExtra("com.zalrebex.vauxtalk.QUICK_SMS_VALUE_SERIALIZABLE"));
								ZangiMainApplication.getContext().startActivity(quickChatIntent);
								// Updated only after a launch, so suppressed messages do not
								// extend the 50 ms window.
								lastQuickChat = System.currentTimeMillis();
							}
						}
					}
				}
			}
		};
		registerReceiver(mUnreadSmsReceiver, new IntentFilter(
				"com.zalrebex.vauxtalk.XMPP_NOTIFICATION_UNREAD_MSG"));
		
		// Builds a RecentRecord for the missed-call notification. When the stored count is over 1
		// it shows one summary, for example 3 gives "Missed calls(3)" with an empty subtitle.
		// Otherwise it describes the single caller from EXTRA_REMOTE_URI, prefixed with "+".
		missedPushNotify = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				int count = mEngine.getConfigService().getInt(
						AppConstants.missedCallsTitle, 0);
				RecentRecord recordRecent = new RecentRecord();
				if (count > 1) {
					recordRecent.setTitle("Missed calls(" + count + ")");
					recordRecent.setSubtitle("");
				} else {
					ZangiContact contact = mEngine
							.getContactService()
							.getContactByNumber(
									intent.getStringExtra(AppConstants.EXTRA_REMOTE_URI));
					String displayName = intent
							.getStringExtra(AppConstants.EXTRA_REMOTE_URI);
					// A known contact supplies the name; an unknown caller uses "+" plus the
					// number as the name.
					if (contact != null) {
						recordRecent.setTitle("Missed call");
						recordRecent.setSubtitle("+" + displayName);
						recordRecent.setContactName(contact.getName());
						recordRecent.setAliasNumber(intent
								.getStringExtra(AppConstants.missedCallAliasNumberAction));
					} else {
						recordRecent.setTitle("Missed call");
						recordRecent.setSubtitle("+" + displayName);
						recordRecent.setContactName("+" + displayName);
						recordRecent.setAliasNumber(intent
								.getStringExtra(AppConstants.missedCallAliasNumberAction));
					}
				}
				((NotificationController) NotificationController.getInstance2())
						.showRecentCallNotification(
								R.drawable.missed_icn_notification, recordRecent);
			}
		};
		registerReceiver(missedPushNotify, new IntentFilter(
				AppConstants.ACTION_MISSED_CALL));
		
		// Sound resources are set on the shared controller here, before any call event plays them.
		mEngine.getSoundService().setSoundResource(R.raw.delete);
		mEngine.getSoundService().setSmsSound(R.raw.sms);
		mEngine.getCallAudio().setRingtone(R.raw.rington);
		mEngine.getCallAudio().setInCallRingtone(R.raw.in_call_ringtone);
		mEngine.getCallAudio().setInCallRingtone(R.raw.in_call_ringtone);
		mEngine.getConfigService().isAvailable();

		// The "continue" flag defaults to false. When it is set, each service is touched through
		// isAvailable and a background alarm is scheduled and stored on the controller, where
		// onDestroy cancels it.
		boolean isRestart = mEngine.getConfigService().getBoolean("continue", false);
		if (isRestart) {
			
			mEngine.getMediaService().isAvailable();
			mEngine.getStorageService().isAvailable();
			mEngine.getChatService().isAvailable();
			mEngine.getContactService().isAvailable();
			mEngine.getConfigService().isAvailable();
			mEngine.getMessagingService().isAvailable();
			AlarmReceiver alarm = new AlarmReceiver();
			alarm.setAlarmIntentBackground(ZangiApplication.getContext());
			mEngine.setAlarmReceiver(alarm);
		}
	}

	/**
	 * Cancels both alarms when an alarm receiver was stored, then unregisters each receiver that
	 * exists and nulls it before calling super.
	 */
	@Override
	public void onDestroy() {
		Logger.a(TAG, "onDestroy()");

		if(mEngine.getAlarmReceiver() != null) {
			mEngine.getAlarmReceiver().cancelAlarmForeground(ZangiApplication.getContext());
			mEngine.getAlarmReceiver().cancelAlarmBackground(ZangiApplication.getContext());
		}

		if (mRegistrationReceiver != null) {
			unregisterReceiver(mRegistrationReceiver);
			mRegistrationReceiver = null;
		}
		
		if (mUnreadSmsReceiver != null) {
			unregisterReceiver(mUnreadSmsReceiver);
			mUnreadSmsReceiver = null;
		}

		if (mInviteReceiver != null) {
			unregisterReceiver(mInviteReceiver);
			mInviteReceiver = null;
		}
		
		if (mNetworkReceiver != null) {
			unregisterReceiver(mNetworkReceiver);
			mNetworkReceiver = null;
		}
		
		if (missedPushNotify != null) {
			unregisterReceiver(missedPushNotify);
			missedPushNotify = null;
		}


		super.onDestroy();
	}

	/**
	 * Handles an invite event carried on the start intent first, registers the registration,
	 * invite and network receivers once, announces the start and registers for push. START_STICKY
	 * lets the system restart the service with a null intent, which is why the intent is checked
	 * before use.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
                super.onStartCommand(intent,flags,startId);


		if (intent != null
				&& intent.getParcelableExtra(ZangiEventArgs.EXTRA_KEY) != null) {
            handleInviteEvent(intent);
        }
        
        if (mRegistrationReceiver == null) {
            Logger.a(TAG, "!!!!!Register receiver");
            mRegistrationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.a(TAG, "!!!!! onReceive");
                    ZangiRegistrationEventArgs args = intent
                            .getParcelableExtra(ZangiEventArgs.EXTRA_KEY);

                    if (args == null) {
                        Logger.b(TAG, "Invalid event args");
                        return;
                    }
                    RegistrationEventType newState = args.getEventType();
                    switch (newState) {

                        case REGISTRATION_OK:

                            // On REGISTRATION_OK the secondary start runs, the
                            // RTMP_REGISTRATION_OK broadcast goes out, "isRegistred" is saved as
                            // true, and messages are cleared.
                            mEngine.startSecondary();
                            
                            sendBroadcast(new Intent("com.zalrebex.vauxtalk.RTMP_REGISTRATION_OK"));
                            mEngine.getConfigService().putBoolean("isRegistred", true, true);
                            mEngine.getMessagingService().clearMessages();
                            break;

                        default:
                            break;
                    }
                    // Reset before the check, so any other state leaves show false.
                    show = false;
                    if (newState == RegistrationEventType.REGISTRATION_INPROGRESS
                            || newState == RegistrationEventType.UNREGISTRATION_INPROGRESS) {
                        show = true;
                    }
                    Logger.a(TAG, "!!!!! args =" + newState.toString());
                }
            };
            registerReceiver(mRegistrationReceiver, new IntentFilter(
                    "com.zalrebex.vauxtalk.ACTION_REGISTRATION_CHANGED"));
        }

		if (mInviteReceiver == null) {
			Logger.a(TAG, "!!!!!Register Invite receiver");
			mInviteReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Logger.a(TAG, "!!!!!Handle Invite");
					// Invite broadcasts go through the same handler as invite events delivered on
					// the start intent.
					handleInviteEvent(intent);
				}
			};
			registerReceiver(mInviteReceiver, new IntentFilter(
					"com.zalrebex.vauxtalk.ACTION_INVITE_EVENT"));
		}

		if (mNetworkReceiver == null) {
			mNetworkReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					ZangiNetworkChangeEventArgs args = intent
							.getParcelableExtra(ZangiEventArgs.EXTRA_KEY);

					if(args == null) {
						Logger.b(TAG, "Invalid event args");
						return;
					}
					// Network changes are passed to the controller only when the event args are
					// present.
					mEngine.onNetworkChanged();
				}
			};
			registerReceiver(mNetworkReceiver, new IntentFilter(
					ZangiNetworkChangeEventArgs.ACTION));
		}
		Intent i = new Intent(ACTION_STATE_EVENT);
		i.putExtra("com.zalrebex.vauxtalk.started", true);
		sendBroadcast(i);

		PushRegistrar.register(ZangiApplication.getContext());

		return START_STICKY;
	}

	/**
	 * Ignored while already in foreground, so the shown notification is not replaced; callers that
	 * need a new one call stopOnForegroundService first.
	 */
	public void startOnForegroundService(int notificationId, Notification notification)
	{
		if(!onForegroundMode)
		{
			onForegroundMode = true;
			
			startForeground(notificationId, notification);
		}
	}
	
	/**
	 * stopForeground(true) also removes the notification; the flag lets startOnForegroundService
	 * take effect again.
	 */
	public void stopOnForegroundService()
	{
		if(onForegroundMode)
		{
			onForegroundMode = false;
			stopForeground(true);
		}
	}
	
}
