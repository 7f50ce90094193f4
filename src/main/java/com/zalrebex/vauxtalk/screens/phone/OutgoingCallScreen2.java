/*
 * Drives the outgoing-call screen. Call UI events arrive through handleUiEvent, which keeps the
 * latest session and turns each event type into status text and control enable states, while
 * onResume calls refreshCallStatus to bind the peer contact and show calling or ringing text.
 * Audio route callbacks are registered with the route manager in onAttach and removed in onDetach.
 * They update the shared flags bluetoothActive and headsetConnected and the speakerButton icon.
 * Tapping the route button either toggles the speaker or opens the speakerLayout chooser, which a
 * NamedTimer hides after five seconds, and each chooser button routes audio and cancels that
 * timer.
 */
package com.zalrebex.vauxtalk.screens.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.BaseCallScreen;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.phone.callback.UiEventListener;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.audio.AudioEventListener;
import com.zalrebex.zangi.core.media.routing.AudioRouteListener;
import com.zalrebex.zangi.core.media.routing.AudioRouteSwitcher;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.util.FeatureConfig;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.c.a.v;
import com.c.a.x;

import java.util.TimerTask;

/**
 * Fragment shown while an outgoing call is being placed, and for its busy or failed end. It shows
 * the call status text from call UI events and keeps the route button in sync with the audio
 * route callbacks of the call audio manager.
 */
public class OutgoingCallScreen2 extends BaseCallScreen implements UiEventListener,
        AudioEventListener, AudioRouteSwitcher, AudioRouteListener {

    /**
     * Holds the last dialog built by showCallDialog or showInviteDialog. Button handlers cancel it
     * through this field, and onDestroy dismisses it when it is non-null.
     */
    AlertDialog dialog;
    protected static final String TAG = OutgoingCallScreen2.class.getCanonicalName();

    private RelativeLayout optionsLayout;
    private ImageView hangUpButton;
    private TextView displayNameView;
    private ImageView speakerButton;
    private ImageView avatarView;
    private Drawable defaultAvatar;
    private TextView infoText;
    private ZangiAVSessionUI callSession;
    private String peerNumber;
    private boolean avatarLoaded;
    private ZangiContact contact;
    /**
     * Null means no auto-hide is pending. The route button schedules a hide only while this is
     * null, and each path that hides the chooser cancels the timer and clears the field.
     */
    private NamedTimer hideTimer = null;
    Intent proximityIntent;
    private boolean videoEnabled;
    private ImageView headsetButton;
    private ImageView bluetoothButton;
    private ImageView speakerImage;
    private LinearLayout speakerLayout;
    private RelativeLayout videoSpeakerLayout;
    private ImageView backgroundView;
    private View bgLayerView;
    /**
     * Drawable alpha runs from 0 to 255, so 75 dims the option buttons; the bluetooth branch of
     * the route button raises the bluetooth button to 250 instead.
     */
    private int buttonAlpha = 75;
    /**
     * Seeded in onAttach from the route manager and kept current by the sco and headset callbacks;
     * together with headsetConnected it decides what a tap on the route button does and which
     * icons are shown.
     */
    private boolean bluetoothActive;
    private boolean headsetConnected;
    /**
     * Set true by the RINGING event and never cleared here; refreshCallStatus reads it to choose
     * ringing text over calling text when the screen resumes.
     */
    private boolean ringing = false;

    public OutgoingCallScreen2() {
        setJid(TAG);
        setCurrentScreen(ZangiBaseFragment.ScreenType.OUTGOING_CALL);
        // Read once at construction; onCreateView uses it to choose which layout to inflate.
        videoEnabled = FeatureConfig.videoEnabled;
    }

    // Hides the audio route chooser on the UI thread once the timer fires
    private TimerTask hideLayoutTask() {
        // The timer runs the task on its own thread, so views are touched only through
        // runOnUiThread, and the task does nothing once the fragment has no activity.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            speakerLayout.setVisibility(View.GONE);
                            // Clearing the field here lets the next tap on videoSpeakerLayout
                            // schedule a new auto-hide, because scheduling only happens while
                            // hideTimer is null. The timer is cancelled first so its thread ends.
                            if (hideTimer != null) {
                                hideTimer.cancel();
                            }
                            hideTimer = null;
                        }
                    });
                }
            }
        };
        return task;
    }

    /**
     * Reads the real speaker state from the system audio manager rather than from the flags, so it
     * flips whatever is in effect. Speaker on leads to the speaker icon, session speaker off and a
     * route to the phone; speaker off leads to the reverse. With no session yet, only the route
     * manager and the icon change.
     */
    private void toggleSpeaker() {
        AvSession session = getCurrentSession();
        if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
            speakerButton.setBackgroundResource(R.drawable.speaker);
            if (session != null) {
                session.setSpeakerOn(false);
            }
            getVauxApp().getAudioRouteManager().routeToPhone();
        } else {
            if (session != null) {
                session.setSpeakerOn(true);
            }
            getVauxApp().getAudioRouteManager().routeToSpeaker();
            speakerButton.setBackgroundResource(R.drawable.speaker_select);
        }
    }

    /**
     * With a session, a contact for which isZangi is true gets a credit dialog. When
     * CALL_OUT_ACTION is true it is reset to false before the call-out dialog is shown, so that
     * dialog appears once and later events show the balance dialog. Any other contact, null
     * included, gets the invite dialog. With no session the balance dialog is shown. HomeActivity
     * is non-null, so Cancel in these dialogs also closes the calling activity.
     */
    private void handleNoCredit() {
        setFavoritesOnly(false);
        if (callSession != null) {
            if (contact != null && contact.isZangi()) {
                if (getConfigService().getBoolean("CALL_OUT_ACTION", false)) {
                    getConfigService().putBoolean("CALL_OUT_ACTION", false);
                    showCallDialog(R.string.call_out_text, R.string.call_out_add_credit, HomeActivity.class);
                } else {
                    showCallDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout, HomeActivity.class);
                }
            } else {
                showInviteDialog(R.string.send_invitation);
            }
        } else {
            showCallDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout, HomeActivity.class);
        }
    }

    /**
     * Unlike setBusyState this also disables hang-up; it is used for the ended states TERMINATED,
     * TERMWAIT, UNAVAILABLE, REQUEST_TIME_OUT and CLOSE_CALL_RESULT.
     */
    private void disableControls() {
        hangUpButton.setEnabled(false);
        videoSpeakerLayout.setEnabled(false);
        headsetButton.setEnabled(false);
        bluetoothButton.setEnabled(false);
        speakerImage.setEnabled(false);
    }

    /**
     * Busy: the call is over, so the route controls stop while hang-up stays to close the screen.
     */
    private void setBusyState(boolean busy) {
        videoSpeakerLayout.setEnabled(!busy);
        headsetButton.setEnabled(!busy);
        bluetoothButton.setEnabled(!busy);
        speakerImage.setEnabled(!busy);
    }

    /**
     * The dialog is not cancelable, so the user must press one of its three buttons, and each of
     * them closes the calling activity.
     */
    private void showInviteDialog(final int id) {
        dialog = DialogUtils.createAlertDialogBuilder(getActivity()).create();
        dialog.setTitle(R.string.call_out_add_credit);
        dialog.setMessage(getString(id));
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.invite_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getCurrentSession();
                // handleNoCredit calls this only when callSession is non-null, so the callee can
                // be read here.
                sendInviteSms(callSession.getCallee());
                closeCallingActivity2();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.learn_how), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeCallingActivity2();
                openBuyCredit();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OutgoingCallScreen2.this.dialog.cancel();
                closeCallingActivity2();
            }
        });
        dialog.show();
    }

    /**
     * Empty; headset icon changes are made in onHeadsetConnected2 and onHeadsetDisconnected2.
     */
    @Override
    public void onHeadsetConnected() {

    }

    @Override
    public void onHeadsetDisconnected() {

    }

    /**
     * The bluetooth flag is cleared here and set again only by onScoAudioConnected. The headset
     * flag is read again from the headset route switcher.
     */
    @Override
    public void onScoAudioDisconnected() {
        // The icon then follows a priority: speaker route first, then a wired headset, then the
        // plain speaker icon.
        bluetoothActive = false;
        headsetConnected = getVauxApp().getAudioRouteManager().getHeadsetRouteSwitcher().isHeadsetConnected();
        if (getVauxApp().getAudioRouteManager().isSpeakerRoute()) {
            speakerButton.setBackgroundResource(R.drawable.speaker_select);
        } else if (headsetConnected) {
            speakerButton.setBackgroundResource(R.drawable.headset_select);
        } else {
            speakerButton.setBackgroundResource(R.drawable.speaker);
        }
        // The bluetooth option is dimmed only while the chooser is visible; the route button click
        // sets its alpha again each time the chooser opens.
        if (speakerLayout.isShown()) bluetoothButton.getBackground().setAlpha(buttonAlpha);
    }

    @Override
    public void onScoAudioConnected() {
        // Only the flag changes here; the route button icon changes when audioRoutedToBluetooth2
        // arrives.
        bluetoothActive = true;
    }

    @Override
    public void onHeadsetDisconnected2() {
        headsetConnected = false;
        // On the speaker route the button keeps its speaker icon; otherwise it falls back to the
        // earpiece icon.
        if (!getVauxApp().getAudioRouteManager().isSpeakerRoute()) {
            speakerButton.setBackgroundResource(R.drawable.phone_select);
        }
        // The chooser icon is swapped only while the chooser is visible, because opening the
        // chooser sets the headset option icon from headsetConnected anyway.
        if (speakerLayout.isShown()) {
            headsetButton.setBackgroundResource(R.drawable.phone);
        }
    }

    @Override
    public void onHeadsetConnected2() {
        headsetConnected = true;
        // Same pattern as onHeadsetDisconnected2, with the headset icons.
        if (!getVauxApp().getAudioRouteManager().isSpeakerRoute()) {
            speakerButton.setBackgroundResource(R.drawable.headset_select);
        }
        if (speakerLayout.isShown()) {
            headsetButton.setBackgroundResource(R.drawable.headset);
        }
    }

    @Override
    public void audioRoutedToBluetooth2() {
        speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
        // Without a wired headset the headset option in the chooser stands for the earpiece, so it
        // shows the phone icon.
        if (!headsetConnected) {
            headsetButton.setBackgroundResource(R.drawable.phone);
        }
    }

    @Override
    public void audioRoutedToHeadset2() {
        // Every branch resets the route button background layout. Only with bluetooth active does
        // the icon change, to headset or earpiece according to headsetConnected; without bluetooth
        // the icon is left as it is.
        if (bluetoothActive && headsetConnected) {
            speakerButton.setBackgroundResource(R.drawable.headset_select);
            videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
        } else if (bluetoothActive && !headsetConnected) {
            speakerButton.setBackgroundResource(R.drawable.phone_select);
            videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
        } else {
            videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
        }

    }

    @Override
    public void audioRoutedToSpeakerPhone2() {
        speakerButton.setBackgroundResource(R.drawable.speaker_select);
    }

    /**
     * Rebuilds the status line from the current session. Without a session the screen shows busy
     * and stops the route controls. Otherwise it binds the contact by the remote id, and
     * bindContactView returns whether the contact view was loaded. When that is false the
     * formatted number is appended; for example, not ringing and not loaded gives the calling
     * text, a space, then the formatted peer number.
     */
    public void refreshCallStatus() {
        AvSession session = getCurrentSession();
        if (session == null) {
            Logger.d(TAG, "AVSESSION NULL!!!!!");
            // This uses getActivity, which is non-null when the method runs from onResume.
            infoText.setText(getActivity().getText(R.string.user_busy));
            setBusyState(true);
        } else {
            peerNumber = session.getRemoteId();
            // The value returned by loadFavoriteContacts is passed as the format when the digits
            // of the peer number are extracted for display.
            String formatNumber = loadFavoriteContacts();
            contact = getContactService().getContactByNumber(peerNumber);
            avatarLoaded = bindContactView(contact, avatarView, backgroundView, bgLayerView, displayNameView, PhoneNumberUtils.getNumberDigits(peerNumber, formatNumber), R.drawable.default_contact_avatar);
            // The ringing flag survives a pause, so a resumed screen keeps showing ringing rather
            // than calling.
            if (!ringing) {
                if (!avatarLoaded) {
                    infoText.setText(getText(R.string.calling) + " " + AppUtils.formatPhoneNumber(peerNumber));
                } else {
                    infoText.setText(getText(R.string.calling));
                }
            } else {
                if (!avatarLoaded) {
                    infoText.setText(getText(R.string.ringing_txt) + " " + AppUtils.formatPhoneNumber(peerNumber));
                } else {
                    infoText.setText(getText(R.string.ringing_txt));
                }
            }
        }
    }

    /**
     * Nothing is shown while the fragment is detached. targetClass only decides whether Cancel
     * also closes the calling activity, and Learn how always closes it and opens the buy credit
     * screen.
     */
    protected void showCallDialog( int messageId, int titleId, final Class<?> targetClass) {
        if (getActivity() != null) {
            dialog = DialogUtils.createAlertDialogBuilder(getActivity()).create();
            dialog.setTitle(titleId);
            dialog.setCancelable(false);
            dialog.setMessage(getString(messageId));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OutgoingCallScreen2.this.dialog.cancel();
                    if (targetClass != null) {
                        closeCallingActivity2();
                    }
                }
            });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.learn_how), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeCallingActivity2();
                    openBuyCredit();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void handleUiEvent(ZangiUIEventArgs args) {
        // The session is replaced only when the event carries one, so events without a session
        // keep the earlier one, which the invite dialog later reads.
        ZangiAVSessionUI session = args.getSession();
        if (session != null) {
            callSession = session;
        }
        switch (args.getType()) {
            // Both end states disable every control, hang-up included, since nothing is left to do
            // on this screen.
            case TERMWAIT:
            case TERMINATED:
                Logger.d(TAG, "!!!!!TERMINATED");
                Logger.d(TAG, "PING-PONG " + "processUIEvent" + " " + "TERMINATED");
                disableControls();
                infoText.setText(R.string.call_end);
                break;
            case NOCREDIT:
                // With the feature flag off the screen closes at once without any dialog, after
                // leaving favorites-only mode.
                if (FeatureConfig.noCreditDialogEnabled) {
                    handleNoCredit();
                } else {
                    setFavoritesOnly(false);
                    closeCallingActivity2();
                }
                break;
            // A timeout is shown as an ended call, the same as an unavailable peer.
            case REQUEST_TIME_OUT:
            case UNAVAILABLE:
                Logger.d(TAG, "UNAVAILABLE");
                infoText.setText(R.string.call_end);
                disableControls();
                break;
            case INFO:
                Logger.d(TAG, "INFO");
                break;
            // The call is over; hang-up stays to close the screen.
            case BUSY:
                infoText.setText(R.string.user_busy);
                setBusyState(true);
                break;
            // Failure and an invalid number are handled like BUSY, with only the status text
            // differing.
            case FAILED:
                infoText.setText(R.string.call_failed);
                setBusyState(true);
                break;
            case INCOMPLETEADDRESS:
                infoText.setText(R.string.invalid_number);
                setBusyState(true);
                break;
            // Only favorites-only mode is cleared; the status text is left as it is.
            case INCOMING:
                setFavoritesOnly(false);
                break;
            case RINGING:
                // This relies on avatarLoaded and peerNumber as set by the last refreshCallStatus.
                if (!avatarLoaded) {
                    infoText.setText(getText(R.string.ringing_txt) + " " + AppUtils.formatPhoneNumber(peerNumber));
                } else {
                    infoText.setText(getText(R.string.ringing_txt));
                }
                // Set after the text so that later refreshes keep the ringing wording.
                ringing = true;
                break;
            // Handled like TERMINATED but reports a failed call instead of an ended one.
            case CLOSE_CALL_RESULT:
                Logger.d(TAG, "!!!!!TERMINATED");
                Logger.d(TAG, "PING-PONG " + "processUIEvent" + " " + "TERMINATED");
                infoText.setText(R.string.call_failed);
                disableControls();
                break;
            default:
                break;
        }
    }

    /**
     * Lets the caller supply the session before any UI event arrives; handleUiEvent later replaces
     * it with the session of each event that carries one.
     */
    public void setSession(ZangiAVSessionUI session) {
        callSession = session;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration here is mirrored by removal in onDetach, so the callbacks reach this
        // fragment only while it is attached.
        getVauxApp().getAudioRouteManager().getRingtoneControl().addListener(this);
        getVauxApp().getAudioRouteManager().getHeadsetRouteSwitcher().addListener((AudioRouteListener) this);
        getVauxApp().getAudioRouteManager().getAudioRouteSwitcher().addListener(this);
        // The flags are seeded before onCreateView, which reads them to pick the initial route
        // icon.
        bluetoothActive = getVauxApp().getAudioRouteManager().isBluetoothRoute();
        headsetConnected = getVauxApp().getAudioRouteManager().getHeadsetRouteSwitcher().isHeadsetConnected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        proximityIntent = new Intent("com.zalrebex.vauxtalk.PROXIMITY_SENSOR_UNREGISTER");
        final AvSession session = getCurrentSession();
        Logger.d(TAG, "OnCreate session=!!!!!"+session);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The video layout also has a camera button, which is dimmed like the other option
        // buttons.
        if (videoEnabled) {
            view = inflater.inflate(R.layout.screen_outgoing_call, container, false);
            ImageView videoPhoneCamera = (ImageView) view.findViewById(R.id.video_phone_camera);
            videoPhoneCamera.getBackground().setAlpha(buttonAlpha);
        } else {
            view = inflater.inflate(R.layout.screen_outgoing_call_when_video_disabled, container, false);
        }
        optionsLayout = (RelativeLayout) view.findViewById(R.id.layout_options);
        hangUpButton = (ImageView) view.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        displayNameView = (TextView) view.findViewById(R.id.dial_display_name);
        speakerButton = (ImageView) view.findViewById(R.id.video_phone_speaker);
        avatarView = (ImageView) view.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
        infoText = (TextView) view.findViewById(R.id.view_call_trying_textView_info);
        headsetButton = (ImageView) view.findViewById(R.id.headset_image);
        backgroundView = (ImageView) view.findViewById(R.id.calling_screen_bg);
        bgLayerView = view.findViewById(R.id.bg_layer_view);
        bluetoothButton = (ImageView) view.findViewById(R.id.bluetooth_image);
        speakerImage = (ImageView) view.findViewById(R.id.speaker_image);
        speakerLayout = (LinearLayout) view.findViewById(R.id.speaker_layout);
        videoSpeakerLayout = (RelativeLayout) view.findViewById(R.id.video_speaker_layout_id);
        ImageView videoPhoneMessage = (ImageView) view.findViewById(R.id.video_phone_call_message);
        videoPhoneMessage.getBackground().setAlpha(buttonAlpha);
        ImageView videoPhoneMute = (ImageView) view.findViewById(R.id.video_phone_mute);
        videoPhoneMute.getBackground().setAlpha(buttonAlpha);
        ImageView videoPhoneKeypad = (ImageView) view.findViewById(R.id.video_phone_keypad);
        videoPhoneKeypad.getBackground().setAlpha(buttonAlpha);
        ImageView videoPhoneHold = (ImageView) view.findViewById(R.id.video_phone_hold);
        videoPhoneHold.getBackground().setAlpha(buttonAlpha);
        // Headset is checked after bluetooth, so when both flags are true the headset icon wins.
        if (bluetoothActive) {
            speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
        }
        if (headsetConnected) {
            speakerButton.setBackgroundResource(R.drawable.headset_select);
        }
        hangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hang-up is disabled before hangUpCall so repeated taps cannot hang up twice. It
                // is enabled again only if hangUpCall returns false, so the user can retry.
                hangUpButton.setEnabled(false);
                infoText.setText(R.string.call_end);

                if (!hangUpCall()) {
                    hangUpButton.setEnabled(true);
                }
            }
        });
        headsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The headset option routes to the phone path and turns the session speaker off;
                // its icon shows headset or earpiece according to headsetConnected.
                if (headsetConnected) {
                    speakerButton.setBackgroundResource(R.drawable.headset_select);
                } else {
                    speakerButton.setBackgroundResource(R.drawable.phone_select);
                }
                if (hideTimer != null) {
                    hideTimer.cancel();
                    hideTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);
                AvSession session = getCurrentSession();
                if (session != null) {
                    session.setSpeakerOn(false);
                }
                getVauxApp().getAudioRouteManager().routeToPhone();

            }
        });
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bluetooth is chosen directly, with the session speaker turned off first, and the
                // chooser is closed without waiting for the timer.
                AvSession session = getCurrentSession();
                if (session != null) {
                    session.setSpeakerOn(false);
                }
                speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
                getVauxApp().getAudioRouteManager().routeToBluetooth();
                if (hideTimer != null) {
                    hideTimer.cancel();
                    hideTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);
            }
        });
        speakerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The speaker option sets the icon at once instead of waiting for
                // audioRoutedToSpeakerPhone2, then turns the session speaker on and routes the
                // audio.
                speakerButton.setBackgroundResource(R.drawable.speaker_select);
                AvSession session = getCurrentSession();
                if (session != null) {
                    session.setSpeakerOn(true);
                }
                getVauxApp().getAudioRouteManager().routeToSpeaker();
                if (hideTimer != null) {
                    hideTimer.cancel();
                    hideTimer = null;
                }
                speakerLayout.setVisibility(View.GONE);
            }
        });

        // With bluetooth or a headset present, show the route chooser; otherwise just toggle the speaker
        videoSpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bluetoothActive) {
                    if (speakerLayout.isShown()) {
                        if (hideTimer != null) {
                            hideTimer.cancel();
                            hideTimer = null;
                        }
                        speakerLayout.setVisibility(View.GONE);
                    } else {
                        // A second open does not start another timer while one is pending; the
                        // timer hides the chooser after 5000 ms.
                        if (hideTimer == null) {
                            hideTimer = new NamedTimer("speaker layout hide");
                            hideTimer.schedule(hideLayoutTask(), 5000);
                        }
                        // In the bluetooth branch the bluetooth option is shown at near full
                        // opacity (250), whereas the headset-only branch below keeps it dimmed at
                        // buttonAlpha.
                        bluetoothButton.getBackground().setAlpha(250);
                        if (headsetConnected) {
                            headsetButton.setBackgroundResource(R.drawable.headset);
                        } else {
                            headsetButton.setBackgroundResource(R.drawable.phone);
                        }
                        speakerLayout.setVisibility(View.VISIBLE);
                    }
                } else if (headsetConnected && !bluetoothActive) {
                    if (speakerLayout.isShown()) {
                        if (hideTimer != null) {
                            hideTimer.cancel();
                            hideTimer = null;
                        }
                        speakerLayout.setVisibility(View.GONE);
                    } else {
                        if (hideTimer == null) {
                            hideTimer = new NamedTimer("speaker layout hide");
                            hideTimer.schedule(hideLayoutTask(), 5000);
                        }
                        bluetoothButton.getBackground().setAlpha(buttonAlpha);
                        if (headsetConnected) {
                            headsetButton.setBackgroundResource(R.drawable.headset);
                        } else {
                            headsetButton.setBackgroundResource(R.drawable.phone);
                        }
                        speakerLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With neither bluetooth nor a headset there is no chooser to show, so a tap
                    // flips between the speaker and the earpiece.
                    toggleSpeaker();
                }

            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a no-credit dialog from staying on screen after the fragment is
        // destroyed.
        if (dialog != null) {
            dialog.dismiss();
        }
        // Cancelling stops a pending hide task from posting work to views that no longer exist.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the same three listeners that onAttach added.
        getVauxApp().getAudioRouteManager().getRingtoneControl().removeListener(this);
        getVauxApp().getAudioRouteManager().getHeadsetRouteSwitcher().removeListener((AudioRouteListener) this);
        getVauxApp().getAudioRouteManager().getAudioRouteSwitcher().removeListener(this);
        Logger.info(TAG, "!!!!!onDetach!!!");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The status line is rebuilt each time the screen returns to the foreground, using the
        // ringing flag and the current session.
        refreshCallStatus();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        v.a("Start outgoing call", x.Info);
    }
}
