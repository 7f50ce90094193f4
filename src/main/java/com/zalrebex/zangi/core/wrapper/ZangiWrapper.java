/*
 * Static bridge to the native library, covering registration, calls, messaging, HTTP requests,
 * file transfer, video and audio. The static handler methods forward events, chat messages, HTTP
 * responses and statistics to listeners installed with the setters; these listener slots are
 * process-wide shared state. The underscore-suffixed call helpers post a synthetic RtmpEvent
 * through eventHandler to report a transition, before or after the native step depending on the
 * helper. A null prevstate does not equal NONE, so helpers that check it still run the native
 * hangup.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.signal.AbstractCall;
import com.zalrebex.zangi.core.signal.AbstractCall.CallState;
import com.zalrebex.zangi.core.util.Logger;

import java.nio.ByteBuffer;

public class ZangiWrapper {

    /**
     * Each slot holds one listener; a setter replaces the previous one, and passing null clears
     * it.
     */
    private static MessageCallBack msgCallBack;
    private static RtmpCallBack rtmpCallBack;
    private static RequestCallBack requestCallBack;
    private static StatisticListener statisticListener;

    public static void eventHandler(RtmpEvent rtmpEvent) {
        // rtmpCallBack is used without a check, so it must be set before any call helper below
        // runs. Events are delivered on whichever thread calls this, such as the background
        // threads started by AsyncCallWrapper.
        rtmpCallBack.onRtmpEvent(rtmpEvent);
    }

    public static void chatHandler(MessageEvent chatEvent) {
        // Chat events are dropped when no listener is set.
        if (msgCallBack != null) {
            msgCallBack.onEvent(chatEvent);
        }
    }

    public static void serviceHandler(String request, String response) {
        // requestCallBack must be set; the request and response are logged only after the listener
        // returns.
        requestCallBack.onResponse(request, response);
        Logger.info("serviceHandler", request + response);
    }

    public static void setStatisticListener(StatisticListener statsticListener) {
        ZangiWrapper.statisticListener = statsticListener;
    }

    public static void statisticsHandler(int sent_bytes, int received_bytes, double av_time, double extrim_max_time, double extrim_min_time, int recivedPackets, int sentPackets) {
        // Copying the field into a local means a concurrent setStatisticListener(null) between the
        // check and the call cannot cause a null dereference.
        StatisticListener ls = statisticListener;
        if (ls != null) {
            ls.updateStatistic(sent_bytes, received_bytes, av_time, extrim_max_time, extrim_min_time, recivedPackets, sentPackets);
        }
        Logger.info("statisticsHandler", String.format("statisticsHandler rx=%d, tx=%d, av=%f", sent_bytes, received_bytes, av_time));

    }

    public static void statisticsBCHandler(int boundle_count, int bdn12444_min, int bdn125 ) {
        // Same local copy as in statisticsHandler.
        StatisticListener ls = statisticListener;
        if (ls != null) {
            ls.updateBCStatistic(boundle_count, bdn12444_min, bdn125);
        }
        Logger.info("statisticsBCHandler", String.format("statisticsBCHandler boundleCount=%d", boundle_count));
    }

    public static void statisticsAcceptTimeHandler(int accepctTime) {
        // The accept time is only logged; no listener receives it.
        Logger.info("statisticsAcceptTimeHandler", String.format("statisticsAcceptTimeHandler acceptTime=%d", accepctTime));
    }

    public static void setRtmpCallBack(RtmpCallBack rtmpCallBack) {
        ZangiWrapper.rtmpCallBack = rtmpCallBack;
    }

    public static void setMsgCallBack(MessageCallBack msgCallBack) {
        ZangiWrapper.msgCallBack = msgCallBack;
    }

    public static void setRequestCallBack(RequestCallBack requestCallBack) {
        ZangiWrapper.requestCallBack = requestCallBack;
    }

    /**
     * Returns 0 on success, as AppWrapper.start reads it; the three trailing flags are 0 or 1.
     */
    public native static int start(String host, int port, String num, String password, String varifiHost,
                                   String proxyServer, String stunServer,
                                   String versionString, String modelString, String terminalString, String appNameString,
                                   int minPort, int maxPort, final AudioProcessSettings audioProcessSettings, final int useTls, final int bkMode, final int isBackround);

    public native static int isConnected();

    public native static int stop();

    /**
     * AppWrapper treats a positive result as success.
     */
    public native static int reconnect(int reconnectReason);

    public native static int unRegister(boolean isIncome);

    public native static int holdCall(String callId, boolean hold);

    /**
     * Both private dial methods are reached only through callVoip_ and call_, which post the
     * outgoing-call event first.
     */
    private native static int callVoip(String remoteId, String mediaType, String extra, int isVideo, String callId, String extra2, int audioTerm);

    private native static int call(String remoteId, String mediaType, String aeskey, String callerNumber, int isVideo, String callId, String extra, int audioTerm);

    public native static int trying(String external, String sipUser, String sip, String callId, int requestId);

    public native static int prepareCall(String callId);

    public native static int setAppState(boolean state);

    public static native int acceptCall(String callId, String numberTo, String displayName, String sipDomain, int isVideo);

    public native static int closeCall(String callId);

    public native static int hangupCall(String callId);

    //<=====================================Send_HTTP_REQUESTS=========================================>
    public native static int httpRequest(String url, String method, String data);

    public native static int requestUserStatus(String buddyNumber);

    public native static int requestUsersStatus(String buddyNumber);

    public native static int sendUserStatus(String buddyNumber);

    //<=====================================Send_MSG_REQUESTS=========================================>
    public native static int sendMessage(byte[] msg);

    public native static int sendDeliveryMessage(String msgID);

    public native static int sendMessageSeen(String msgID);

    public native static int sendPing();

    public static boolean isPingSent() {
        // A positive native result counts as sent.
        return sendPing() > 0;
    }

    public native static int sendTyping(String buddyNumber, boolean is_typing);

    public native static int messageProcessEnd(String msgID);

    public native static int checkMessageStatus(String msgID);

    public native static int destroyAudioProcess();

    public native static int startVideo();

    public native static void initVideoSession(final int size, final int fps);

    public native static int videoOn(boolean isVideoOn);

    public native static int stopVideo();

    public native static int sendVideo(byte[] img, int l, int width, int height, int degrees);

    public native static int getVideoBitrate();

    public native static int getVideoResoultion();

    public native static int convertForMediaConverter(ByteBuffer yBuffer, ByteBuffer uBuffer, int width, int height, int coded_width, int coded_height, int degrees);

    public native static long getEncriptionKey(boolean isIncoming);

    public native static long getLastCallTrafficBytes();

    public native static long getLastPacketTime();

    public native static int canChangeResolution();

    public native static int changeVideoResolution(int w, int h);

    public static int failCall(AbstractCall.CallState prevstate, boolean isRemote, String callId) {
        // The FAILED event is posted on the caller's thread before any native step.
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, RtmpEventType.RTMP_CALL_EVENT_TYPE_FAILED);
        eventHandler(event);
        // A locally failed incoming call is declined on a background thread. Every other case
        // hangs up natively unless prevstate is NONE. For example, INCOMING with isRemote true
        // goes to hangupCall, and NONE triggers nothing native.
        if (CallState.INCOMING.equals(prevstate) && !isRemote) {
            declineCallAsync(callId);
        } else if (!CallState.NONE.equals(prevstate)) {
            hangupCall(callId);
        }
        return 1;
    }

    public static int callFake(final String remoteId, String mediaType, String aeskey, int isVideo, final String callId, int iterVideo, int isBgm) {
        // Only callId is used, to build the event; no native call is made and 1 is returned.
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, RtmpEventType.RTMP_CALL_EVENT_TYPE_OUTGOINGCALL);
        eventHandler(event);
        return 1;
    }

    public static int callVoip_(final String remoteId, final String mediaType, String aeskey, final int isVideo, final String callId,
                                final String extra, final int audioTerm) {
        // The event is posted before the native call, so listeners see the outgoing call even if
        // dialing then fails; the native status is returned unchanged.
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, RtmpEventType.RTMP_CALL_EVENT_TYPE_OUTGOINGCALL);
        eventHandler(event);
        return ZangiWrapper.callVoip(remoteId, mediaType, aeskey, isVideo, callId, extra, audioTerm);
    }

    public static int call_(String remoteId, String mediaType, String aeskey, String callerNumber, int isVideo, String callId,
                            String extra, int audioTerm) {
        // Same order as callVoip_, with the caller number and the aeskey slot passed through as
        // well.
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, RtmpEventType.RTMP_CALL_EVENT_TYPE_OUTGOINGCALL);
        eventHandler(event);
        return call(remoteId, mediaType, aeskey, callerNumber, isVideo, callId, extra, audioTerm);
    }

    public native static int fileTransferSendFile(final String recipient, final String externalFile, final String description, final int chatType);

    public native static int fileTransferCancel(final String recipient, final String externalFile);

    public native static int fileTransferAccept(final String recipient, final String externalFile, final String filePath);

    public native static int fileTransferReject(final String recipient, final String externalFile);

    public static int hangupAnsweringCall(String callId, AbstractCall.CallState prevstate) {
        // Here the native hangup runs before the CLOSE_ANSWERING event, the reverse of
        // hangupCall_.
        if (!CallState.NONE.equals(prevstate)) {
            hangupCall(callId);
        }
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, RtmpEventType.RTMP_STATUS_CLOSE_ANSWERING);
        eventHandler(event);
        return 1;
    }

    public static int hangupCallResult(String callId, AbstractCall.CallState prevstate) {
        // Same order as hangupAnsweringCall, ending with CLOSE_CALL_RESULT.
        if (!CallState.NONE.equals(prevstate)) {
            hangupCall(callId);
        }
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, RtmpEventType.RTMP_STATUS_CLOSE_CALL_RESULT);
        eventHandler(event);
        return 1;
    }

    public static int hangupFakeCall(String callId, AbstractCall.CallState prevstate) {
        // Only the CLOSED event is posted; prevstate is not consulted.
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, RtmpEventType.RTMP_CALL_EVENT_TYPE_CLOSED);
        eventHandler(event);
        return 1;
    }

    private static void declineCallAsync(final String callId) {
        // Fire-and-forget: the native decline's result is discarded and the caller does not wait
        // for it.
        new Thread("DeclineThread") {
            @Override
            public void run() {
                ZangiWrapper.declineCall(callId);
            }
        }.start();
    }

    public static int declineCall_(String callId, boolean isFake) {
        // The CANCELED event is posted synchronously and 1 is returned, possibly before the
        // background decline finishes; isFake true skips the decline entirely.
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, RtmpEventType.RTMP_CALL_EVENT_TYPE_CANCELED);
        eventHandler(event);
        if (!isFake) {
            declineCallAsync(callId);
        }
        return 1;
    }

    public native static int setSpeakerphoneOn(boolean isSpeaker);

    public native static int sendDtmf(String callId, String dtmfText);

    public native static int declineCall(String callId);

    public static int prepareCall_(String callId) {
        // Passes straight through and returns the native status unchanged.
        return prepareCall(callId);
    }

    public static int trying_(String external, String sipUserNa, String sip, String callId) {
        // Always passes the same request id to the native trying.
        return trying(external, sipUserNa, sip, callId, 2);
    }

    public static int holdCall_(String callId, boolean hold) {
        return holdCall(callId, hold);
    }

    public static int hangupCall_(String callId, AbstractCall.CallState prevstate) {
        // The CLOSED event is posted first, then the native hangup runs unless prevstate is NONE;
        // 0 is returned either way.
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, RtmpEventType.RTMP_CALL_EVENT_TYPE_CLOSED);
        eventHandler(event);
        if (!CallState.NONE.equals(prevstate)) {

            hangupCall(callId);
        }
        return 0;
    }

    public static int acceptCall_(String numberTo, String displayName, String callId, String sipDomain, boolean isRevoked) {
        int res = 0;
        // With isRevoked true, the native accept is skipped and 0 is returned. The ACCEPTED event
        // is posted in both cases, after any native accept returns.
        if (!isRevoked) res = acceptCall(callId, numberTo, displayName, sipDomain, 2);
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, RtmpEventType.RTMP_CALL_EVENT_TYPE_ACCEPTED);
        eventHandler(event);
        return res;
    }

    public native static void init(final String packageName);

    /////////////////////////////////////////////AudioProcessing///////////////////////////////////////////////

    public native static int initAudioProcess(int packetTime, int jitterbufferTerm);

    public native static void updateAudioSettings(final AudioProcessSettings audioProcessSettings);

    public native static void sendAudio(byte[] audioBytes, int len);

    public native static int getAudio(byte[] audioBytes, int len);

    public native static int setVideoHandler(ProxyVideoConsumerCallback callback);

    public native static void setAudioBlockCountry(int country);

    public native static int getAudioBlockCountry();

    public native static int getAudioRate();

    public native static void onNetChange(int toNetwork);
}
