/*
 * Runs the in-call screen of a voice call. It finds the shared static AvSession, shows the remote
 * party, and turns taps into session calls (mute, hold, DTMF, hang-up, video) and audio route
 * changes. initSession runs from onCreateView and again on a CONNECTED event. It either arms a
 * 1500 ms wait for audio or starts the once-a-second status ticker, and the AUDIO event moves it
 * from the first to the second. Route and headset callbacks keep earpieceActive and headsetActive
 * current, and the speaker button reads them to choose between the route chooser and a plain
 * toggle. Views are looked up in onCreateView, so handlers that touch views depend on it having
 * run first.
 */
package com.zalrebex.vauxtalk.screens.phone;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.BaseCallScreen;
import com.zalrebex.vauxtalk.screens.phone.callback.UiEventListener;
import com.zalrebex.vauxtalk.screens.phone.callback.VideoCallListener;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.media.audio.AudioEventListener;
import com.zalrebex.zangi.core.media.routing.AudioRouteListener;
import com.zalrebex.zangi.core.media.routing.AudioRouteSwitcher;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Filter2;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.wrapper.StatisticListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.text.SimpleDateFormat;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * One object acts as UI event handler, audio and route listener, route switcher and statistic
 * sink. onAttach registers it with the ringtone control, the headset route switcher and the audio
 * route switcher. onCreateView sets it as the ZangiWrapper statistic listener.
 */
public class InCallFragment extends BaseCallScreen implements UiEventListener, AudioEventListener, AudioRouteSwitcher, AudioRouteListener, StatisticListener {
    private static final String TAG = InCallFragment.class.getCanonicalName();
    /**
     * Static, so it outlives this fragment and other code can see it. initSession overwrites it
     * with the session it finds, which may be null.
     */
    public static AvSession avSession;
    /**
     * Static flag written by toggleHold and by the LOCAL_RESUME_OK event.
     */
    public static boolean onHold;
    /**
     * Holds the one-shot answering task. It is replaced on each initSession that finds no audio
     * yet.
     */
    private NamedTimer audioWaitTimer;
    /**
     * Created anew by startInCallTimer each time it schedules the ticker. The stop paths cancel
     * and purge it.
     */
    private NamedTimer inCallTimer;
    /**
     * Milliseconds from the session start time to the latest tick, recomputed on each tick while
     * the call is neither held nor video.
     */
    private long callDuration;
    private RelativeLayout optionsLayout;
    private LinearLayout speakerLayout;
    private LinearLayout endCallLayout;
    private ImageView hangupButton;
    private ImageView headsetImage;
    private ImageView bluetoothImage;
    private ImageView speakerImage;
    private LinearLayout dtmfKeypadLayout;
    private LinearLayout openKeypadLayout;
    private TextView displayNameText;
    private TextView infoText;
    private ImageView avatarImage;
    private Drawable defaultAvatar;
    private ImageView cameraButton;
    private ImageView muteButton;
    private RelativeLayout muteLayout;
    private ImageView holdButton;
    private RelativeLayout holdLayout;
    private AudioManager audioManager;
    private RelativeLayout videoSpeakerLayout;
    private ImageView speakerButton;
    private ImageView callingScreenBg;
    View rootView;
    private ImageView messageButton;
    private TextView bcText;
    private RelativeLayout messageLayout;
    private View bgLayerView;
    private RelativeLayout cameraLayout;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    /**
     * Starts from isBluetoothRoute() in onAttach and then follows the SCO callbacks. When true,
     * the speaker button opens the chooser with its Bluetooth option at full opacity.
     */
    private boolean earpieceActive;
    /**
     * Starts from isHeadsetConnected() in onAttach and then follows onHeadsetConnected2 and
     * onHeadsetDisconnected2. It decides between the headset and phone icons.
     */
    private boolean headsetActive;
    /**
     * Set by disableControls and cleared by enableControls. The ticker checks it so each of those
     * runs only when the state changes, not on every second.
     */
    private boolean holdUiActive = false;
    private boolean speakerEnabled;
    /**
     * Read once from AppConstants in the constructor. It picks the layout, and it guards every
     * camera view access, because cameraLayout and cameraButton are looked up only in the video
     * layout.
     */
    private boolean videoEnabled;
    /**
     * Drawable alpha runs from 0 to 255. Dimmed controls get 75, and active ones are set back to
     * 250.
     */
    private int dimAlpha = 75;
    /**
     * Non-null while the ticker is scheduled. startInCallTimer uses it to avoid scheduling a
     * second ticker, and each stop path cancels it and sets it back to null.
     */
    private TimerTask callTimerTask = null;
    /**
     * Non-null while an auto-hide of the route chooser is pending. The open paths schedule a new
     * hide only when this is null.
     */
    private NamedTimer speakerHideTimer = null;

    public InCallFragment() {
        super();
        setJid(TAG);
        setCurrentScreen(ScreenType.IN_CALL);
        // Copied once, so later changes to AppConstants.videoCallEnabled do not affect an existing
        // instance.
        videoEnabled = AppConstants.videoCallEnabled;
        // The final field must be assigned here. Nothing is scheduled on it in this class;
        // onDestroy cancels it through cancelBlankTimer.
        blankTimer = new NamedTimer("Timer Blank Packet");
    }

    /**
     * Both plain headset callbacks do nothing. Headset state is tracked through the variants
     * ending in 2.
     */
    @Override
    public void onHeadsetConnected() {
    }

    @Override
    public void onHeadsetDisconnected() {
    }

    /**
     * earpieceActive (the Bluetooth audio link) is cleared, so the route chooser is not offered
     * again until the link comes back.
     */
    @Override
    public void onScoAudioDisconnected() {
        earpieceActive = false;
        // The speaker button falls back to the speaker or plain icon, whichever route the manager
        // now reports, since the Bluetooth icon no longer applies.
        if (getVauxApp().getAudioRouteManager().isSpeakerRoute()) {
            speakerButton.setBackgroundResource(R.drawable.speaker_select);
            videoSpeakerLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
        } else {
            speakerButton.setBackgroundResource(R.drawable.speaker);
            videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
        }
        // An open chooser keeps its Bluetooth option but dims it to alpha 75.
        if (speakerLayout.isShown()) {
            bluetoothImage.getBackground().setAlpha(dimAlpha);
        }
    }

    @Override
    public void onScoAudioConnected() {
        // Only the flag changes. Chooser icons pick it up the next time the chooser opens.
        earpieceActive = true;
    }

    @Override
    public void onHeadsetDisconnected2() {
        headsetActive = false;
        // While the manager still reports the headset path, the button switches from the headset
        // icon to the phone icon.
        if (getVauxApp().getAudioRouteManager().isAudioGoesByHeadset()) {
            speakerButton.setBackgroundResource(R.drawable.phone_select);
        }
        // If the chooser is open, its first option changes to the phone icon at once.
        if (speakerLayout.isShown()) {
            headsetImage.setBackgroundResource(R.drawable.phone);
        }
    }

    @Override
    public void onHeadsetConnected2() {
        headsetActive = true;
        // A route already on the headset path shows the headset icon as soon as the headset
        // appears.
        if (getVauxApp().getAudioRouteManager().isAudioGoesByHeadset()) {
            speakerButton.setBackgroundResource(R.drawable.headset_select);
        }
        if (speakerLayout.isShown()) {
            headsetImage.setBackgroundResource(R.drawable.headset);
        }
    }

    @Override
    public void audioRoutedToBluetooth2() {
        // Only the icon changes here. The other two route callbacks leave the UI untouched.
        speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
    }

    @Override
    public void audioRoutedToHeadset2() {
    }

    @Override
    public void audioRoutedToSpeakerPhone2() {
    }

    /**
     * The decision comes from AudioManager.isSpeakerphoneOn(). The setSpeakerOn pairing matches
     * the chooser handlers: false for phone, true for speaker.
     */
    private void toggleSpeaker() {
        if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
            getVauxApp().getAudioRouteManager().routeToPhone();
            avSession.setSpeakerOn(false);
            // Both the icon and its surrounding layout background are swapped, so the unselected
            // state shows in either layout.
            speakerButton.setBackgroundResource(R.drawable.speaker);
            videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);

        } else {
            // When turning the speaker on, the session is told before the route manager switches,
            // the reverse of the order in the branch above.
            avSession.setSpeakerOn(true);
            getVauxApp().getAudioRouteManager().routeToSpeaker();
            speakerButton.setBackgroundResource(R.drawable.speaker_select);
            videoSpeakerLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
        }
    }

    // Refreshes the status line every second with the hold state or the elapsed call time.
    private void startInCallTimer() {
        // A second call while the ticker is running only sets "connecting". The running ticker
        // replaces that text within a second.
        if (callTimerTask == null) {
            // With no connection yet, nothing is scheduled and nothing here retries. The ticker
            // starts only on a later call from initSession or the AUDIO event.
            if (!avSession.isConnected()) {
                infoText.setText(R.string.connecting);
                return;
            }
            // A new timer is made for each start, because the stop paths cancel the previous
            // inCallTimer.
            inCallTimer = new NamedTimer("Timer In Call");
            callTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // After detach getActivity() is null, so a tick does nothing, but the task
                    // keeps firing until it is cancelled.
                    Activity activity = getActivity();
                    if (activity != null) {
                        // The static session can be cleared elsewhere, so each tick checks it
                        // before use.
                        if (avSession == null) {
                            return;
                        }
                        // When isLocallyHeld() is true the status line shows a hold message, and
                        // getVideoEnabled() picks which of the two hold strings is used.
                        boolean is = avSession.isLocallyHeld();
                        String info = "";
                        if (is) {
                            info = avSession.getVideoEnabled() ? getString(R.string.is_on_anoter_call_hold) : getString(R.string.call_on_hold);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // During a cellular call the controls are dimmed once.
                                    // Otherwise they are restored, while the camera stays disabled
                                    // as long as the call is held.
                                    if (getVauxApp().getAudioRouteManager().isInGsmCall()) {
                                        if (!holdUiActive) {
                                            disableControls();
                                        }
                                    } else {
                                        if (holdUiActive) {
                                            enableControls();
                                        }
                                        if (videoEnabled) {
                                            cameraLayout.setEnabled(false);
                                            cameraButton.getBackground().setAlpha(dimAlpha);
                                        }
                                    }
                                }

                            });
                        } else {
                            // A call that is not held but has video enabled shows the same text as
                            // a held video call, and the camera control is disabled.
                            if (avSession.getVideoEnabled()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (videoEnabled) {
                                            cameraLayout.setEnabled(false);
                                            cameraButton.getBackground().setAlpha(dimAlpha);
                                        }
                                    }
                                });
                                info = getString(R.string.is_on_anoter_call_hold);
                            } else {
                                // The duration is worked out only when the status view exists.
                                // Otherwise info stays the empty string.
                                if (infoText != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (videoEnabled) {
                                                cameraLayout.setEnabled(true);
                                                cameraButton.getBackground().setAlpha(250);
                                            }
                                            if (holdUiActive) {
                                                enableControls();
                                            }
                                        }
                                    });
                                    // elapsedRealtime counts from boot, including sleep. For
                                    // example, 3,725,000 ms gives 1 hour, 62 − 60 = 2 minutes and
                                    // 3725 − 3720 = 5 seconds, which formats as "01:02:05".
                                    long currentTime = SystemClock.elapsedRealtime();
                                    callDuration = currentTime - avSession.getStartTime();
                                    info = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(callDuration),
                                            TimeUnit.MILLISECONDS.toMinutes(callDuration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(callDuration)),
                                            TimeUnit.MILLISECONDS.toSeconds(callDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(callDuration)));
                                }
                            }
                        }
                        // A final copy lets the UI-thread runnable capture the text picked on this
                        // tick.
                        final String text = info;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                infoText.setText(text);
                            }
                        });
                    }
                }
            };
            // Delay 0 and period 1000 ms, so the first update shows at once and then once a
            // second.
            inCallTimer.schedule(callTimerTask, 0, 1000);
        } else {
            infoText.setText(R.string.connecting);
        }
    }

    /**
     * Builds the chooser's auto-hide task. On the UI thread it hides speakerLayout, then cancels
     * speakerHideTimer and sets it to null, so the next opening of the chooser can schedule a
     * fresh hide.
     */
    private TimerTask createSpeakerHideTask() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            speakerLayout.setVisibility(View.GONE);
                            if (speakerHideTimer != null) {
                                speakerHideTimer.cancel();
                            }
                            speakerHideTimer = null;
                        }
                    });
                }
            }
        };
        return task;
    }

    /**
     * Dims and disables the speaker, mute and hold controls, plus the camera when video is on, and
     * records the state in holdUiActive. The ticker calls it during a cellular call.
     */
    private void disableControls() {
        if (videoEnabled) {
            cameraLayout.setEnabled(false);
            cameraButton.getBackground().setAlpha(dimAlpha);
        }
        speakerLayout.setEnabled(false);
        muteLayout.setEnabled(false);
        holdLayout.setEnabled(false);
        speakerButton.getBackground().setAlpha(dimAlpha);
        muteButton.getBackground().setAlpha(dimAlpha);
        holdButton.getBackground().setAlpha(dimAlpha);
        holdUiActive = true;

    }

    /**
     * Mirrors disableControls with alpha 250 and clears holdUiActive. The ticker calls it once the
     * cellular call is over, or when the call is no longer held.
     */
    private void enableControls() {
        if (videoEnabled) {
            cameraLayout.setEnabled(true);
            cameraButton.getBackground().setAlpha(250);
        }
        speakerLayout.setEnabled(true);
        muteLayout.setEnabled(true);
        holdLayout.setEnabled(true);
        speakerButton.getBackground().setAlpha(250);
        muteButton.getBackground().setAlpha(250);
        holdButton.getBackground().setAlpha(250);
        holdUiActive = false;
    }

    /**
     * Called from onDestroy. It changes only views, not the audio route: it drops the selected
     * speaker icon if the speakerphone is on, and it closes an open DTMF keypad.
     */
    private void resetUi() {
        if (avSession != null) {
            if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
                speakerButton.setBackgroundResource(R.drawable.speaker);
                videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
                speakerEnabled = false;
            }
            if (dtmfKeypadLayout.isShown()) {
                dtmfKeypadLayout.setVisibility(View.GONE);
                openKeypadLayout.setVisibility(View.GONE);
                endCallLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void cancelBlankTimer() {
        blankTimer.cancel();
    }

    /**
     * Assigned in the constructor and cancelled in onDestroy through cancelBlankTimer.
     */
    private final NamedTimer blankTimer;

    /**
     * A locally held call is resumed, any other is held. Mute is disabled while held, and the
     * static onHold is updated before the session call.
     */
    private void toggleHold() {
        // The choice reads the session's own hold state, not the static onHold, so the UI follows
        // the session even if the two disagree.
        if (avSession.isLocallyHeld()) {
            holdButton.setBackgroundResource(R.drawable.hold);
            holdLayout.setBackgroundResource(R.drawable.in_call_button_unselected);
            muteLayout.setEnabled(true);
            onHold = false;
            avSession.resumeCall2();

        } else {
            holdButton.setBackgroundResource(R.drawable.hold_select);
            holdLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
            muteLayout.setEnabled(false);
            onHold = true;
            avSession.holdCall2();
        }
    }

    /**
     * After the delay it shows "answering" only if no audio has arrived yet and the fragment is
     * attached. The AUDIO event cancels it.
     */
    private TimerTask createAnsweringTask() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Checked when the delay ends. If audio arrived in the meantime, or the fragment
                // was detached, the status text is left alone.
                if (!avSession.isAudioReceived() && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            infoText.setText(R.string.answering);
                        }
                    });
                }
            }
        };
        return task;
    }

    /**
     * Non-null means the 1500 ms wait is still pending. The AUDIO event uses that as its signal to
     * start the ticker, so an AUDIO event with no pending wait changes nothing.
     */
    private TimerTask audioWaitTask = null;

    /**
     * onCreateView reads the same isMicMuted() flag for the initial icon.
     */
    private void toggleMute(ImageView btn) {
        // The current state comes from the session, not from the button image, so repeated taps
        // stay in step with the session.
        if (avSession.isMicMuted()) {
            avSession.setMicMuted(false);
            btn.setBackgroundResource(R.drawable.mic);
            muteLayout.setBackgroundResource(R.drawable.in_call_button_unselected);
        } else {
            avSession.setMicMuted(true);
            btn.setBackgroundResource(R.drawable.mic_select);
            muteLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
        }
    }

    /**
     * Both fields are set by initSession from the session's remote id. refreshContact uses locals
     * and leaves them unchanged.
     */
    private String contactId;
    private ZangiContact contact;

    private void initSession(String id, View inflaterView) {
        // Without an id, the first session the filter accepts as non-null and active is used. With
        // an id, that session is looked up directly.
        if (id == null) {
            avSession = AvSession.findSessionBy(new Filter2<AvSession>() {
                @Override
                public boolean matches(AvSession item) {
                    return item != null && item.isActive();
                }
            });
        } else {
            avSession = AvSession.getSessionById(id);
        }
        Logger.d(TAG, "!!!!!handleSipEventInCall avSession =" + avSession);
        String contactNumber = null;

        // The status view is looked up before the null check, so it exists even when no session is
        // found.
        infoText = (TextView) inflaterView.findViewById(R.id.view_call_trying_textView_info);
        if (avSession != null) {
            String userName = avSession.getRemoteId();
            contactId = userName;
            contact = getSignalManager().getContactByNumber(contactId);
            // The string returned by loadFavoriteContacts is passed as the country code used to
            // normalize the remote id.
            String phoneNUmberCountryCode = loadFavoriteContacts();
            contactNumber = com.zalrebex.zangi.core.util.PhoneNumberUtils.normalizeNumber(avSession.getRemoteId(), phoneNUmberCountryCode);
            String displayName;
            // A known contact, or an unknown caller that is not video-capable, is shown by the
            // normalized number. An unknown video-capable caller is shown by its remote name, or
            // by getContactName() when that name is empty.
            if (contact == null) {
                if (!avSession.isVideoCapable()) {
                    displayName = contactNumber;
                } else if (avSession.getRemoteName().length() != 0) {
                    displayName = avSession.getRemoteName();
                } else {
                    displayName = avSession.getContactName();
                }
            } else {
                displayName = contactNumber;
            }
            // contactNumber is reused to carry the chosen display name into bindContactView.
            contactNumber = displayName;
            bgLayerView = inflaterView.findViewById(R.id.bg_layer_view);
            bindContactView(contact, avatarImage, callingScreenBg, bgLayerView, displayNameText, contactNumber, R.drawable.default_contact_avatar);
            // A session with no audio yet first waits 1500 ms before showing "answering", and the
            // AUDIO event then starts the ticker. Once audio has arrived the ticker starts at once.
            if (!avSession.isAudioReceived()) {
                // A repeated CONNECTED event cancels the earlier wait, so at most one answering
                // task stays pending.
                if (audioWaitTimer != null) {
                    audioWaitTimer.cancel();
                }
                audioWaitTimer = new NamedTimer("Audio Waiting Timer");
                audioWaitTask = createAnsweringTask();
                audioWaitTimer.schedule(audioWaitTask, 1500);
            } else {
                startInCallTimer();
            }
        }
    }

    /**
     * Uses the same naming rules as initSession but takes getCurrentSession() and writes only
     * locals. It does not change the static avSession, the contact fields or any timer, and reuses
     * the bgLayerView found by initSession.
     */
    public void refreshContact() {
        AvSession session = getCurrentSession();
        if (session != null) {
            String userName = session.getRemoteId();
            String contactId = userName;
            ZangiContact contact = getSignalManager().getContactByNumber(contactId);
            String contactNumber = null;
            String phoneNUmberCountryCode = loadFavoriteContacts();
            contactNumber = com.zalrebex.zangi.core.util.PhoneNumberUtils.normalizeNumber(session.getRemoteId(), phoneNUmberCountryCode);

            String displayName;
            if (contact == null) {
                if (!session.isVideoCapable()) {
                    displayName = contactNumber;
                } else if (session.getRemoteName().length() != 0) {
                    displayName = session.getRemoteName();
                } else {
                    displayName = session.getContactName();
                }
            } else {
                displayName = contactNumber;
            }
            contactNumber = displayName;

            bindContactView(contact, avatarImage, callingScreenBg, bgLayerView, displayNameText, contactNumber, R.drawable.default_contact_avatar);
        }
    }

    @Override
    public void handleUiEvent(ZangiUIEventArgs e) {
        switch (e.getType()) {
            // Rebinds the static session by the event's id and restarts the wait-or-ticker logic.
            case CONNECTED:
                initSession(e.getEventId(), rootView);
                break;
            case REMOTE_RESUME:
                // Only while the app is in the background does the navigator bring up the default
                // call screen.
                if (ZangiApplication.isAppInBackground()) {
                    getFragmentNavigator().showDefaultCallScreen();
                }
                break;
            case LOCAL_RESUME_OK:
                // Without a session there is nothing to resume, so the calling activity is closed.
                if (avSession == null) {
                    closeCallingActivity2();
                    break;
                }
                // A session still reported as locally held keeps the selected hold icon, while
                // onHold is cleared and the mute and chooser speaker options are re-enabled.
                if (avSession.isLocallyHeld()) {
                    holdButton.setBackgroundResource(R.drawable.hold_select);
                    holdLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
                    onHold = false;
                    muteLayout.setEnabled(true);
                    speakerLayout.setEnabled(true);
                }
                // The host activity must implement VideoCallListener, or the cast throws
                // ClassCastException.
                if (avSession.isVideoConsumerActive()) {
                    if (getActivity() != null) {
                        ((VideoCallListener) getActivity()).processVideoCall("true");
                    }
                }
                break;
            case AUDIO:
                // Stops the answering wait and starts the ticker. If the session is not connected
                // yet, startInCallTimer only shows "connecting" and the ticker is not scheduled.
                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                    startInCallTimer();
                }
                break;
            case CLOSE_ANSWERING_INCOMING:
                Logger.d(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_INCOMING");
                // The timer is cancelled and purged before its task is cancelled, and the field is
                // cleared so a later startInCallTimer can schedule again.
                if (callTimerTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                }
                infoText.setText(R.string.call_failed);
                break;
            case NO_AUDIO:
                Logger.d(TAG, "PING-PONG processUIEvent NO_AUDIO");
                // Runs the same stop sequence as CLOSE_ANSWERING_INCOMING and ends with the same
                // failure text.
                if (callTimerTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                }
                infoText.setText(R.string.call_failed);
                break;
            case TERMWAIT:
            case TERMINATED:
                // Termination only updates the UI: the camera is disabled, both timers stop and
                // the status shows the end-of-call text.
                if (videoEnabled) {
                    cameraLayout.setEnabled(false);
                }
                Logger.d(TAG, "!!!!!ScreenInCall Terminated callid=" + e.getEventId());
                if (callTimerTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                }
                infoText.setText(R.string.call_end);
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each listener added here is removed in onDetach. The flags below are read from the route
        // manager so the chooser logic is correct before any callback arrives.
        getVauxApp().getAudioRouteManager().getRingtoneControl().addListener(this);
        // The explicit cast registers this object under its AudioRouteListener type.
        getVauxApp().getAudioRouteManager().getHeadsetRouteSwitcher().addListener((AudioRouteListener) this);
        getVauxApp().getAudioRouteManager().getAudioRouteSwitcher().addListener(this);
        earpieceActive = getVauxApp().getAudioRouteManager().isBluetoothRoute();
        headsetActive = getVauxApp().getAudioRouteManager().getHeadsetRouteSwitcher().isHeadsetConnected();
    }

    // Sends the DTMF tone of the pressed key; tags 10 and 11 stand for '*' and '#'.
    private View.OnClickListener keypadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (avSession != null) {
                // Tags 0 to 9 are sent as their digits. A tag that StringUtils.toInt cannot parse
                // gives -1, which becomes the tone string "-1".
                int tag = StringUtils.toInt(v.getTag().toString(), -1);
                String tone = "";

                if (tag == 10) {
                    tone = "*";
                } else if (tag == 11) {
                    tone = "#";
                } else {
                    tone = Integer.toString(tag);
                }
                avSession.sendDtmf(tone);
            }
        }
    };

    private View.OnClickListener hangupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button stays disabled until onResume enables it again, which blocks repeated
            // taps during the hang-up.
            hangupButton.setEnabled(false);
            // Both timers are stopped first, so no tick or answering task can overwrite the
            // end-of-call text set next.
            if (callTimerTask != null) {
                inCallTimer.cancel();
                inCallTimer.purge();
                callTimerTask.cancel();
                callTimerTask = null;
            }
            if (audioWaitTask != null) {
                audioWaitTask.cancel();
                audioWaitTask = null;
                audioWaitTimer.cancel();
                audioWaitTimer.purge();
            }
            infoText.setText(R.string.call_end);
            hangUpCall();
        }
    };

    private View.OnClickListener videoCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The two activity arguments are set before the activity is asked to handle the video
            // call, so it can read them there. The activity must implement VideoCallListener.
            getActivityArgs2().putBoolean(AppConstants.turnOnLocalVideoAction, true);
            getActivityArgs2().putInt(AppConstants.callScreenAction, 3);
            Logger.d(TAG, "ScreenInCall videoCall Button clicked");
            ((VideoCallListener) getActivity()).processVideoCall("true");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "!!!!!onCreateView");
        // The camera views exist only in the video layout, so they are looked up and wired only in
        // this branch.
        if (videoEnabled) {
            rootView = inflater.inflate(R.layout.screen_in_call, container, false);
            cameraLayout = (RelativeLayout) rootView.findViewById(R.id.video_camera_layout_id);
            cameraButton = (ImageView) rootView.findViewById(R.id.video_phone_camera);
            cameraLayout.setOnClickListener(videoCallListener);
            cameraButton.getBackground().setAlpha(250);
        } else {
            rootView = inflater.inflate(R.layout.screen_in_call_when_video_disable, container, false);
        }
        Logger.d(TAG, "stopRingBackTone from in call screen");

        optionsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_options);
        callingScreenBg = (ImageView) rootView.findViewById(R.id.calling_screen_bg);
        speakerLayout = (LinearLayout) rootView.findViewById(R.id.speaker_layout);
        // Keeps the screen on while the options layout is shown.
        optionsLayout.setKeepScreenOn(true);
        hangupButton = (ImageView) rootView.findViewById(R.id.view_call_trying_imageButton_hang);
        endCallLayout = (LinearLayout) rootView.findViewById(R.id.end_call_ayout);
        ImageView hangupButtonImage = (ImageView) rootView.findViewById(R.id.call_trying_imageButton_hang_image_view);
        ImageView hideKeypadButtonImage = (ImageView) rootView.findViewById(R.id.hide_keypad_button_image);
        openKeypadLayout = (LinearLayout) rootView.findViewById(R.id.end_call_ayout_oppen_keypad);
        displayNameText = (TextView) rootView.findViewById(R.id.incall_display_name);
        headsetImage = (ImageView) rootView.findViewById(R.id.headset_image);
        bluetoothImage = (ImageView) rootView.findViewById(R.id.bluetooth_image);
        speakerImage = (ImageView) rootView.findViewById(R.id.speaker_image);
        messageButton = (ImageView) rootView.findViewById(R.id.video_phone_message);
        bcText = (TextView) rootView.findViewById(R.id.in_call_screen_bc);
        videoSpeakerLayout = (RelativeLayout) rootView.findViewById(R.id.video_speaker_layout_id);
        // The headset-or-phone option picks its icon from headsetActive, cancels any pending
        // auto-hide, hides the chooser, turns the session speaker off and routes audio to the
        // phone path.
        headsetImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (headsetActive) {
                    speakerButton.setBackgroundResource(R.drawable.headset_select);
                } else {
                    speakerButton.setBackgroundResource(R.drawable.phone_select);
                }
                if (speakerHideTimer != null) {
                    speakerHideTimer.cancel();
                    speakerHideTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);
                avSession.setSpeakerOn(false);
                getVauxApp().getAudioRouteManager().routeToPhone();
            }
        });
        // The Bluetooth option turns the session speaker off before routing to Bluetooth, then
        // cancels the auto-hide and closes the chooser.
        bluetoothImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                avSession.setSpeakerOn(false);
                speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
                getVauxApp().getAudioRouteManager().routeToBluetooth();
                if (speakerHideTimer != null) {
                    speakerHideTimer.cancel();
                    speakerHideTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);
            }
        });
        // The chooser layout itself acts as the speaker option. Tapping it selects speaker output
        // and closes the chooser.
        speakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakerButton.setBackgroundResource(R.drawable.speaker_select);
                avSession.setSpeakerOn(true);
                getVauxApp().getAudioRouteManager().routeToSpeaker();
                if (speakerHideTimer != null) {
                    speakerHideTimer.cancel();
                    speakerHideTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);
            }
        });
        avatarImage = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
        ImageView keypadButton = (ImageView) rootView.findViewById(R.id.video_phone_keypad);
        RelativeLayout keypadLayout = (RelativeLayout) rootView.findViewById(R.id.video_keypad_layout_id);
        messageLayout = (RelativeLayout) rootView.findViewById(R.id.video_call_message_layout_id);
        muteButton = (ImageView) rootView.findViewById(R.id.video_phone_mute);
        holdButton = (ImageView) rootView.findViewById(R.id.video_phone_hold);
        speakerButton = (ImageView) rootView.findViewById(R.id.video_phone_speaker);
        muteLayout = (RelativeLayout) rootView.findViewById(R.id.video_mute_layout_id);
        holdLayout = (RelativeLayout) rootView.findViewById(R.id.video_hold_layout_id);
        keypadButton.getBackground().setAlpha(250);
        holdButton.getBackground().setAlpha(250);
        speakerButton.getBackground().setAlpha(250);
        muteButton.getBackground().setAlpha(250);
        messageButton.getBackground().setAlpha(250);
        // The mute and hold icons start from the session's state, so a recreated view matches a
        // call that is already in progress.
        if (avSession != null && avSession.isMicMuted()) {
            avSession.setMicrophoneMuted(true);
            muteButton.setBackgroundResource(R.drawable.mic_select);
            muteLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
        }
        if (avSession != null && avSession.isLocallyHeld()) {
            holdButton.setBackgroundResource(R.drawable.hold_select);
            holdLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
        }
        // These checks run in order and later matches overwrite earlier ones. For example, with a
        // headset plugged in and the speaker route active, the speaker check sets speaker_select
        // and the selected background, then the headsetActive check switches the icon to
        // headset_select while the background stays selected.
        if (getVauxApp().getAudioRouteManager().isBluetoothRoute()) {
            speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
        }
        if (getVauxApp().getAudioRouteManager().isAudioGoesByHeadset()) {
            if (headsetActive) {
                speakerButton.setBackgroundResource(R.drawable.headset_select);
                videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
            } else if (earpieceActive) {
                speakerButton.setBackgroundResource(R.drawable.phone_select);
                videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
            } else {
                speakerButton.setBackgroundResource(R.drawable.speaker);
                videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
            }
        }
        if (getVauxApp().getAudioRouteManager().isSpeakerRoute()) {
            speakerButton.setBackgroundResource(R.drawable.speaker_select);
            videoSpeakerLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
        }
        if (headsetActive) {
            headsetImage.setBackgroundResource(R.drawable.phone);
            speakerButton.setBackgroundResource(R.drawable.headset_select);
        }
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        dtmfKeypadLayout = (LinearLayout) rootView.findViewById(R.id.view_incall_layout_dtmf_keypad);
        // The plain hang-up button goes through hangupListener with its timer cleanup. The hang-up
        // image below calls hangUpCall directly.
        hangupButton.setOnClickListener(hangupListener);
        hangupButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUpCall();
            }
        });
        keypadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The bottom sheet gets the same hangupListener, so hanging up from it disables
                // the button and stops both timers too.
                KeypadBottomSheet bottomSheetDialogFragment = new KeypadBottomSheet();
                bottomSheetDialogFragment.setHangUpListener(hangupListener);
                bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), " Keypad BottomSheet ");

            }
        });
        // Restores the end-call row in place of the inline DTMF keypad.
        hideKeypadButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dtmfKeypadLayout.setVisibility(View.GONE);
                openKeypadLayout.setVisibility(View.GONE);
                endCallLayout.setVisibility(View.VISIBLE);
            }
        });

        muteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute(muteButton);
            }
        });
        holdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHold();
            }
        });
        // Shows the audio route chooser when another route is available, otherwise toggles the speaker.
        videoSpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the Bluetooth link active, a tap opens the chooser with its Bluetooth
                // option at full opacity, or closes it when it is already open.
                if (earpieceActive) {
                    if (speakerLayout.isShown()) {
                        if (speakerHideTimer != null) {
                            speakerHideTimer.cancel();
                            speakerHideTimer = null;
                        }
                        speakerLayout.setVisibility(View.GONE);
                    } else {
                        // The auto-hide is scheduled only when none is pending, and it closes the
                        // chooser 5000 ms after it opens.
                        if (speakerHideTimer == null) {
                            speakerHideTimer = new NamedTimer("speaker layout hide");
                            TimerTask speakerHideTask = createSpeakerHideTask();
                            speakerHideTimer.schedule(
                                    speakerHideTask,
                                    5000
                            );
                        }
                        bluetoothImage.getBackground().setAlpha(250);
                        if (headsetActive) {
                            headsetImage.setBackgroundResource(R.drawable.headset);
                        } else {
                            headsetImage.setBackgroundResource(R.drawable.phone);
                        }
                        speakerLayout.setVisibility(View.VISIBLE);
                    }
                } else if (headsetActive && !earpieceActive) {
                    if (speakerLayout.isShown()) {
                        if (speakerHideTimer != null) {
                            speakerHideTimer.cancel();
                            speakerHideTimer = null;
                        }
                        speakerLayout.setVisibility(View.GONE);
                    } else {
                        if (speakerHideTimer == null) {
                            speakerHideTimer = new NamedTimer("speaker layout hide");
                            TimerTask speakerHideTask = createSpeakerHideTask();
                            speakerHideTimer.schedule(
                                    speakerHideTask,
                                    5000
                            );
                        }
                        bluetoothImage.getBackground().setAlpha(dimAlpha);
                        if (headsetActive) {
                            headsetImage.setBackgroundResource(R.drawable.headset);
                        } else {
                            headsetImage.setBackgroundResource(R.drawable.phone);
                        }
                        speakerLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With neither Bluetooth nor a headset, the tap just flips between speaker and
                    // phone.
                    toggleSpeaker();
                }
            }
        });
        messageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a conversation with the remote id and name of the current session.
                startConversation(avSession.getRemoteId(), avSession.getRemoteName(), null, false);
            }
        });
        ZangiWrapper.setStatisticListener(this);
        // A null id makes initSession pick the first active session.
        initSession(null, rootView);
        // The label starts from the value that updateBCStatistic last stored under BC_COUNT, or 6
        // when none is stored.
        bcText.setText(String.format("bc: %d", getAccountManager().getInt("BC_COUNT", 6)));
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "ScreenInCall onDestroy()");
        super.onDestroy();
        // resetUi runs before the timers are cancelled. The cancels stop the ticker, the answering
        // wait and any pending auto-hide of the chooser.
        resetUi();
        if (inCallTimer != null) {
            inCallTimer.cancel();
            Logger.d(TAG, "ScreenInCall mTimerInCall.cancel()");
        }
        if (audioWaitTimer != null) {
            audioWaitTimer.cancel();
        }
        if (speakerHideTimer != null) {
            speakerHideTimer.cancel();
            speakerHideTimer = null;
        }
        cancelBlankTimer();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the three listeners that onAttach added.
        getVauxApp().getAudioRouteManager().getRingtoneControl().removeListener(this);
        getVauxApp().getAudioRouteManager().getHeadsetRouteSwitcher().removeListener((AudioRouteListener) this);
        getVauxApp().getAudioRouteManager().getAudioRouteSwitcher().removeListener(this);
        Logger.d(TAG, "!!!!!Detach");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "!!!!!onResume" + avSession);
        // A call that is no longer locally held gets the unselected hold icon back.
        if (avSession != null && !avSession.isLocallyHeld()) {
            holdButton.setBackgroundResource(R.drawable.hold);
            holdLayout.setBackgroundResource(R.drawable.in_call_button_unselected);
        }
        // Volume keys adjust the voice-call stream while this screen is shown.
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Re-enables the hang-up button that hangupListener disabled.
        hangupButton.setEnabled(true);
    }

    @Override
    public void updateStatistic(int currentSend, int currentReceived, double currentReceiveLost, double currentSendLost, double currentRRT, int screenWidth, int screenHeight) {

    }

    /**
     * The label update is posted to the UI thread only while the fragment is attached. The value
     * is stored under BC_COUNT on every callback, so onCreateView can show it later.
     */
    @Override
    public void updateBCStatistic(int bytesReceived, int bytesReceivedPerLastSec, int bytesReceivedPerNextSec) {
        Logger.d("statisticsBCHandler", "ScreenInCall");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bcText.setText(String.format("bc: %d", bytesReceived));
                }
            });

        }
        getAccountManager().putInt("BC_COUNT", bytesReceived);
    }
}
