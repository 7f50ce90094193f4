/*
 * Tracks each audio/video call session in a static registry keyed by session key and drives one
 * native call handle per session. The static factories prepare or wrap a native call, register the
 * session and start a fail-timer. Instance methods then dial, accept, hold, hang up or fail
 * through that handle. setCallState is the hub for media: entering IN_CALL starts audio and video
 * and subscribes to route changes, and TERMINATED stops and releases them. Codec lists for
 * dialling, accepting and trying are rebuilt on each request from device power, network type and
 * the call-out flag.
 */
package com.zalrebex.zangi.core.signal;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;

import com.amazonaws.transform.MapEntry;
import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.AudioRoute;
import com.zalrebex.zangi.core.media.AudioConsumer;
import com.zalrebex.zangi.core.media.AudioController;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.VideoConsumer;
import com.zalrebex.zangi.core.media.VideoProducer;
import com.zalrebex.zangi.core.media.routing.AudioRouteListener;
import com.zalrebex.zangi.core.media.routing.AudioRouteSwitcher;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.util.AudioSettingsDefaults;
import com.zalrebex.zangi.core.util.Filter2;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.NetworkReachability;
import com.zalrebex.zangi.core.util.SessionFilter;
import com.zalrebex.zangi.core.util.SessionMap;
import com.zalrebex.zangi.core.wrapper.AudioControllerWrapper;
import com.zalrebex.zangi.core.wrapper.AudioSource;
import com.zalrebex.zangi.core.wrapper.BaseWrapper;
import com.zalrebex.zangi.core.wrapper.AsyncCallWrapper;
import com.zalrebex.zangi.core.wrapper.CallWrapper;
import com.zalrebex.zangi.core.wrapper.ConsumerWrapper;
import com.zalrebex.zangi.core.wrapper.MediaKind;
import com.zalrebex.zangi.core.wrapper.VideoProducerWrapper;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.TimerTask;

/**
 * One call session. It also listens to the audio route manager while IN_CALL so that route changes
 * reach its audio controller.
 */
public class AvSession extends AbstractCall implements AudioRouteSwitcher, AudioRouteListener, Serializable {
    private static final String TAG = AvSession.class.getCanonicalName();
    public static final Object LOCK = new Object();
    /**
     * Registry of all sessions by session key. Every static accessor and factory in this class
     * synchronizes on this map, so a session is fully set up before another accessor can see it.
     */
    private static final SessionMap<String, AvSession> sessions = new SessionMap<>(true);
    private AudioController audioController;
    private AudioConsumer audioConsumer;
    private VideoConsumer videoConsumer;
    private VideoProducer videoProducer;
    /**
     * Parsed form of callInfoJson. It stays null, or keeps its previous value, when parsing fails.
     */
    private CallInfo callInfo;
    /**
     * The raw JSON is stored even when it cannot be parsed, and toSessionUI passes it on as is.
     */
    private String callInfoJson;
    /**
     * Set once media objects exist and never reset here, so after TERMINATED nulls them they are
     * not created again.
     */
    private boolean initialized;
    /**
     * Last value passed to setVideoOn. stopMedia clears it without telling the native side.
     */
    private boolean videoOn;
    /**
     * Null until rescheduleSuicideTimer creates it, and null again after its task has run.
     */
    private NamedTimer extendedSuicideTimer = null;
    /**
     * Native call handle. All signalling (dial, accept, hold, hangup, fail, DTMF) goes through it.
     */
    private CallWrapper nativeCall;
    private boolean endedLocally = false;
    /**
     * Created in the constructor with the media type and wall-clock start time. getDuration and
     * toSessionUI subtract that time from the record's end time.
     */
    private final RecentCall recentRecord;

    /**
     * Set by startFakeCall. startCall2 turns it into fakeCallStarted.
     */
    private boolean fakeCall = false;
    private boolean fakeCallStarted = false;

    private boolean audioReceived = false;
    private boolean remoteMuted = false;
    /**
     * localHold and remoteHold are combined with OR by the four hold methods, so media stays
     * paused while either side holds.
     */
    private boolean localHold = false;
    private boolean remoteHold = false;
    private boolean pushPending = false;

    /**
     * Runs once, delay + 50 s after construction. It acts only while the call has neither
     * connected nor ended. Even then it fails the call only if the session is still registered.
     * Either way it cancels and drops its own timer.
     */
    private final TimerTask suicideTimerTask = new TimerTask() {
        @Override
        public void run() {
            // IN_CALL or TERMINATED means the call already connected or finished, so the timer
            // does nothing in those states.
            if ((state != AbstractCall.CallState.IN_CALL) && (state != AbstractCall.CallState.TERMINATED)) {
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicide mState = " + state);
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicide mConnectionState = " + connectionState);
                // The session is looked up by its own key, so a session already dropped from the
                // registry is not failed.
                String sessionId = getSessionKey();
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicide sessionId = " + sessionId);
                AvSession session = getSessionById(sessionId);
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicide session = " + session);
                if (getSessionById(sessionId) == null) {
                    /* nothing to do */
                }
                else {
                    Logger.debug(TAG, "PING-PONG mTimerTaskSuicide failCall()");
                    failCall2();
                }
            }
            // After its single run the timer thread is cancelled, and the field is nulled so
            // dispose and rescheduleSuicideTimer find nothing to cancel.
            suicideTimer.cancel();
            suicideTimer = null;
        }
    };

    /**
     * Scheduled by the constructor. rescheduleSuicideTimer cancels and nulls it.
     */
    private NamedTimer suicideTimer;

    /**
     * Same checks as the first fail task, but it is run through the 45 s timer that
     * rescheduleSuicideTimer starts, and it clears extendedSuicideTimer instead.
     */
    private final TimerTask extendedSuicideTimerTask = new TimerTask() {
        @Override
        public void run() {
            if ((state != AbstractCall.CallState.IN_CALL) && (state != AbstractCall.CallState.TERMINATED)) {
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicideExtended mState = " + state);
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicideExtended mConnectionState = " + connectionState);
                String sessionId = getSessionKey();
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicideExtended sessionId = " + sessionId);
                AvSession session = getSessionById(sessionId);
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicideExtended session = " + session);
                if (getSessionById(sessionId) == null) {
                    /* nothing to do */
                }
                else {
                    Logger.debug(TAG, "PING-PONG mTimerTaskSuicideExtended failCall()");
                    failCall2();
                }
            }
            // The wrapper task calls run() directly, so this cancels whichever extended timer was
            // current when it fired.
            extendedSuicideTimer.cancel();
            extendedSuicideTimer = null;
        }
    };

    /**
     * The filter runs while the registry lock is held, so it blocks every other static accessor
     * for that time.
     */
    public static AvSession findSessionBy(Filter2<AvSession> filter) {
        synchronized (sessions) {
            return SessionFilter.find(sessions.values(), filter);
        }
    }

    /**
     * Prepares a native call on a fresh wrapper's id. A negative result returns null and registers
     * nothing. On success the session starts in NONE, which is the only state in which startCall2
     * dials. It is marked as group and team_group_id becomes the display name, which startCall2
     * passes as the dial target.
     */
    public static AvSession createOutgoing(MediaType mediaType, String team_group_id, long delay) {
        Logger.debug(TAG, "!!!!!Create out session" + mediaType);
        synchronized (sessions) {
            AvSession newSession = null;
            CallWrapper obj = new CallWrapper();
            int result = ZangiWrapper.prepareCall_(obj.getCallId());
            /*
             * check to see whether prepare() succeeded.
             */
            if (result < 0) {
                Logger.debug(TAG, "!!!!!Create out session" + mediaType);
            } else {
                newSession = new AvSession(obj, mediaType, AbstractCall.CallState.NONE, delay);
                Logger.debug(TAG, "!!!!!Out session created " + newSession.getSessionKey());
                // Registered before setGroup and setDisplayName, but still under the registry
                // lock, so other accessors cannot see it half set up.
                sessions.put(newSession.getSessionKey(), newSession);
                newSession.setGroup(true);
                newSession.setDisplayName(team_group_id);
            }
            return newSession;
        }
    }

    /**
     * Wraps an existing native call without preparing it, in state INCOMING with delay 0, so its
     * fail timer fires 50 s after creation. An unmapped media kind returns null and registers
     * nothing.
     */
    public static AvSession createIncoming(CallWrapper obj, MediaKind mediaKind, String remoteURI, String destianation) {
        synchronized (sessions) {
            MediaType mediaType;
            switch (mediaKind) {
                case rtmp_media_audio:
                    mediaType = MediaType.Audio;
                    break;
                case rtmp_media_video:
                    mediaType = MediaType.Video;
                    break;
                case rtmp_media_audiovideo:
                    mediaType = MediaType.AudioVideo;
                    break;
                default:
                    return null;
            }

            AvSession session = new AvSession(obj, mediaType, AbstractCall.CallState.INCOMING, 0);

            Logger.debug(TAG, "!!!!!Take incoming session= " + session);

            // For remoteURI "123" and destianation "456", the remote id becomes "+123", the
            // contact name "+456" and the display name "123". A null remoteURI leaves all three
            // unset.
            if (remoteURI != null) {
                session.setRemoteId("+" + remoteURI);
                session.setContactName("+" + destianation);
                session.setDisplayName(remoteURI);
            }

            sessions.put(session.getSessionKey(), session);
            return session;
        }
    }

    /**
     * Returns null for a key that is not registered, including a null key when the map rejects it
     * only through containsKey.
     */
    public static AvSession getSessionById(String sessionId) {
        synchronized (sessions) {
            AvSession session;
            if (sessions.containsKey(sessionId)) {
                session = sessions.get(sessionId);
            } else {
                session = null;
            }

            return session;
        }
    }

    /**
     * The call-out flag is set before prepare. isCallOut reads it, so these sessions always offer
     * the call-out codec list.
     */
    public static AvSession createAudioSession(String team_group_id, long delay) {
        synchronized (sessions) {
            CallWrapper obj = new CallWrapper();

            obj.setCallOut(true);

            /*
             * check to see whether prepare() succeeded.
             */
            int result = ZangiWrapper.prepareCall_(obj.getCallId());
            if (result < 0) {
                return null;
            }

            AvSession session = new AvSession(obj, MediaType.Audio, AbstractCall.CallState.NONE, delay);
            sessions.put(session.getSessionKey(), session);
            session.setGroup(true);
            session.setDisplayName(team_group_id);
            return session;
        }
    }

    /**
     * Cancels the session's timers and observers before removing it. A null or unregistered
     * session is ignored. The native call is not closed here; closeAndReleaseSession does that
     * first.
     */
    public static void removeSession(AvSession session) {
        synchronized (sessions) {
            if ((session != null) && sessions.containsKey(session.getSessionKey())) {
                String sessionId = session.getSessionKey();

                session.dispose();

                sessions.remove(sessionId);
            }
        }
    }

    /**
     * A null wrapper is replaced by a fresh one, so nativeCall is never null. The state is set
     * through super.setState, so none of setCallState's media or listener side effects run and
     * observers are not notified. The fail timer fires after delay plus 50 000 ms; for example, a
     * delay of 10 000 fires at 60 000 ms.
     */
    protected AvSession(CallWrapper callWrapper, MediaType mediaSession, AbstractCall.CallState state, long delay) {
        super();

        nativeCall = callWrapper == null ? new CallWrapper() : callWrapper;

        recentRecord = new RecentCall();
        RecentCall recentCall = recentRecord;
        recentCall.setMediaType(mediaSession);
        recentCall.setTime(System.currentTimeMillis());
        // Uses the monotonic clock for the session start time and wall-clock time for the recent
        // record.
        setStartTime(SystemClock.elapsedRealtime());
        this.mediaSession = mediaSession;

        super.setState(state);
        suicideTimer = new NamedTimer("AV session suicide timer");
        suicideTimer.schedule(suicideTimerTask, delay + 50 * 1000);
    }

    /**
     * Creates all four media objects together, and only for Audio or AudioVideo. A Video-only
     * session gets false and keeps all four null. A session that is already initialized returns
     * true. In this class only startVideoConsumer calls it, so the IN_CALL branch of setCallState
     * starts audio only if that ran before.
     */
    private boolean initializeConsumersAndProducers() {
        boolean result = true;
        Logger.info(TAG, "initializeConsumersAndProducers()");
        if (!initialized) {
            if (mediaSession == MediaType.Audio || mediaSession == MediaType.AudioVideo) {
                audioConsumer = new AudioConsumer(new AudioSource());
                audioConsumer.setSessionId(super.getSessionKey());
                audioController = new AudioController(new AudioControllerWrapper());
                audioController.setSessionId(super.getSessionKey());
                videoConsumer = new VideoConsumer(new ConsumerWrapper());
                videoProducer = new VideoProducer(new VideoProducerWrapper());
                initialized = true;
            } else
                result = false;
        }
        return result;
    }

    /**
     * The capability level is ignored and the same list is always returned. The block-country
     * query's result is discarded.
     */
    private String chooseAudioCodecs(int capabilityLevel) {
        ZangiWrapper.getAudioBlockCountry();
        return "opus16_16;opus8_16;pcmu;pcma";
    }

    /**
     * Ignores the capability level and always offers VP8.
     */
    private String chooseVideoCodec(int capabilityLevel) {
        return "vp8";
    }

    private void releaseMedia() {
    }

    /**
     * Returns the audio codec list as the key and the video codec list as the value, both
     * separated by semicolons. The call-out list is applied last, so it overrides both the default
     * and the 2G audio choice.
     */
    private MapEntry<String, String> buildMediaSettings() {
        int computingPower = ZangiApplication.getComputingPower();
        String videoCodecs = chooseVideoCodec(computingPower);
        String audioCodecs = chooseAudioCodecs(computingPower);

        NetworkReachability.ReachabilityStatus status = NetworkReachability.getCurrentStatus();
        switch (status) {
            // On 2G the audio list depends on computing power. At 2 500 000 it is GSM-first. At 4
            // 000 000 it is Opus-8-first, with video left as "vp8". At 6 000 000 the 2G video list
            // is also used.
            case TBIReachableVia2G:
                if (computingPower < 3000000)
                    audioCodecs = "gsm_2g;opus_abc;gsm_abc;speex";
                else
                    audioCodecs = "opus16_8;opus8_8;gsm_2g;opus_abc;gsm_abc;speex";

                if (computingPower >= 5000000)
                    videoCodecs = "vp8.5_2g;vp8;vp8.1";
                break;

            default:
                break;
        }

        if(isCallOut()){
            audioCodecs = "opus8_16;opus8_8;gsm;gsm_2g;gsm_abc;speex";
        }
        // Strips one leading and one trailing separator. For example, ";pcmu;" becomes "pcmu".
        if (audioCodecs.startsWith(";")) {
            audioCodecs = audioCodecs.substring(1);
        }

        if (audioCodecs.endsWith(";")) {
            audioCodecs = audioCodecs.substring(0, audioCodecs.length() - 1);
        }

        // Callers read the key as the audio list and the value as the video list.
        MapEntry<String, String> result = new MapEntry<>();

        result.setKey(audioCodecs);
        result.setValue(videoCodecs);

        return result;
    }

    /**
     * With a null argument it falls back to the first active session in registry order, and does
     * nothing if there is none. The native call is closed first, then the session is disposed and
     * removed.
     */
    public static void closeAndReleaseSession(AvSession session) {
        Logger.debug(TAG, "CLOSE AND RELEASE SESSION " + session);
        if (session != null) {
            session.closeCall();
            removeSession(session);
        }
        else {
            session = AvSession.getActiveSession();
            if(session != null) {
                session.closeCall();
                removeSession(session);
            }
        }
    }

    public static int getSessionCount() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    public CallInfo getCallInfo() {
        return callInfo;
    }

    /**
     * Returns the native silent-mode flag, which setRemoteVideo sets, so this reports the remote
     * video status.
     */
    public boolean isVideoCapable() {
        return nativeCall.isSilentMode();
    }

    /**
     * Reads the native call's call-out flag, which createAudioSession sets.
     */
    public boolean isCallOut() {
        return nativeCall.isCallOut();
    }

    /**
     * Active means any state but TERMINATED, so a session still in NONE or INCOMING counts.
     */
    public static boolean hasActiveSession() {
        synchronized (sessions) {
            for (AvSession session : sessions.values()) {
                if (session.isActive()) {
                    return true;
                }
            }
            return false;
        }
    }

    public static AvSession getActiveSession() {
        synchronized (sessions) {
            for (AvSession session : sessions.values()) {
                if (session.isActive()) {
                    return session;
                }
            }
            return null;
        }
    }

    /**
     * Returns 0 before media is initialized and after TERMINATED releases the producer.
     */
    public int getVideoWidth() {
        return this.videoProducer != null ? this.videoProducer.getWidth() : 0;
    }

    public int getVideoHeight() {
        return this.videoProducer != null ? this.videoProducer.getHeight() : 0;
    }

    public boolean isVideoConsumerActive() {
        return this.videoConsumer != null ? this.videoConsumer.hasMediaUpdate() : false;
    }

    public void pauseVideoConsumer() {
        if (this.videoConsumer != null) {
            this.videoConsumer.stopVideo();
        }
    }

    /**
     * Creates all media objects on first use, audio included, before registering the video
     * handler. A Video-only session creates none and does nothing.
     */
    public void startVideoConsumer() {
        initializeConsumersAndProducers();
        if (this.videoConsumer != null) {
            this.videoConsumer.registerVideoHandler();
        }
    }

    public boolean isEndedLocally() {
        return endedLocally;
    }

    /**
     * Reapplies headset routing only if the route manager still reports audio on the headset.
     * Otherwise this session does nothing here.
     */
    @Override
    public void onHeadsetDisconnected2() {
        Logger.debug(TAG, "AUDIO-ROUT onHeadsetDisconnected()");
        if (ServiceEngine.getInstance().getAudioRouteManager().isAudioGoesByHeadset()) {
            Logger.debug(TAG, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
            audioRoutedToHeadset2();
        }
    }

    @Override
    public void onHeadsetConnected2() {
        Logger.debug(TAG, "AUDIO-ROUT onHeadsetConnected()");
        // Blocks the callback thread for half a second before asking the route manager. An
        // interrupt is swallowed and the check still runs.
        try {
            Thread.sleep(500);
        } catch (Exception e) {
        }

        if (ServiceEngine.getInstance().getAudioRouteManager().isAudioGoesByHeadset()) {
            Logger.debug(TAG, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
            audioRoutedToHeadset2();
        }
    }

    @Override
    public void audioRoutedToBluetooth2() {
        // Has no effect on the native side until media is initialized, because the controller is
        // null before then.
        AudioRoute appMediaRoutingType = AudioRoute.ROUTING_BLUETOOTH;
        if (audioController != null) {
            audioController.setAudioRoute(appMediaRoutingType.getValue());
        }
        Logger.debug(TAG, "AUDIO-ROUT AppMediaRoutingType = " + appMediaRoutingType);
        Logger.debug(TAG, "AUDIO-ROUT audioRoutedToBluetooth()");
    }

    @Override
    public void audioRoutedToHeadset2() {
        // Settings are loaded on every call. With headsetOff set, the route manager's current
        // route is used instead of the hardware headset route.
        AudioProcessSettings settings = AudioSettingsDefaults.loadSettings();
        AudioRoute appMediaRoutingType = AudioRoute.ROUTING_HEADSET_HARDWARE_CONNECTED;
        if (settings.headsetOff) {
            appMediaRoutingType = ServiceEngine.getInstance().getAudioRouteManager().getRoutingType();
        }

        if (audioController != null) {
            audioController.setAudioRoute(appMediaRoutingType.getValue());
        }
        Logger.debug(TAG, "AUDIO-ROUT AppMediaRoutingType = " + appMediaRoutingType);
        Logger.debug(TAG, "AUDIO-ROUT audioRoutedToHeadset()");
    }

    @Override
    public void audioRoutedToSpeakerPhone2() {
        AudioRoute appMediaRoutingType = AudioRoute.ROUTING_SPEAKER;
        if (audioController != null) {
            audioController.setAudioRoute(appMediaRoutingType.getValue());
        }
        Logger.debug(TAG, "AUDIO-ROUT AppMediaRoutingType = " + appMediaRoutingType);
        Logger.debug(TAG, "AUDIO-ROUT audioRoutedToSpeakerPhone()");
    }

    public boolean isInFakeCallState() {
        return fakeCall;
    }

    public boolean isFakeCallStarted() {
        return fakeCallStarted;
    }

    public boolean isAudioReceived() {
        return audioReceived;
    }

    public boolean isRemoteMuted() {
        return remoteMuted;
    }

    public boolean isOnHold() {
        return localHold;
    }

    public void setOnHold(boolean hold) {
        // Writes both this class's flag and the inherited locallyHeld.
        localHold = locallyHeld = hold;
    }

    public void setRemoteHold(boolean hold) {
        remoteHold = hold;
    }

    /**
     * A session created from a push waits for the engine's INCOMING event of the same call.
     */
    public void setPushPending(boolean pending) {
        pushPending = pending;
    }

    /**
     * ACCEPTED moves the connection to CONNECTED, so a repeated ACCEPTED finds it accepted.
     */
    public boolean isAccepted() {
        return connectionState == Connection.ConnectionState.CONNECTED;
    }

    /**
     * Called as the session leaves the registry: its timers stop and its observers are dropped.
     */
    private void dispose() {
        // Timer fields are cancelled but not nulled. Observers registered on this call are
        // removed.
        if (suicideTimer != null) {
            suicideTimer.cancel();
        }
        if (extendedSuicideTimer != null) {
            extendedSuicideTimer.cancel();
        }
        deleteObservers();
    }

    /**
     * Replaces the pending fail deadline with a single 45 s one. Any earlier extended timer is
     * cancelled first. The constructor's timer and its task are cancelled and nulled, so that
     * timer cannot fire afterwards.
     */
    public void rescheduleSuicideTimer() {
        if (extendedSuicideTimer != null) {
            extendedSuicideTimer.cancel();
        }
        extendedSuicideTimer = new NamedTimer("AV session suicide timer");
        // A fresh wrapper task is made for each call, so repeated reschedules never hand the same
        // TimerTask instance to a timer twice.
        extendedSuicideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                extendedSuicideTimerTask.run();
            }
        }, 45 * 1000);
        if (suicideTimer != null) {
            suicideTimer.cancel();
            suicideTimer.purge();
            suicideTimer = null;
            if (suicideTimerTask != null) {
                suicideTimerTask.cancel();
            }
        }
    }

    @Override
    protected BaseWrapper getWrapper() {
        return getNativeCall();
    }

    /**
     * Always 0, so compareTo treats every pair of sessions as equal.
     */
    public int getPriority(Connection connection) {
        return 0;
    }

    /**
     * Returns 0 when no producer exists.
     */
    public int setVideoQuality(boolean byRecord, int quality) {
        return videoProducer != null ? videoProducer.setQuality(byRecord, quality) : 0;
    }

    /**
     * A NullPointerException is logged, and the object filled so far is still returned.
     */
    public ZangiAVSessionUI toSessionUI() {
        ZangiAVSessionUI result = null;
        try {
            result = new ZangiAVSessionUI();
            result.setSessionKey(getSessionKey());
            result.setCallee(getRemoteId());
            result.setVideoEnabled(Boolean.valueOf(this.isVideoCapable()));
            result.setCallOut(this.isCallOut());
            result.setContactName(getContactName());
            // The outgoing flag comes from isGroup, which only the two outgoing factories set to
            // true.
            result.setOutgoing(this.isGroup());
            result.setCallInfoJson(this.callInfoJson);
            result.setAudioReceived(this.isAudioReceived());
            // Same subtraction as getDuration. If the record's end time is not set, its unset
            // value goes into the subtraction.
            result.setDuration(Long.valueOf(getRecentRecord().getEndTime() - getRecentRecord().getTime()));
        } catch (NullPointerException e) {
            Logger.error(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * Any fake call is first marked as started. Dialling then runs on a new thread that builds
     * codec lists, reads the IMSI only on API 23 and above, and dials only if the state is still
     * NONE. The native result is only logged.
     */
    public void startCall2(final int p) {
        Logger.debug(TAG, "CHECK_PHASE startCall() ");
        if (fakeCall) {
            Logger.debug(TAG, "CHECK_PHASE startCall() inFakeCallState ");
            fakeCall = false;
            fakeCallStarted = true;
        }

        new Thread("startCallThread") {

            @Override
            public void run() {
                MapEntry<String, String> mediaSettings = buildMediaSettings();
                NetworkReachability.ReachabilityStatus currentStatus = NetworkReachability.getCurrentStatus();
                boolean isVia2G = NetworkReachability.ReachabilityStatus.TBIReachableVia2G.equals(currentStatus);
                Logger.debug(TAG, "CHECK_PHASE startCall() startCallThread run()");
                String imsi = null;
                boolean result = false;
                if (Build.VERSION.SDK_INT > 22) {
                    imsi = ServiceEngine.getInstance().getMediaService().getImsi();
                }
                if (state == AbstractCall.CallState.NONE) {
                    // The state moves to IN_PROGRESS before dialling, so a later startCall2 thread
                    // that sees IN_PROGRESS skips dialling.
                    AvSession.this.setCallState(AbstractCall.CallState.IN_PROGRESS);
                    MediaType mediaSession = AvSession.this.getMediaSession();
                    switch (mediaSession) {
                        // Video and AudioVideo go through videoCall; every other media type goes
                        // through audioCall. Both get the audio list, the video list, the IMSI and
                        // p.
                        case AudioVideo:
                        case Video:
                            Logger.debug(TAG, "CHECK_PHASE startCall() startCallThread run() Video");
                            result = nativeCall.videoCall(getDisplayName(), mediaSettings.getKey(), mediaSettings.getValue(), imsi, p);
                            Logger.debug(TAG, "CHECK_PHASE startCall() startCallThread run() Video resultVideo=" + result);
                            break;

                        default:
                            Logger.debug(TAG, "CHECK_PHASE startCall() startCallThread run() Audio");
                            result = nativeCall.audioCall(getDisplayName(), mediaSettings.getKey(), mediaSettings.getValue(), imsi, p);
                            Logger.debug(TAG, "CHECK_PHASE startCall() startCallThread run() Video resultAudio=" + result);
                            break;
                    }
                }
            }
        }.start();
    }

    /**
     * Does nothing until the video consumer exists.
     */
    public final void attachVideoRenderer(Context context, NativeGL20RendererYUV renderer) {
        if (videoConsumer != null) {
            this.videoConsumer.startPreview(context, renderer);
        }
    }

    /**
     * The parameter shadows the field, so this. selects the session's producer.
     */
    public final void attachVideoPreview(MyProxyVideoProducerPreview videoProducer, Context context) {
        if (this.videoProducer != null) {
            this.videoProducer.attachPreview(videoProducer, context);
            this.videoProducer.startPreview();
        }
    }

    /**
     * Does nothing when the state is unchanged, so the side effects of IN_CALL and TERMINATED run
     * once per transition. Observers are notified after the side effects, for every change.
     */
    public void setCallState(AbstractCall.CallState connectionState) {
        if (this.state != connectionState) {
            super.setState(connectionState);
            switch (connectionState) {
                case IN_CALL:
                    // Puts the platform audio manager in communication mode before routing and
                    // starting audio.
                    setAudioMode(true);
                    AudioRoute appMediaRoutingType = ServiceEngine.getInstance().getAudioRouteManager().getRoutingType();
                    Logger.debug(TAG, "AUDIO-ROUT AppMediaRoutingType = " + appMediaRoutingType);

                    ServiceEngine.getInstance().getAudioRouteManager().getAudioRouteSwitcher().addListener(this);
                    ServiceEngine.getInstance().getAudioRouteManager().getHeadsetRouteSwitcher().addListener(this);
                    Logger.debug(TAG, "AUDIO-ROUT Listeners Added");
                    // Audio starts only when media was initialized. The route is set before the
                    // consumer callback is prepared and started, and the controller is started
                    // last.
                    if (audioController != null && audioConsumer != null) {
                        int audioRoutingType = ServiceEngine.getInstance().getAudioRouteManager().getRoutingType().getValue();
                        audioController.initAudioRoute(audioRoutingType);
                        audioConsumer.prepareCallback2();
                        audioConsumer.startCallback();
                        audioController.start();
                    }

                    if (videoProducer != null) {
                        videoProducer.start();
                    }
                    break;
                case TERMINATED:
                    // Route listeners are removed first, so later route changes no longer reach
                    // this session.
                    ServiceEngine.getInstance().getAudioRouteManager().getAudioRouteSwitcher().removeListener(this);
                    ServiceEngine.getInstance().getAudioRouteManager().getHeadsetRouteSwitcher().removeListener(this);
                    Logger.debug(TAG, "AUDIO-ROUT Listeners Removed");

                    // initializeConsumersAndProducers creates all four objects together, so a
                    // non-null consumer means the other three exist.
                    if (audioConsumer != null) {
                        audioConsumer.stopCallback();

                        audioConsumer = null;

                        audioController.stop();
                        audioController = null;

                        videoConsumer.stopCallback();
                        videoConsumer = null;

                        videoProducer.stop();
                        videoProducer = null;
                    }

                    releaseMedia();
                    break;
                default:
                    break;
            }
            super.onStateChanged(this);
        }
    }

    public void setMicrophoneMuted(boolean muted) {
        if (audioController != null) {
            audioController.setMuted(muted);
        }
    }

    /**
     * The producer is stopped only on a true-to-false change. The native side is told only when
     * the value changes. Turning video on does not start the producer here; IN_CALL does that.
     */
    public void setVideoOn(boolean videoOn) {
        if (videoProducer != null) {
            if (this.videoOn && !videoOn) {
                videoProducer.stop();
            }
        }

        if (this.videoOn != videoOn) {
            ZangiWrapper.videoOn(videoOn);
        }

        this.videoOn = videoOn;
    }

    public boolean isAudioRunning() {
        return (this.audioController != null) && this.audioController.isRunning();
    }

    @Override
    public boolean isActive() {
        return this.state != CallState.TERMINATED;
    }

    /**
     * Stops video only. Audio is left running and the native side is not told.
     */
    public void stopMedia() {
        this.videoOn = false;

        if (this.videoConsumer != null) {
            this.videoConsumer.stopCallback();
        }

        if (this.videoProducer != null) {
            this.videoProducer.stop();
        }
    }

    public boolean isVideoOn() {
        return videoOn;
    }

    public boolean isVideoStarted() {
        return this.videoProducer != null && this.videoProducer.isStarted();
    }

    protected AsyncCallWrapper getNativeCall() {
        return nativeCall;
    }

    public boolean sendDtmf(String dtmf) {
        return nativeCall.sendDtmf(dtmf);
    }

    @Override
    public int compareTo(Connection obj) {
        return this.getPriority(obj);
    }

    /**
     * On a parse error the error is logged and callInfo keeps its previous value.
     */
    public void setCallInfo(String json) {
        callInfoJson = json;
        ObjectMapper mapper = new ObjectMapper();
        Logger.debug(TAG, "SETTING CALLINFO!!!!!" + json);
        try {
            callInfo = mapper.readValue(json, new TypeReference<CallInfo>() {
            });
        } catch (IOException e) {
            Logger.debug(TAG, "CALL INFO FAIL!!!!!" + json);
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    public void setVideoStreaming(boolean streaming) {
        if (videoProducer != null) {
            videoProducer.setStreaming(streaming);
        }
    }

    /**
     * Both the controller and the consumer are told, each only if it exists.
     */
    public void setSpeakerOn(boolean on) {
        if (audioController != null) {
            audioController.setSpeakerOn(on);
        }

        if (audioConsumer != null) {
            audioConsumer.setSpeakerphoneOn2(on);
        }
    }

    /**
     * Switches the platform audio manager between communication mode and normal mode.
     */
    public void setAudioMode(boolean isInCall) {
        AudioManager audioManager = ZangiApplication.getAudioManager();
        if (isInCall) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * fakeCall is set on the calling thread before the worker starts, so a startCall2 that follows
     * sees it. The native fake call gets only the audio list, 1 or 0 for 2G, and 0.
     */
    public void startFakeCall() {
        fakeCall = true;

        new Thread("startFakeCallThread") {

            @Override
            public void run() {
                MapEntry<String, String> mediaSettings = buildMediaSettings();
                NetworkReachability.ReachabilityStatus currentStatus = NetworkReachability.getCurrentStatus();
                boolean isVia2G = NetworkReachability.ReachabilityStatus.TBIReachableVia2G.equals(currentStatus);
                nativeCall.fakeCall(getDisplayName(), mediaSettings.getKey(), isVia2G ? 1 : 0, 0);
            }
        }.start();
    }

    public void setMicMuted(boolean muted) {
        if (audioController != null)
            audioController.setMuted(muted);
    }

    /**
     * Sends the native trying signal on the calling thread, with freshly built codec lists and the
     * IMSI (API 23 and above only).
     */
    public void sendCallStart() {
        MapEntry<String, String> mediaSettings = buildMediaSettings();
        String imsi = null;
        if (Build.VERSION.SDK_INT > 22) {
            imsi = ServiceEngine.getInstance().getMediaService().getImsi();
        }
        nativeCall.trying(mediaSettings.getKey(), mediaSettings.getValue(), imsi);
    }

    /**
     * Sets the flag that isVideoCapable reads back.
     */
    public void setRemoteVideo(boolean status) {
        nativeCall.setSilentMode(status);
    }

    public void setEndedLocally(boolean endedLocally) {
        this.endedLocally = endedLocally;
    }

    @Override
    public RecentCall getRecentRecord() {
        return this.recentRecord;
    }

    public void setAudioReceived(boolean audioReceived) {
        this.audioReceived = audioReceived;
    }

    public void setRemoteMuted(boolean remoteMuted) {
        this.remoteMuted = remoteMuted;
    }

    /**
     * The recent record's end time less its start time, as toSessionUI reports it.
     */
    public long getDuration() {
        return this.recentRecord.getEndTime() - this.recentRecord.getTime();
    }

    /**
     * Returns false without touching the native call once the connection is TERMINATED. Otherwise
     * it accepts with current codec lists and the IMSI.
     */
    public boolean requestCall() {
        boolean result = false;
        if (this.getConnectionState() == Connection.ConnectionState.TERMINATED) {
            return result;
        }
        MapEntry<String, String> mediaSettings = buildMediaSettings();

        String imsi = null;
        if (Build.VERSION.SDK_INT > 22) {
            imsi = ServiceEngine.getInstance().getMediaService().getImsi();
        }
        return nativeCall.accept(mediaSettings.getKey(), mediaSettings.getValue(), imsi);
    }

    /**
     * Synchronized on the session, so concurrent hang-ups are serialized. A TERMINATED call is
     * only closed. An INCOMING call that never connected is rejected. Every other state gets a
     * hangup carrying the current state.
     */
    public boolean hangUp() {
        synchronized (this) {
            boolean r;
            Logger.debug(TAG, "PING-PONG !!!!!Hang Up " + nativeCall);
            if (this.state.equals(CallState.TERMINATED)) {
                r = nativeCall.close();
                Logger.debug(TAG, "PING-PONG Hangup closeCall Session Id = " + nativeCall.getCallId());
            } else {
                if (this.state.equals(CallState.INCOMING) && !super.isConnected()) {
                    Logger.debug(TAG, "PING-PONG !!!!!Hang Up REJECT" + nativeCall);
                    r = nativeCall.reject();
                } else {
                    Logger.debug(TAG, "PING-PONG !!!!!Hang Up hangup" + nativeCall);
                    r = nativeCall.hangup(this.state);
                }

            }
            return r;
        }
    }

    public boolean hangUpFakeCall() {
        Logger.debug(TAG, "PING-PONG !!!!!hangUpFakeCall " + nativeCall);
        return nativeCall.hangupFake(this.state);
    }

    public boolean hangUpAnsweringCall() {
        Logger.debug(TAG, "PING-PONG !!!!!hangUpAnsweringCall " + nativeCall);
        return nativeCall.hangupAnswering(this.state);
    }

    public boolean hangUpCallResult() {
        Logger.debug(TAG, "PING-PONG !!!!!hangupCallResult " + nativeCall);
        return nativeCall.hangupWithResult(this.state);
    }

    /**
     * A TERMINATED call is only closed. Otherwise the native fail gets the current state and
     * whether the call connected.
     */
    public boolean failCall2() {
        Logger.debug(TAG, "!!!!!FAIL " + nativeCall);
        return this.state.equals(CallState.TERMINATED) ? nativeCall.close() : nativeCall.fail(this.state, super.isConnected());
    }

    public boolean closeCall() {
        return nativeCall.close();
    }


    /**
     * Returns false for an inactive or already held call. The local flag is set before media is
     * paused, so the OR includes it. The audio consumer is paused whatever the remote state, and
     * the native hold result is returned.
     */
    public boolean holdCall2() {
        boolean result = false;
        if (!this.isActive() || this.isOnHold()) {
            return result;
        }
        this.setOnHold(true);

        if (audioController != null) {
            audioController.setOnHold(localHold || remoteHold);
        }

        if (videoProducer != null) {
            Logger.debug(TAG, "PING-PONG holdCall() mVideoProducer.setOnPause");
            videoProducer.setOnPause(localHold || remoteHold);
        }

        if (audioConsumer != null) {
            audioConsumer.pauseCallback();
        }

        return nativeCall.hold();
    }

    /**
     * Pauses media for a remote hold without sending anything native and without any state guard.
     */
    public void remoteHold2() {
        this.setRemoteHold(true);

        if (audioController != null) {
            audioController.setOnHold(localHold || remoteHold);
        }

        if (videoProducer != null) {
            Logger.debug(TAG, "PING-PONG remoteHold() mVideoProducer.setOnPause");
            videoProducer.setOnPause(localHold || remoteHold);
        }

        if (audioConsumer != null) {
            audioConsumer.pauseCallback();
        }
    }

    /**
     * Returns false unless the call is active and held locally. While the remote side still holds,
     * the controller and producer stay paused (false OR true) and the consumer stays paused, but
     * the native unhold is still sent.
     */
    public boolean resumeCall2() {
        boolean result = false;
        if (!this.isActive() || !this.isOnHold()) {
            return result;
        }
        this.setOnHold(false);

        if (audioController != null) {
            audioController.setOnHold(localHold || remoteHold);
        }

        if (videoProducer != null) {
            Logger.debug(TAG, "PING-PONG resumeCall() mVideoProducer.setOnPause");
            videoProducer.setOnPause(localHold || remoteHold);
        }

        if (audioConsumer != null) {
            if (!localHold && !remoteHold) {
                audioConsumer.unPauseCallback();
            }
        }

        return nativeCall.unhold();
    }

    /**
     * Media resumes only when the local side is not holding as well.
     */
    public void remoteUnHold2() {
        this.setRemoteHold(false);

        if (audioController != null) {
            audioController.setOnHold(localHold || remoteHold);
        }

        if (videoProducer != null) {
            Logger.debug(TAG, "PING-PONG remoteUnHold() mVideoProducer.setOnPause");
            videoProducer.setOnPause(localHold || remoteHold);
        }

        if (audioConsumer != null && !localHold && !remoteHold) {
            audioConsumer.unPauseCallback();
        }
    }

    /**
     * False when no audio controller exists.
     */
    public boolean isMicMuted() {
        return (audioController != null) && audioController.isMuted();
    }
}
