/*
 * Hosts the call user interface: one activity swaps incoming, outgoing, in-call, video, answering
 * and unavailable fragments into main_layout_general as UI-event broadcasts arrive for the session
 * whose id is stored in the shared MainZangiActivity arguments bundle. The first screen comes from
 * the callScreenAction value in that bundle. An outgoing call starts at once when the audio
 * service is registered; otherwise it begins as a fake call and waits for a registration broadcast
 * before sendCall runs. NamedTimer watchdogs drive connecting toasts, hang-ups and finally
 * closeCall, which cancels the per-call timers, tears down the session and finishes the activity.
 * The static sInstance points at the activity from its constructor until its onDestroy.
 */
package com.zalrebex.vauxtalk.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.zalrebex.vauxtalk.AbstractZangiActivity;
import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.vauxtalk.screens.phone.AnsweringFragment;
import com.zalrebex.vauxtalk.screens.phone.IncomingCallScreen;
import com.zalrebex.vauxtalk.screens.phone.InCallFragment;
import com.zalrebex.vauxtalk.screens.phone.OutgoingCallScreen2;
import com.zalrebex.vauxtalk.screens.phone.PhoneScreenUtils;
import com.zalrebex.vauxtalk.screens.phone.UnavailableCallFragment;
import com.zalrebex.vauxtalk.screens.phone.callback.InCallListener;
import com.zalrebex.vauxtalk.screens.phone.callback.OpenChatListener;
import com.zalrebex.vauxtalk.screens.phone.callback.UiEventListener;
import com.zalrebex.vauxtalk.screens.phone.callback.VideoCallListener;
import com.zalrebex.vauxtalk.screens.sms.ConversationFragment;
import com.zalrebex.vauxtalk.util.ConnectionToastManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.CallErrorType;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.zalrebex.zangi.core.wrapper.StatisticListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.c.a.v;
import com.c.a.x;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public class CallingFragmentActivity extends AbstractZangiActivity implements ChatActivity, OpenChatListener, InCallListener,
        VideoCallListener, StatisticListener {

    /**
     * Delays in milliseconds before the suicide timer runs closeCall: 100 after TERMWAIT,
     * TERMINATED, NO_AUDIO or a call-out REQUEST_TIME_OUT, and 500 after CLOSE_CALL_RESULT.
     */
    public static final int SUICIDE_TIME = 100;
    public static final int SUICIDE_LONG_TIME = 500;
    /**
     * Screen states stored under AppConstants.callScreenAction in the arguments bundle;
     * prepareNewCallState reads them with STATE_INCOMING as the default, so a bundle without the
     * key shows the incoming screen.
     */
    public static final int STATE_INCOMING = 0;
    public static final int STATE_OUTGOING = 1;
    public static final int STATE_INCALL = 2;
    public static final int STATE_VIDEOCALL = 3;

    private final static String TAG = CallingFragmentActivity.class.getCanonicalName();
    /**
     * Assigned in the constructor and set back to null in onDestroy, so it is non-null only while
     * an instance is alive.
     */
    public static CallingFragmentActivity sInstance;
    /**
     * Set to true whenever processVideoCall runs or InCallRunnable picks the video path; cleared
     * by closeActivity and onDestroy.
     */
    public static boolean chatScreenButtonsState = false;

    boolean m_calledLooperAlready = false;
    /**
     * These three track the fragment now in main_layout_general, and each swap sets them together.
     * After its switch, UiEventReceiver forwards every matching event to currentUIProccessor.
     * currentVideoCallProcessor is set only when a PhoneScreenUtils screen is installed, and
     * cleared only when processVideoCall drops back to InCallFragment.
     */
    protected UiEventListener currentUIProccessor = null;
    protected ZangiBaseFragment currentFragment = null;
    protected VideoCallListener currentVideoCallProcessor = null;

    /**
     * Handlers made with no looper argument bind to the thread that builds the activity, which is
     * the main thread. Runnables posted here run after the current broadcast handling returns.
     */
    private Handler inCallHandler = new Handler();
    private Handler videoCallHandler = new Handler();
    private AvSession mAVSession;
    private ZangiAVSessionUI mAVSessionUI;
    /**
     * Armed by UiEventReceiver on terminating events. Its task calls closeCall on the timer
     * thread, and closeCall and onDestroy cancel it.
     */
    private NamedTimer mTimerSuicide;
    private TimerTask mTimerTaskSuicide = null;
    /**
     * Captured in onCreate from the engine. closeActivity uses it to send the task to the back
     * unless a chat was opened.
     */
    private boolean mStartedFromBackground;
    private BroadcastReceiver mScreenOffReceiver;

    private boolean openChat = false;
    private static final long REGISTRATION_WAITING_TIMEOUT = 12 * 1000;
    /**
     * CONNECTED arms the audio watchdog with the sum of these two, 12000 + 1500 = 13500 ms.
     */
    public static final long AUDIO_WAITING_TIMEOUT = 12 * 1000;
    public static final long AUDIO_WAITING_MESSAGE_TIMEOUT = (long) (1.5 * 1000);
    /**
     * sendCall arms the first stage at 7000 ms, which then arms the second at 5000 ms. With no
     * RESULT_CALL, the connecting toast shows 7000 ms after sendCall and hangUpCallResult runs at
     * 12000 ms.
     */
    public static final long CALL_RESULT_WAITING_TIMEOUT = 7 * 1000;
    public static final long CALL_RESULT_MESSAGE_WAITING_TIMEOUT = 5 * 1000;
    private RegistrationReceiver registrationReceiver;
    private UiEventReceiver uiBroadcastReceiver;
    private BroadcastReceiver profileBroadcastReceiver;

    /**
     * Each NamedTimer is paired with the TimerTask below it. Cancelling clears both references, so
     * a null timer means that watchdog is not armed.
     */
    private NamedTimer messageTimer;
    private NamedTimer mRegistrationTimer;
    private NamedTimer audioTimer;
    private NamedTimer callResultTimer;
    private NamedTimer pingSenderTimer;
    private NamedTimer callResultMessageTimer;
    private TimerTask messageTimeTask = null;
    private TimerTask mRegistrationTimerTask = null;
    private TimerTask audioTimerTask = null;
    private TimerTask callResultTimerTask = null;
    private TimerTask pingSenderTimerTask = null;
    private TimerTask callResultMessageTimerTask = null;
    /**
     * Filled by terminateSession from the session UI duration, or -1 when unknown. closeActivity
     * compares it with 600000 ms for the rate/share prompt, so -1 never qualifies.
     */
    private long callDuration = 0;

    /**
     * Copied from AppConstants when the object is built. It gates the STATE_VIDEOCALL branch of
     * prepareNewCallState.
     */
    public final boolean isVideoCallEnable = AppConstants.VIDEO_CALL_ENABLED;
    private boolean isRateShareInvite = AppConstants.RATE_SHARE_INVITE_ENABLED;
    /**
     * Set through setChatFragment. processKeyDown uses it to close chat panels on back.
     */
    private ConversationFragment mScreenChat;

    public CallingFragmentActivity() {
        sInstance = this;
    }

    private ZangiAVSessionUI getAVSessionUI() {
        return mAVSessionUI;
    }

    private void setAVSessionUI(ZangiAVSessionUI session) {
        mAVSessionUI = session;
    }

    /**
     * Stores the video-on flag in the SharedPreferences file named by callVideoActionKey.
     * InCallRunnable reads the same file when the call connects to choose the video or voice
     * screen, and closeActivity writes false so the next call starts without video. commit()
     * writes synchronously, so the value is stored before this returns.
     */
    public void callVideo(boolean enable) {
        SharedPreferences videoCallPref = ZangiMainApplication.getContext().getSharedPreferences(AppConstants.callVideoActionKey, ZangiMainApplication.getContext().MODE_PRIVATE);
        SharedPreferences.Editor videoCallEditor = videoCallPref.edit();
        videoCallEditor.putBoolean(AppConstants.callVideoKey, enable);
        videoCallEditor.commit();
    }

    /**
     * Posted through videoCallHandler. It holds the activity weakly, so a runnable still queued
     * after the activity is collected does nothing.
     */
    private static final class VideoCallRunnable implements Runnable {

        private final WeakReference<CallingFragmentActivity> activityRef;

        public VideoCallRunnable(CallingFragmentActivity activity) {
            this.activityRef = new WeakReference<CallingFragmentActivity>(activity);
        }

        @Override
        public void run() {
            try {
                // A null activity means it was already collected; the swap is skipped.
                CallingFragmentActivity activity = activityRef.get();
                if (activity != null) {
                    // The new PhoneScreenUtils becomes the UI, fragment and video processor at
                    // once, so later MEDIA_UPDATED and POOR_CONNECTION events reach it.
                    PhoneScreenUtils videoCallScreen = new PhoneScreenUtils();
                    activity.currentUIProccessor = videoCallScreen;
                    activity.currentFragment = videoCallScreen;
                    activity.currentVideoCallProcessor = videoCallScreen;
                    // commitAllowingStateLoss lets the swap go ahead after the state was saved,
                    // for example while the activity is in the background.
                    // executePendingTransactions attaches the fragment now, before any further
                    // event is forwarded to it.
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, videoCallScreen).commitAllowingStateLoss();
                    activity.getSupportFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Posted by processInCall when the call connects. It chooses the screen from the flag saved by
     * callVideo.
     */
    private static final class InCallRunnable implements Runnable {

        private final WeakReference<CallingFragmentActivity> activityRef;

        public InCallRunnable(CallingFragmentActivity activity) {
            this.activityRef = new WeakReference<CallingFragmentActivity>(activity);
        }

        @Override
        public void run() {
            try {
                CallingFragmentActivity activity = activityRef.get();
                if (activity != null) {
                    SharedPreferences pref = activity.getSharedPreferences(AppConstants.callVideoActionKey, Context.MODE_PRIVATE);
                    // The flag defaults to false, so a call for which callVideo was never run gets
                    // the voice screen.
                    boolean isCallVideo = pref.getBoolean(AppConstants.callVideoKey, false);
                    // Video path: for example, after callVideo(true) a CONNECTED event lands here,
                    // records STATE_VIDEOCALL with local video on, then lets
                    // processVideoCall("true") install the video screen.
                    if (isCallVideo) {
                        MainZangiActivity.getArguments().putBoolean(AppConstants.turnOnLocalVideoAction, true);
                        MainZangiActivity.getArguments().putInt(AppConstants.callScreenAction, STATE_VIDEOCALL);
                        activity.processVideoCall("true");
                        chatScreenButtonsState = true;
                    } else {
                        // Voice path: records STATE_INCALL with local video off, so
                        // prepareNewCallState rebuilds the same screen if a new intent arrives.
                        MainZangiActivity.getArguments().putInt(AppConstants.callScreenAction, STATE_INCALL);
                        MainZangiActivity.getArguments().putBoolean(AppConstants.turnOnLocalVideoAction, false);
                        InCallFragment inCallScreen = new InCallFragment();
                        activity.currentUIProccessor = inCallScreen;
                        activity.currentFragment = inCallScreen;
                        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, inCallScreen).commitAllowingStateLoss();
                        activity.getSupportFragmentManager().executePendingTransactions();
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "PING-PONG onCreate");
        // Registers this activity as the statistics callback for updateStatistic and
        // updateBCStatistic.
        ZangiWrapper.setStatisticListener(this);
        setTheme(R.style.AppTheme_Translucent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        ImageLoader.initMemoryCache(getSupportFragmentManager(), 0.05F);
        setContentView(R.layout.base_fragment_activity);
        View topView =  findViewById(R.id.layout_top);
        // The shared layout's top bar is hidden on call screens.
        topView.setVisibility(View.GONE);
        // Read before the engine is started below.
        mStartedFromBackground = getEngine().isBackground();

        // Starts the engine only if it is not running yet, so a second creation does not start it
        // twice.
        if (!getEngine().isStarted()) {
            getEngine().start2();
            getEngine().startSecondary();
        }

        // First run after 120000 ms, then every 120000 ms until onDestroy cancels it. The task
        // sends a ping only while a current session exists.
        pingSenderTimer = new NamedTimer("Ping Timer");
        pingSenderTimerTask = getPingSenderTimerTask();
        pingSenderTimer.schedule(pingSenderTimerTask, 120000L, 120000L);

        // Chooses the first screen from callScreenAction before any call is placed.
        prepareNewCallState();

        this.uiBroadcastReceiver = new CallingFragmentActivity.UiEventReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalrebex.vauxtalk.ACTION_UI_EVENT");
        Logger.d(TAG, "PING-PONG onCreate registerReceiver");
        // Registered before createCallIfBundleExist, so UI events caused by starting the call
        // arrive here.
        registerAppReceiver(uiBroadcastReceiver, filter);
        createCallIfBundleExist(getIntent());
        // The screen-off receiver only stops a playing ringtone, so turning the display off
        // silences ringing without ending the call.
        if (mScreenOffReceiver == null) {
            mScreenOffReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    Logger.d(TAG, "mScreenOffReceiver");
                    if (intent == null || !intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                        return;
                    }
                    stopRingTone();
                }
            };
        }
        // SCREEN_OFF is a system broadcast, so the plain registerReceiver overload is used.
        // onDestroy unregisters it.
        registerReceiver(mScreenOffReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
    }

    /**
     * From API 33, receivers registered at runtime must declare whether they are exported.
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, and older releases use
     * the overload without flags.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Stops ringing only when the call service reports a ringtone playing, and returns that
     * report. processKeyDown passes it on as the result for volume keys, so they count as handled
     * only when they silenced a ringtone.
     */
    private boolean stopRingTone() {
        boolean isStep = NotificationController.getInstance().getCallService().isRingtonePlaying();
        if (isStep) {
            NotificationController.getInstance().getCallService().stopRinging();
        }
        return isStep;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents without a session id, or whose id names no live AvSession, are ignored, so the
        // current screen and call stay as they are.
        Bundle extras = intent.getExtras();
        if (extras == null || extras.getString("com.zalrebex.vauxtalk.AV_SESSION_ID") == null
                || AvSession.getSessionById(extras.getString("com.zalrebex.vauxtalk.AV_SESSION_ID")) == null) {
            return;
        }

        // A valid new session rebuilds the screen from callScreenAction and may place the call, in
        // the same order as onCreate.
        prepareNewCallState();
        createCallIfBundleExist(intent);

        Logger.d(TAG, "PING-PONG onNewIntent");
    }

    /**
     * Starts an outgoing call for the session id in the intent extras. mAVSession is stored before
     * the incoming check, so incoming sessions are recorded too, but only outgoing ones are
     * started here. RESULT_CALL and processVideoCall later read this field.
     */
    private void createCallIfBundleExist(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        String sessionId = extras.getString("com.zalrebex.vauxtalk.AV_SESSION_ID");
        if (sessionId == null) {
            return;
        }
        mAVSession = AvSession.getSessionById(sessionId);
        if (mAVSession == null) {
            return;
        }
        if (mAVSession.isIncoming()) {
            return;
        }

        // Not registered yet: the session enters a fake-call state and waits for REGISTRATION_OK,
        // which sends the real call. Two watchdogs run meanwhile: the message timer shows the
        // connecting toast after the first check phase, and the registration timer gives up
        // through closeFakeCall after the second.
        if (!NotificationController.getInstance().getAudioService().isRegistered()) {
            registrationReceiver = new RegistrationReceiver(mAVSession, 0, CallingFragmentActivity.this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalrebex.vauxtalk.ACTION_REGISTRATION_CHANGED");
            // The fake call starts before the receiver is registered, so a REGISTRATION_OK that
            // arrives finds the session in the fake-call state and triggers sendCall.
            mAVSession.startFakeCall();
            registerAppReceiver(registrationReceiver, filter);
            if (getSignallingService().isFirstCheckPhaseEnabled()) {
                messageTimer = new NamedTimer("Message Timer");
                messageTimeTask = getMessageTimerTask();
                messageTimer.schedule(messageTimeTask, getSignallingService().getFirstCheckPhaseActualDuration());
                Logger.d(TAG, "CHECK_PHASE getFirstCheckPhaseActualDuration() = " + getSignallingService().getFirstCheckPhaseActualDuration());
            } else {
                // Without a first check phase the connecting toast shows at once instead of after
                // a delay.
                showConnectingToastMessage();
            }
            mRegistrationTimer = new NamedTimer("Registration timer");
            mRegistrationTimerTask = getRegistrationTimerTask();
            mRegistrationTimer.schedule(mRegistrationTimerTask, getSignallingService().getSecondCheckPhaseActualDuration());
            Logger.d(TAG, "CHECK_PHASE getSecondCheckPhaseActualDuration() = " + getSignallingService().getSecondCheckPhaseActualDuration());
            Logger.d(TAG, "PING-PONG FakeCallCreated");
        } else {
            // Already registered: the real call starts immediately and the call result watchdog is
            // armed.
            sendCall(0);
        }
    }

    @Override
    public void processInCall() {
        // The swap is posted, so in the CONNECTED case UiEventReceiver still forwards that event
        // to the previous screen; the in-call screen is installed afterwards.
        inCallHandler.post(new CallingFragmentActivity.InCallRunnable(this));
    }

    @Override
    public void processVideoCall(String str) {
        Logger.d(TAG, "PING-PONG processVideoCall MEDIA_UPDATED");
        chatScreenButtonsState = true;

        if ("true".equalsIgnoreCase(str)) {
            if (!PhoneScreenUtils.videoCallActive) {
                // The swap is posted, so currentVideoCallProcessor still holds its old value when
                // the event is forwarded at the end. For example, with InCallFragment showing, the
                // value is null and the first "true" is not forwarded.
                if (!(currentUIProccessor instanceof PhoneScreenUtils)) {
                    videoCallHandler.post(new CallingFragmentActivity.VideoCallRunnable(this));
                }
                // Whenever the app is in the background or the video screen is not current yet,
                // the call screen is raised through the notification helper, unless this side has
                // the call on hold. A null mAVSession counts as not on hold.
                if (ZangiApplication.isAppInBackground() || !(currentUIProccessor instanceof PhoneScreenUtils)) {
                    if ((mAVSession == null) || mAVSession.isLocallyHeld() == false) {
                        MainZangiActivity.getArguments().putInt(AppConstants.callScreenAction, STATE_VIDEOCALL);
                        Logger.d(TAG, "PING-PONG processVideoCall showCallScreen !!!!!");
                        ((NotificationController) NotificationController.getInstance()).getHelper().showDefaultCallScreen();
                    }
                }
            }
        } else if (PhoneScreenUtils.videoCallActive && AvSession.getActiveSession().isVideoOn() == false) {
            Logger.d(TAG, "PING-PONG processVideoCall SCREEN IN CALL !!!!!");
            MainZangiActivity.getArguments().putInt(AppConstants.callScreenAction, STATE_INCALL);
            // Unlike the video path, this swap runs synchronously and clears
            // currentVideoCallProcessor, so the "false" event itself is not forwarded.
            InCallFragment inCallScreen = (InCallFragment) InCallFragment.instantiate(this, InCallFragment.class.getName());
            currentUIProccessor = inCallScreen;
            currentFragment = inCallScreen;
            currentVideoCallProcessor = null;
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, inCallScreen).commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }

        // Forwarded only when a video screen is registered as processor.
        if (currentVideoCallProcessor != null) {
            currentVideoCallProcessor.processVideoCall(str);
        }

    }

    /**
     * Forwarded only when a video screen is current; otherwise the event is ignored.
     */
    @Override
    public void processVideoCallConnection(String phrase) {
        if (currentVideoCallProcessor != null) {
            currentVideoCallProcessor.processVideoCallConnection(phrase);
        }
    }

    /**
     * Registered in onCreate for ACTION_UI_EVENT and unregistered in onDestroy. It drops events
     * with no args, session id or session UI, and events whose id differs from the one in the
     * arguments bundle. Then it switches screens or arms timers by event type, and at the end
     * passes every matching event to the current UI processor.
     */
    private static final class UiEventReceiver extends BroadcastReceiver {

        private final WeakReference<CallingFragmentActivity> activityRef;

        public UiEventReceiver(CallingFragmentActivity activity) {
            this.activityRef = new WeakReference<CallingFragmentActivity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive");
            CallingFragmentActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            String action = intent.getAction();
            if ("com.zalrebex.vauxtalk.ACTION_UI_EVENT".equals(action)) {
                ZangiUIEventArgs args = intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_ARGS);
                Logger.e(TAG, "event args");
                if (args == null) {
                    Logger.e(TAG, "Invalid event args");
                    return;
                }
                String sessionId = args.getSessionId();
                if (sessionId == null) {
                    Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive sessionId=" + sessionId);
                    return;
                }
                ZangiAVSessionUI session = args.getSession();
                if (session == null) {
                    Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive sessionUI is null");
                    return;
                }
                // The session UI is stored before the id comparison below. terminateSession later
                // reads the stored value for the session key and duration.
                activity.setAVSessionUI(session);
                Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive sessionId=" + sessionId);

                Bundle bundle = MainZangiActivity.getArguments();
                String currentSessionId = bundle.getString("com.zalrebex.vauxtalk.AV_SESSION_ID");
                Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive currentSessionId=" + currentSessionId);
                // A missing current id in the bundle also drops the event, so nothing is handled
                // before the bundle names a session.
                if (currentSessionId == null || !currentSessionId.equals(sessionId)) {
                    Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive NOT EQUALS");
                    return;
                }
                Logger.d(TAG, "EventType = " + args.getType());
                switch (args.getType()) {
                    // Ending events do not close at once: closeCall runs 100 ms later on the
                    // suicide timer thread. Each such event replaces the timer reference with a
                    // new one.
                    case TERMWAIT:
                    case TERMINATED:
                        Logger.d(TAG, "!!!!!Terminated call");
                        activity.mTimerTaskSuicide = activity.getTimerTaskSuicide();
                        activity.mTimerSuicide = new NamedTimer("outgoing call suicide timer");
                        activity.mTimerSuicide.schedule(activity.mTimerTaskSuicide, SUICIDE_TIME);
                        break;
                    // Shows a fresh incoming screen and marks the incoming state inactive before
                    // the swap. It then looks up the callee's profile in the background. An
                    // IllegalStateException from the fragment manager is logged and the event is
                    // still forwarded below.
                    case INCOMING:
                        try {
                            Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive INCOMING");
                            IncomingCallScreen incomingScreen = new IncomingCallScreen();
                            activity.currentUIProccessor = incomingScreen;
                            activity.currentFragment = incomingScreen;
                            IncomingCallScreen.setIncomingActive(false);
                            activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, incomingScreen).commitAllowingStateLoss();
                            activity.getSupportFragmentManager().executePendingTransactions();
                            getUserProfileIfnotContact(session.getCallee());
                        } catch (IllegalStateException ex) {
                            Logger.e(TAG, ex.getMessage());
                        }
                        break;
                    // Same 100 ms shutdown as TERMINATED; it also makes a call named a that takes
                    // "Call NO_AUDIO" and x.Info.
                    case NO_AUDIO:
                        Logger.d(TAG, "!!!!!Terminated call");
                        activity.mTimerTaskSuicide = activity.getTimerTaskSuicide();
                        activity.mTimerSuicide = new NamedTimer("outgoing call suicide timer");
                        activity.mTimerSuicide.schedule(activity.mTimerTaskSuicide, SUICIDE_TIME);
                        v.a("Call NO_AUDIO",x.Info);
                        break;
                    // Once audio has arrived no watchdog is set. Otherwise the call is hung up
                    // unless an AUDIO event cancels the timer within AUDIO_WAITING_TIMEOUT +
                    // AUDIO_WAITING_MESSAGE_TIMEOUT, that is 12000 + 1500 = 13500.
                    case CONNECTED:
                        if (!session.isAudioReceived()) {
                            activity.audioTimer = new NamedTimer("Audio Timer");
                            activity.audioTimerTask = activity.getAudioTimerTask();
                            activity.audioTimer.schedule(activity.audioTimerTask, AUDIO_WAITING_TIMEOUT + AUDIO_WAITING_MESSAGE_TIMEOUT);
                        }
                        activity.processInCall();
                        break;
                    // AUDIO cancels the watchdog armed by CONNECTED. Only the timer is checked for
                    // null, because both references are always set and cleared together.
                    case AUDIO:
                        if (activity.audioTimer != null) {
                            activity.audioTimer.cancel();
                            activity.audioTimer.purge();
                            activity.audioTimer = null;
                            activity.audioTimerTask.cancel();
                            activity.audioTimerTask = null;
                        }
                        break;
                    // Both answering events install an AnsweringFragment bound to the event's
                    // session UI. They differ only in the log line.
                    case CLOSE_ANSWERING_OUTGOING:
                        AnsweringFragment answeringFragmentOutgoing = new AnsweringFragment();
                        answeringFragmentOutgoing.setSession(session);
                        activity.currentUIProccessor = answeringFragmentOutgoing;
                        activity.currentFragment = answeringFragmentOutgoing;
                        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, answeringFragmentOutgoing).commitAllowingStateLoss();
                        activity.getSupportFragmentManager().executePendingTransactions();
                        break;
                    case CLOSE_ANSWERING_INCOMING:
                        Logger.d(TAG, "!!!!!Terminated call");
                        AnsweringFragment answeringFragment = new AnsweringFragment();
                        answeringFragment.setSession(session);
                        activity.currentUIProccessor = answeringFragment;
                        activity.currentFragment = answeringFragment;
                        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, answeringFragment).commitAllowingStateLoss();
                        activity.getSupportFragmentManager().executePendingTransactions();
                        break;
                    // Only an outgoing session switches to the outgoing screen; otherwise the
                    // current screen handles the failure.
                    case FAILED:
                        if (session.isOutgoing()) {
                            OutgoingCallScreen2 outgoingScreen = new OutgoingCallScreen2();
                            outgoingScreen.setSession(session);
                            activity.currentUIProccessor = outgoingScreen;
                            activity.currentFragment = outgoingScreen;
                            activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, outgoingScreen).commitAllowingStateLoss();
                            activity.getSupportFragmentManager().executePendingTransactions();
                        }
                        v.a("Call FAILED",x.Info);
                        break;
                    // A call-out that times out shuts down after 100 ms. Any other session breaks
                    // out of this case and gets the unavailable screen.
                    case REQUEST_TIME_OUT:
                        if (session.isCallOut()) {
                            activity.mTimerTaskSuicide = activity.getTimerTaskSuicide();
                            activity.mTimerSuicide = new NamedTimer("outgoing call suicide timer");
                            activity.mTimerSuicide.schedule(activity.mTimerTaskSuicide, SUICIDE_TIME);
                            break;
                        }
                        // not a call out: handled like UNAVAILABLE
                    case UNAVAILABLE:
                        UnavailableCallFragment unavailableFragment = new UnavailableCallFragment();
                        unavailableFragment.setSession(session);
                        activity.currentUIProccessor = unavailableFragment;
                        activity.currentFragment = unavailableFragment;
                        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, unavailableFragment).commitAllowingStateLoss();
                        activity.getSupportFragmentManager().executePendingTransactions();
                        v.a("Call UNAVAILABLE",x.Info);
                        break;
                    // A call result arrived: both call result watchdog stages are cancelled, the
                    // connecting toast is hidden, and the session reschedules its own suicide
                    // timer. This reads mAVSession, which createCallIfBundleExist set.
                    case RESULT_CALL:
                        Logger.d(TAG, "RESULT_CALL");
                        if (activity.callResultTimer != null) {
                            activity.callResultTimer.cancel();
                            activity.callResultTimer.purge();
                            activity.callResultTimer = null;
                            activity.callResultTimerTask.cancel();
                            activity.callResultTimerTask = null;
                        }
                        if (activity.callResultMessageTimer != null) {
                            activity.callResultMessageTimer.cancel();
                            activity.callResultMessageTimer.purge();
                            activity.callResultMessageTimer = null;
                            activity.callResultMessageTimerTask.cancel();
                            activity.callResultMessageTimerTask = null;
                        }
                        activity.closeConnectingToastMessage();
                        activity.mAVSession.rescheduleSuicideTimer();
                        break;
                    // Closes after the longer 500 ms delay instead of 100 ms.
                    case CLOSE_CALL_RESULT:
                        Logger.d(TAG, "!!!!!Terminated call");
                        activity.mTimerTaskSuicide = activity.getTimerTaskSuicide();
                        activity.mTimerSuicide = new NamedTimer("outgoing call suicide timer");
                        activity.mTimerSuicide.schedule(activity.mTimerTaskSuicide, SUICIDE_LONG_TIME);
                        break;
                    // Video events are handled only when video calls are enabled in AppConstants;
                    // otherwise they go straight to the current UI processor.
                    case MEDIA_UPDATED:
                        if (AppConstants.VIDEO_CALL_ENABLED) {
                            Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive MEDIA_UPDATED ");
                            String value = args.getPhrase();
                            Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive MEDIA_UPDATED phrase = " + value);
                            activity.processVideoCall(value);
                        }
                        break;
                    case POOR_CONNECTION:
                        if (AppConstants.VIDEO_CALL_ENABLED) {
                            String connectionPhrase = args.getPhrase();
                            activity.processVideoCallConnection(connectionPhrase);
                            Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive POOR_CONNECTION phrase = " + connectionPhrase);
                            v.a("Call POOR_CONNECTION",x.Info);
                        }
                        break;
                    // Same screen as UNAVAILABLE, but setEventListener is given
                    // CallErrorType.NOT_FOUND so the fragment can tell the two cases apart.
                    case NOT_FOUND:
                        UnavailableCallFragment notFoundFragment = new UnavailableCallFragment();
                        Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive NOT_FOUND");
                        notFoundFragment.setSession(session);
                        notFoundFragment.setEventListener(CallErrorType.NOT_FOUND);
                        activity.currentUIProccessor = notFoundFragment;
                        activity.currentFragment = notFoundFragment;
                        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, notFoundFragment).commitAllowingStateLoss();
                        activity.getSupportFragmentManager().executePendingTransactions();
                        break;
                    // BUSY and INCOMPLETEADDRESS both show the outgoing screen bound to the
                    // session. That screen gets the event from the forward below.
                    case BUSY:
                        OutgoingCallScreen2 outgoingScreen = new OutgoingCallScreen2();
                        outgoingScreen.setSession(session);
                        activity.currentUIProccessor = outgoingScreen;
                        activity.currentFragment = outgoingScreen;
                        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, outgoingScreen).commitAllowingStateLoss();
                        activity.getSupportFragmentManager().executePendingTransactions();
                        break;
                    case INCOMPLETEADDRESS:
                        OutgoingCallScreen2 outgoingCallScreen = new OutgoingCallScreen2();
                        outgoingCallScreen.setSession(session);
                        activity.currentUIProccessor = outgoingCallScreen;
                        activity.currentFragment = outgoingCallScreen;
                        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, outgoingCallScreen).commitAllowingStateLoss();
                        activity.getSupportFragmentManager().executePendingTransactions();
                        break;
                    default:
                        break;
                }

                // Synchronous swaps above have run executePendingTransactions, so here the event
                // reaches the newly attached fragment. Posted swaps have not run yet, so those
                // events go to the previous screen.
                if (activity.currentUIProccessor != null) {
                    Logger.e(TAG, "currentInviteProcessor processInviteEvent(args) called");
                    activity.currentUIProccessor.handleUiEvent(args);
                }
            }
        }
    }

    /**
     * Resets the shared call flags, then finishes. The task moves to the back only when the call
     * screen was opened from the background and no chat was opened from it. The rate/share prompt
     * needs a call of at least 600000 ms, a stored count from 0 to 2, and at least 86400000 ms
     * since the last prompt. For example, a 650000 ms call with count "1" and a last prompt 30
     * hours earlier opens RateShareInviteActivity.
     */
    protected void closeActivity() {
        Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() closeCallingActivity()");
        callVideo(false);
        NotificationController.getInstance().getConfigurationService().putBoolean("CALL_OUT_ACTION", false);
        chatScreenButtonsState = false;
        PhoneScreenUtils.videoCallActive = false;
        if (isStartedFromBackground() && !openChat) {
            moveTaskToBack(true);
        }
        finish();
        Logger.d(TAG, "!!!!!Activity finish");
        Logger.d(TAG, "closeActivity() Call_Duration = " + callDuration);
        if (isRateShareInvite && callDuration >= 10 * 60 * 1000) {
            // Both settings default to "0", so with nothing stored the count is 0 and the time
            // check passes for any current clock.
            int rateShareCount = Integer.valueOf(NotificationController.getInstance().getStorageService().getSetting(AppConstants.rateShareCountKey, "0"));
            long rateShareInviteLastTime = Long.parseLong(NotificationController.getInstance().getStorageService().getSetting(AppConstants.rateShareInviteLastTimeKey, "0"));
            if (rateShareCount >= 0 && rateShareCount <= 2 && (System.currentTimeMillis() - rateShareInviteLastTime) >= 24 * 60 * 60 * 1000) {
                Intent intent = new Intent(this, RateShareInviteActivity.class);
                startActivity(intent);
                Logger.d(TAG, "startActivity()  RateShareInviteActivity");
            }
        }
    }

    /**
     * Run by the registration timer task on its timer thread when registration did not complete in
     * time. It removes the registration receiver and both registration watchdogs, then hangs up
     * the session only if it is still in the fake-call state. It does not finish the activity.
     */
    public void closeFakeCall() {
        Logger.d(TAG, "PING-PONG closeFakeCall()");
        long finishTimeStamp = System.currentTimeMillis();
        Logger.d(TAG, "!!!!!Finish time = " + finishTimeStamp);
        if (isReceiverRegistered(registrationReceiver)) {
            unregisterReceiver(registrationReceiver);
        }
        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }
        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }
        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }
        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }
        if (getCurrentAvSession() != null) {
            if (getCurrentAvSession().isInFakeCallState()) {
                getCurrentAvSession().hangUpFakeCall();
            }
        }
    }

    /**
     * Usually run on a suicide timer thread. It cancels the suicide, registration, message, audio
     * and call result timers; the ping timer keeps running until onDestroy. It switches audio from
     * speaker back to the phone, then runs terminateSession before closeActivity, because
     * terminateSession sets callDuration, which the rate/share check reads.
     */
    public void closeCall() {
        Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall()");
        long finishTimeStamp = System.currentTimeMillis();
        Logger.d(TAG, "!!!!!Finish time = " + finishTimeStamp);
        if (mTimerTaskSuicide != null) {
            mTimerTaskSuicide.cancel();
            mTimerTaskSuicide = null;
        }
        if (mTimerSuicide != null) {
            mTimerSuicide.cancel();
            mTimerSuicide.purge();
            mTimerSuicide = null;
        }

        if (isReceiverRegistered(registrationReceiver)) {
            unregisterReceiver(registrationReceiver);
        }
        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }
        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }
        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }
        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }
        if (audioTimer != null) {
            audioTimer.cancel();
            audioTimer.purge();
            audioTimer = null;
            audioTimerTask.cancel();
            audioTimerTask = null;
        }
        if (callResultTimer != null) {
            callResultTimer.cancel();
            callResultTimer.purge();
            callResultTimer = null;
            callResultTimerTask.cancel();
            callResultTimerTask = null;
        }
        if (callResultMessageTimer != null) {
            callResultMessageTimer.cancel();
            callResultMessageTimer.purge();
            callResultMessageTimer = null;
            callResultMessageTimerTask.cancel();
            callResultMessageTimerTask = null;
        }
        if (NotificationController.getInstance().getCallService().isSpeakerRoute()) {
            NotificationController.getInstance().getCallService().routeToPhone();
        }
        terminateSession();
        closeActivity();
    }

    @Override
    protected void onDestroy() {
        // Repeats closeCall's timer cleanup for the case where the activity is destroyed without
        // it, and also stops the ping timer. It unregisters the receivers from onCreate and clears
        // missed-call notifications.
        super.onDestroy();
        Logger.d(TAG, "PING-PONG onDestroy");
        chatScreenButtonsState = false;
        if (mTimerTaskSuicide != null) {
            mTimerTaskSuicide.cancel();
            mTimerTaskSuicide = null;
        }
        if (mTimerSuicide != null) {
            mTimerSuicide.cancel();
            mTimerSuicide.purge();
            mTimerSuicide = null;
        }
        if (isReceiverRegistered(registrationReceiver)) {
            unregisterReceiver(registrationReceiver);
        }

        if (mScreenOffReceiver != null) {
            unregisterReceiver(mScreenOffReceiver);
            mScreenOffReceiver = null;
        }
        // Registered unconditionally in onCreate, so it is unregistered unconditionally here.
        unregisterReceiver(uiBroadcastReceiver);
        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }
        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }
        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }
        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }
        if (callResultTimer != null) {
            callResultTimer.cancel();
            callResultTimer.purge();
            callResultTimer = null;
            callResultTimerTask.cancel();
            callResultTimerTask = null;
        }
        if (audioTimer != null) {
            audioTimer.cancel();
            audioTimer.purge();
            audioTimer = null;
            audioTimerTask.cancel();
            audioTimerTask = null;
        }
        if (pingSenderTimer != null) {
            pingSenderTimer.cancel();
            pingSenderTimer.purge();
            pingSenderTimer = null;
            pingSenderTimerTask.cancel();
            pingSenderTimerTask = null;
        }
        if (callResultMessageTimer != null) {
            callResultMessageTimer.cancel();
            callResultMessageTimer.purge();
            callResultMessageTimer = null;
            callResultMessageTimerTask.cancel();
            callResultMessageTimerTask = null;
        }
        long startTimeStamp = System.currentTimeMillis();
        Logger.d(TAG, "!!!!!On destroy time = " + startTimeStamp);
        ((NotificationController) NotificationController.getInstance()).cancelMissedCallNotifications();
        // Cleared last, after cleanup, so other code sees no instance only once teardown has run.
        sInstance = null;
        Logger.d(TAG, "PING-PONG onDestroy sInstance=null");
        long finishTimeStamp = System.currentTimeMillis();
        Logger.d(TAG, "!!!!!Destroy finished = " + (finishTimeStamp - startTimeStamp));
    }


    /**
     * Hangs up the fake call of the session named in the arguments bundle, looked up again by its
     * session key.
     */
    protected void terminateFakeSession() {
        Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession()");
        AvSession avSession = getCurrentAvSession();
        if (avSession == null) {
            Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() Session Is Null");
            return;
        }
        String sessionId = avSession.getSessionKey();
        Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() Session ID= " + sessionId);
        AvSession session = AvSession.getSessionById(sessionId);
        session.hangUpFakeCall();
    }

    @Override
    public void setOpenChat(boolean bool) {
        openChat = bool;
    }

    /**
     * Uses the session UI stored by UiEventReceiver. With none, callDuration becomes -1 and
     * nothing is closed. Otherwise it records the duration, for example 720000 ms, which later
     * passes the 600000 ms prompt check. Then it closes the session unless it was ended locally,
     * closes it again while still in the fake-call state, and releases it. A session id with no
     * live session is treated as already closed.
     */
    protected void terminateSession() {
        Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession()");
        ZangiAVSessionUI sessionUi = getAVSessionUI();
        if (sessionUi == null) {
            callDuration = -1;
            Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() sessionUI Is Null");
            return;
        }
        String sessionId = sessionUi.getSessionKey();
        Long duration = sessionUi.getDuration();
        callDuration = duration != null ? duration : -1;
        Logger.d(TAG, "Call_Duration = " + callDuration);
        Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() Session ID= " + sessionId);
        AvSession session = AvSession.getSessionById(sessionId);
        if (session == null) {
            Logger.d(TAG, "Session is already closed");
            return;
        }
        if (!session.isEndedLocally()) {
            Logger.d(TAG, "!!!!!RTMP_CALL_EVENT_TYPE_CANCELED");
            session.closeCall();
            Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() closeCall " + sessionId);
        }
        if (session.isInFakeCallState()) {
            session.closeCall();
        }
        AvSession.closeAndReleaseSession(session);
        Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() releaseSession " + sessionId);
    }

    /**
     * Installs a new outgoing screen without binding a session; prepareNewCallState's outgoing
     * branch does bind one.
     */
    public void processOutgoingCall() {
        OutgoingCallScreen2 screen = new OutgoingCallScreen2();
        currentUIProccessor = screen;
        currentFragment = screen;
        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, screen).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();

    }

    /**
     * Builds the screen named by callScreenAction, with STATE_INCOMING when the key is absent. The
     * outgoing branch needs a current session in the arguments bundle and starts a profile lookup
     * for its remote id. The video branch does nothing when video calls are disabled, and leaves
     * the previous screen and processors in place. Values outside the four states also change
     * nothing.
     */
    private void prepareNewCallState() {
        switch (MainZangiActivity.getArguments().getInt(AppConstants.callScreenAction, STATE_INCOMING)) {
            case STATE_INCOMING:
                IncomingCallScreen incomingScreen = new IncomingCallScreen();
                currentUIProccessor = incomingScreen;
                currentFragment = incomingScreen;
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, incomingScreen).commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                return;
            case STATE_OUTGOING:
                OutgoingCallScreen2 outgoingScreen = new OutgoingCallScreen2();
                currentUIProccessor = outgoingScreen;
                currentFragment = outgoingScreen;
                AvSession session = getCurrentAvSession();
                outgoingScreen.setSession(session.toSessionUI());
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, outgoingScreen).commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                getUserProfileIfnotContact(session.getRemoteId());
                return;
            case STATE_INCALL:
                InCallFragment inCallScreen = (InCallFragment) InCallFragment.instantiate(this, InCallFragment.class.getName());
                currentUIProccessor = inCallScreen;
                currentFragment = inCallScreen;
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, inCallScreen).commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                return;
            case STATE_VIDEOCALL:
                if (isVideoCallEnable) {
                    PhoneScreenUtils videoCallScreen = (PhoneScreenUtils) PhoneScreenUtils.instantiate(this, PhoneScreenUtils.class.getName());
                    currentUIProccessor = videoCallScreen;
                    currentFragment = videoCallScreen;
                    currentVideoCallProcessor = videoCallScreen;
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, videoCallScreen).commit();
                    getSupportFragmentManager().executePendingTransactions();
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                ret = stopRingTone();
                break;
            case KeyEvent.KEYCODE_BACK:
                if (getChatFragment() != null) {
                    if (getChatFragment().isEmotionsShown()) {
                        getChatFragment().hideEmotionsPanel();
                    } else if (getChatFragment().isFileTransferShown()) {
                        getChatFragment().hideFileTransferPanel();
                    } else if (getChatFragment().isVoiceShown()) {
                        getChatFragment().hideVoicePanel();
                    }
                }
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    public boolean isStartedFromBackground() {
        return mStartedFromBackground;
    }

    /**
     * Can run on a timer thread: the ping is sent from the calling thread, while the toast change
     * goes through runOnUiThread because it touches the UI.
     */
    private void showConnectingToastMessage() {
        ZangiWrapper.sendPing();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConnectionToastManager.getInstance().setConnectingToastVisible(true);
            }
        });
    }

    /**
     * Posted to the UI thread because RESULT_CALL handling and timer tasks may call it.
     */
    private void closeConnectingToastMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConnectionToastManager.getInstance().setConnectingToastVisible(false);
            }
        });
    }

    /**
     * Registered only for the fake-call path of createCallIfBundleExist. It holds the activity and
     * session weakly, and acts only on REGISTRATION_OK.
     */
    private static final class RegistrationReceiver extends BroadcastReceiver {

        private final WeakReference<CallingFragmentActivity> activityRef;
        private final WeakReference<AvSession> sessionRef;
        private final int callType;

        public RegistrationReceiver(AvSession session, int callType, CallingFragmentActivity activity) {
            this.activityRef = new WeakReference<CallingFragmentActivity>(activity);
            this.sessionRef = new WeakReference<AvSession>(session);
            this.callType = callType;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            CallingFragmentActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            String action = intent.getAction();
            if ("com.zalrebex.vauxtalk.ACTION_REGISTRATION_CHANGED".equals(action)) {
                ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_ARGS);
                Logger.e(TAG, "event args");
                if (args == null) {
                    Logger.e(TAG, "Invalid event args");
                    return;
                }
                switch (args.getEventType()) {
                    // Registration succeeded: both registration watchdogs are cancelled first, so
                    // none can close the fake call once the real one starts.
                    case REGISTRATION_OK:
                        if (activity.messageTimeTask != null) {
                            activity.messageTimeTask.cancel();
                            activity.messageTimeTask = null;
                        }
                        if (activity.messageTimer != null) {
                            activity.messageTimer.cancel();
                            activity.messageTimer.purge();
                            activity.messageTimer = null;
                        }
                        if (activity.mRegistrationTimer != null) {
                            activity.mRegistrationTimer.cancel();
                            activity.mRegistrationTimer.purge();
                            activity.mRegistrationTimer = null;
                        }
                        if (activity.mRegistrationTimerTask != null) {
                            activity.mRegistrationTimerTask.cancel();
                            activity.mRegistrationTimerTask = null;
                        }
                        // The real call is sent only if the session is still in the fake-call
                        // state. After closeFakeCall has hung it up, no call goes out.
                        if (this.sessionRef.get().isInFakeCallState()) {
                            activity.sendCall(this.callType);
                        }
                        // Unregisters itself after one success, so later registration changes do
                        // not send the call again. The case then falls into default, which only
                        // breaks.
                        if (activity.isReceiverRegistered(this)) {
                            activity.unregisterReceiver(this);
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs in the background: it normalizes the number with the configured zip code setting and
     * looks it up among contacts. On the main thread, when no contact is found, the profile stored
     * for the normalized number is cleared. A number that cannot be normalized yields a null
     * contact, so clearProfile then gets null.
     */
    private static void getUserProfileIfnotContact(String number){
        new AsyncTask() {
            String normalizedNumber;
            protected ZangiContact lookupContact(String... phones) {
                normalizedNumber = PhoneNumberUtils.getNumberDigits(phones[0], NotificationController.getInstance().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
                return normalizedNumber == null ?
                        null : NotificationController.getInstance().getContactService().getContactByNumber(normalizedNumber);
            }
            protected void onContactLoaded(ZangiContact contact) {
                super.onPostExecute(contact);
                if (contact == null){
                    NotificationController.getInstance().getProfileService().clearProfile(normalizedNumber);
                }
            }
            @Override
            protected Object doInBackground(Object[] o) {
                return lookupContact((String[]) o);
            }
            @Override
            protected void onPostExecute(Object o) {
                onContactLoaded((ZangiContact) o);
            }
        }.execute(new String[]{number});
    }

    /**
     * Resolves the session from the id in the shared arguments bundle rather than from mAVSession.
     * It returns null when the id is absent or names no live session.
     */
    protected AvSession getCurrentAvSession() {
        Bundle bundle = MainZangiActivity.getArguments();
        String sessionId = bundle.getString("com.zalrebex.vauxtalk.AV_SESSION_ID");
        if (sessionId == null) {
            return null;
        }
        return AvSession.getSessionById(sessionId);
    }

    /**
     * Starts the real call on mAVSession and arms the 7000 ms first stage of the call result
     * watchdog. RESULT_CALL cancels it, as do closeCall and onDestroy.
     */
    private void sendCall(int callType) {
        Logger.d(TAG, "CHECK_PHASE sendCall() = ");
        mAVSession.startCall2(callType);
        callResultTimer = new NamedTimer("Call Result Timer");
        callResultTimerTask = getCallResultTimerTask();
        callResultTimer.schedule(callResultTimerTask, CALL_RESULT_WAITING_TIMEOUT);
    }

    /**
     * Fires once the first check phase passes without registration and shows the connecting toast.
     */
    private TimerTask getMessageTimerTask() {
        return new TimerTask() {
            public void run() {
                Logger.d(TAG, "PING-PONG getMessageTimerTask()()");
                showConnectingToastMessage();
            }
        };
    }

    /**
     * Fires after the second check phase; if registration still has not arrived, the fake call is
     * abandoned through closeFakeCall.
     */
    private TimerTask getRegistrationTimerTask() {
        return new TimerTask() {
            public void run() {
                Logger.d(TAG, "PING-PONG getRegistrationTimerTask()");
                closeFakeCall();
            }
        };
    }

    /**
     * A session whose audio already arrived is left alone when the watchdog fires.
     */
    private TimerTask getAudioTimerTask() {
        return new TimerTask() {
            public void run() {
                AvSession session = getCurrentAvSession();
                if (session == null || session.isAudioReceived()) {
                    return;
                }
                session.hangUpAnsweringCall();
            }
        };
    }

    /**
     * First stage: with a current session, it shows the connecting toast and arms the 5000 ms
     * second stage. It does nothing when the session is gone.
     */
    private TimerTask getCallResultTimerTask() {
        return new TimerTask() {
            public void run() {
                AvSession session = getCurrentAvSession();
                if (session == null) {
                    return;
                }
                showConnectingToastMessage();
                Logger.d(TAG, "CHECK_PHASE getCallResultTimerTask()");
                callResultMessageTimer = new NamedTimer("Call Result Message Timer");
                callResultMessageTimerTask = getCallResultMessageTimerTask();
                callResultMessageTimer.schedule(callResultMessageTimerTask, CALL_RESULT_MESSAGE_WAITING_TIMEOUT);
            }
        };
    }

    /**
     * Second stage: hangs up through hangUpCallResult if no RESULT_CALL cancelled the watchdog
     * within 7000 + 5000 = 12000 ms of sendCall.
     */
    private TimerTask getCallResultMessageTimerTask() {
        return new TimerTask() {
            public void run() {
                AvSession session = getCurrentAvSession();
                Logger.d(TAG, "CHECK_PHASE getCallResultMessageTimerTask()");
                if (session == null) {
                    return;
                }
                session.hangUpCallResult();
            }
        };
    }

    /**
     * Sends a keep-alive ping only while a current session exists and the signalling service is
     * available.
     */
    private TimerTask getPingSenderTimerTask() {
        return new TimerTask() {
            public void run() {
                AvSession session = getCurrentAvSession();
                if (session == null || getSignallingService() == null) {
                    return;
                }
                Logger.d(TAG, "CHECK_PHASE getPingSenderTimerTask");
                ZangiWrapper.sendPing();
            }
        };
    }

    /**
     * Every suicide timer schedules this task; it ends the call and the activity from the timer
     * thread.
     */
    private TimerTask getTimerTaskSuicide() {
        return new TimerTask() {
            public void run() {
                closeCall();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        profileBroadcastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String phoneNumber = intent.getStringExtra("com.zalrebex.vauxtalk.PROFILE_PICTURE_USER_NUMBER");
                AvSession session = getCurrentAvSession();
                if (session != null) {
                    // Only updates for the current session's display name are applied; a missing
                    // number or another number is ignored.
                    if (phoneNumber == null) {
                        return;
                    }
                    if (!phoneNumber.equals(session.getDisplayName())) {
                        return;
                    }
                    String imagePath = intent.getStringExtra("com.zalrebex.vauxtalk.PROFILE_PICTURE_URI");
                    // The action depends on the current screen type: the incoming screen gets the
                    // image path, and outgoing and in-call screens refresh. Video, unavailable and
                    // answering screens ignore the update.
                    if (currentFragment instanceof IncomingCallScreen) {
                        ((IncomingCallScreen) currentFragment).showCallInfo(imagePath);
                    } else if (currentFragment instanceof OutgoingCallScreen2) {
                        ((OutgoingCallScreen2) currentFragment).refreshCallStatus();
                    } else if (currentFragment instanceof InCallFragment) {
                        ((InCallFragment) currentFragment).refreshContact();
                    } else if (currentFragment instanceof PhoneScreenUtils) {
                    } else if (currentFragment instanceof UnavailableCallFragment) {
                    } else if (currentFragment instanceof AnsweringFragment) {
                    }
                }
            }
        };
        registerAppReceiver(profileBroadcastReceiver,new IntentFilter("com.zalrebex.vauxtalk.PROFILE_PICTURE_INTENT"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(profileBroadcastReceiver);
    }

    /**
     * Stores the chat fragment that getChatFragment returns and that the back key uses.
     */
    public void setChatFragment(ConversationFragment mScreenChat) {
        this.mScreenChat = mScreenChat;
    }

    @Override
    public ConversationFragment getChatFragment() {
        return mScreenChat;
    }

    /**
     * Per-call statistics are accepted and ignored; only updateBCStatistic stores anything.
     */
    @Override
    public void updateStatistic(int packetsSend, int packetsReceived, double bandwidth, double loss, double rtt, int userCount, int size) {

    }

    @Override
    public void updateBCStatistic(int _0390Count, int _0844Count, int _0566Count) {
        Logger.d("statisticsBCHandler","CallingFragmentActivity");
        getConfigurationService().putInt("BC_COUNT", _0390Count);
    }
}
