package com.zalrebex.vauxtalk.screens.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.BaseCallScreen;
import com.zalrebex.vauxtalk.screens.phone.callback.UiEventListener;
import com.zalrebex.vauxtalk.screens.phone.callback.VideoCallListener;
import com.zalrebex.vauxtalk.screens.sms.ConversationFragment;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

/**
 * The video call screen (the name is historical): the remote video fills the screen, the local
 * camera shows in a corner, with mute, camera, chat and hang-up controls. Its static flags tell the
 * rest of the app about the call screens.
 */
public class PhoneScreenUtils extends BaseCallScreen implements UiEventListener, VideoCallListener {
    private static final String TAG = PhoneScreenUtils.class.getCanonicalName();
    /** The video screen is the current call screen. */
    public static boolean videoCallActive;
    /** A call screen is up; cleared when the call activity closes. */
    public static boolean callScreenActive;
    /** Video runs in the call, so a chat is shown over it rather than in a new screen. */
    public static boolean isVideoActive;
    /** The video screen is in the foreground. */
    public static boolean videoCallVisible;
    /** A call is in progress; the gallery then picks one image only. */
    public static boolean isInCall;
    /** The chat shown from the video call is open. */
    public static boolean conversationVisible;
    public static boolean chatOpenedFromCall;
    public static boolean singleImageMode;
    /** Set when the sticker re-download dialog must not be offered again. */
    public static boolean downloadDialogShown;

    private FrameLayout remoteView;
    private FrameLayout localView;
    private TextView infoText;
    private boolean muted;

    /** Shows (extra "show" true) or leaves the chat with the jid in extra user_jid. */
    private final BroadcastReceiver showChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean show = intent.getBooleanExtra("show", false);
            String jid = intent.getStringExtra("com.zalrebex.vauxtalk.user_jid");
            Logger.d(TAG, "SHOW_CHAT_IN_VIDEO_CALL " + jid + " " + show);
            if (show && jid != null) {
                openChat(jid);
            } else {
                conversationVisible = false;
            }
        }
    };

    public PhoneScreenUtils() {
        setJid(TAG);
        setCurrentScreen(ScreenType.VIDEO_CALL);
    }

    private void openChat(String jid) {
        chatOpenedFromCall = true;
        conversationVisible = true;
        singleImageMode = true;
        Bundle args = new Bundle();
        args.putString("com.zalrebex.vauxtalk.user_jid", jid);
        getFragmentNavigator().showFragment(ConversationFragment.class, args);
    }

    private void startLocalVideo(AvSession session) {
        MyProxyVideoProducerPreview preview = new MyProxyVideoProducerPreview(getActivity());
        localView.removeAllViews();
        localView.addView(preview);
        session.setVideoOn(true);
        session.attachVideoPreview(preview, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_video_call, container, false);
        remoteView = (FrameLayout) view.findViewById(R.id.video_remote_view);
        localView = (FrameLayout) view.findViewById(R.id.video_local_view);
        infoText = (TextView) view.findViewById(R.id.view_call_trying_textView_info);
        videoCallActive = true;
        isVideoActive = true;
        callScreenActive = true;
        isInCall = true;
        final AvSession session = getCurrentSession();
        if (session != null) {
            String name = session.getRemoteName();
            ((TextView) view.findViewById(R.id.dial_display_name)).setText(name != null && name.length() > 0 ? name : session.getRemoteId());
            NativeGL20RendererYUV renderer = new NativeGL20RendererYUV(getActivity());
            remoteView.addView(renderer);
            session.attachVideoRenderer(getActivity(), renderer);
            if (getActivityArgs2().getBoolean(AppConstants.turnOnLocalVideoAction, false)) {
                startLocalVideo(session);
            }
        }
        view.findViewById(R.id.view_call_trying_imageButton_hang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                hangUpCall();
            }
        });
        final ImageView muteButton = (ImageView) view.findViewById(R.id.video_phone_mute);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session != null) {
                    muted = !muted;
                    session.setMicrophoneMuted(muted);
                    muteButton.setImageResource(muted ? R.drawable.mic_select : R.drawable.mic);
                }
            }
        });
        // With the camera on, a tap turns it off and the activity goes back to the audio screen.
        view.findViewById(R.id.video_phone_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session == null) {
                    return;
                }
                if (session.isVideoOn()) {
                    session.setVideoOn(false);
                    localView.removeAllViews();
                    ((VideoCallListener) getActivity()).processVideoCall("false");
                } else {
                    startLocalVideo(session);
                }
            }
        });
        view.findViewById(R.id.video_phone_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session != null) {
                    chatOpenedFromCall = true;
                    startConversation(session.getRemoteId(), session.getRemoteName(), null, false);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        videoCallVisible = true;
        getActivity().registerReceiver(showChatReceiver, new IntentFilter(AppConstants.showChatInVideoCallAction));
    }

    @Override
    public void onPause() {
        super.onPause();
        videoCallVisible = false;
        getActivity().unregisterReceiver(showChatReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        videoCallActive = false;
        isVideoActive = false;
        chatOpenedFromCall = false;
        conversationVisible = false;
        singleImageMode = false;
        isInCall = false;
    }

    /**
     * "true": the remote video runs; anything else: it stopped.
     */
    @Override
    public void processVideoCall(String phrase) {
        if (remoteView != null) {
            remoteView.setVisibility("true".equalsIgnoreCase(phrase) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * "true" while the connection is too poor for video.
     */
    @Override
    public void processVideoCallConnection(String phrase) {
        if (infoText != null) {
            infoText.setText("true".equalsIgnoreCase(phrase) ? getString(R.string.poor_connection) : "");
        }
    }

    @Override
    public void handleUiEvent(ZangiUIEventArgs args) {
        switch (args.getType()) {
            case NO_AUDIO:
            case TERMWAIT:
            case TERMINATED:
                isInCall = false;
                if (infoText != null) {
                    infoText.setText(R.string.call_end);
                }
                break;
            default:
                break;
        }
    }
}
