/*
 * Shows incoming chat messages from one sender in a small dialog that can wake the screen and
 * appear over the lock screen. The user can page through that sender's messages, reply with text,
 * smileys or a recorded voice clip, call back, or open the full chat. onCreateView loads the
 * sender's messages and binds the newest one. A close timer finishes the activity after 10 seconds
 * without interaction. Any interaction cancels that timer, and from then on bindMessage ignores
 * messages from other senders. Broadcast receivers are registered in onResume and unregistered in
 * onPause, and they rebind the shown message when downloads or playback state change.
 */
package com.zalrebex.vauxtalk.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.vauxtalk.NavigationManagerActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.adapter.QuickChatSmileAdapter;
import com.zalrebex.vauxtalk.extended.DrawableImageSpan;
import com.zalrebex.vauxtalk.extended.ProgressRecorder;
import com.zalrebex.vauxtalk.model.HtmlImageGetter;
import com.zalrebex.vauxtalk.model.IndexedLabel;
import com.zalrebex.vauxtalk.screens.CallingFragmentActivity;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.image.AssetStickerLoader;
import com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.vauxtalk.screens.image.RemoteStickerLoader;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.DateTimeUtils;
import com.zalrebex.vauxtalk.util.ShortSmileyList;
import com.zalrebex.vauxtalk.util.SmileyParser;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.vauxtalk.voice.impl.VoiceMessageManagerImpl;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.audio.ProfileManager;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.zalrebex.zangi.core.util.StringUtils;
import com.c.a.v;
import com.c.a.x;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

/**
 * Fragment behind the quick chat dialog. Its host activity must be a QuickChatActivity, because
 * the call button casts getActivity() to that type.
 */
public class QuickChatFragment extends ZangiBaseFragment {

    /**
     * Inflated dialog layout. bindMessage invalidates it after each rebind.
     */
    private View rootView;
    private ImageView prevButton;
    private ImageView nextButton;
    private EditText messageInput;
    private ImageView sendButton;
    /**
     * Adapter for the smiley grid. The item click handler reads IndexedLabel items from it to
     * build image spans.
     */
    private QuickChatSmileAdapter smileAdapter;
    private SeekBar playerSeekBar;
    private LinearLayout voiceRecordingLayout;
    /**
     * Hold-to-record button. recordTouchListener drives recording through it, and it draws
     * progress from the recorder handed to it.
     */
    private ProgressRecorder recordButton;
    /**
     * Toggles between the voice-recording panel and the keyboard. It is hidden while the input
     * holds text, with sendButton shown in its place.
     */
    private ImageView sendVoiceButton;

    /**
     * Loads stickers from bundled assets. It also supplies the map from smiley codes to asset
     * names that sticker binding uses.
     */
    private AssetStickerLoader stickerCache;
    private ImageLoader imageLoader;
    /**
     * Loads stickers by message for the remote sticker case, which is chosen when the parsed
     * sticker number is 2000 or more.
     */
    private RemoteStickerLoader stickerLoader;
    private ContactAvatarLoader avatarLoader;

    private TextView textMessage;
    private ImageView messageMapImage;

    private RelativeLayout fileMessageLayout;
    private ImageView fileMessageImage;
    private LinearLayout incomingMessageLayout;
    private ImageView voicePlayButton;
    private TextView incomingVoiceDuration;
    private TextView messageIncomingDate;
    private ImageView playButtonQuickMessage;

    private ImageView fileMessageSticker;

    /**
     * Receiver for download-complete broadcasts. It is created anew in each registerReceivers call
     * and unregistered in onPause.
     */
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver voiceReceiver;
    private BroadcastReceiver mediaReceiver;
    /**
     * Auto-close timer. When it is non-null, no interaction has happened yet, and bindMessage then
     * accepts messages from any sender and restarts the 10 second countdown. cancelCloseTimer sets
     * it to null.
     */
    private NamedTimer closeTimer;
    /**
     * Created on the first text change while typing indicators are enabled. It is kept until
     * onDetach and polls every 5 seconds to end the typing state.
     */
    private NamedTimer typingTimer;
    /**
     * Message shown now. Reply, call, seen-marking and sticker logic all take the sender from it,
     * so it must be set before any listener runs.
     */
    private ZangiMessage currentMessage;
    /**
     * Position of the shown message in messages. It is set to the last index on load and moved by
     * the prev and next buttons.
     */
    private int currentIndex;
    private static final String TAG = QuickChatFragment.class.getCanonicalName();

    private TextView contactNameText;
    private ImageView contactAvatar;

    /**
     * Gives the fragment its identifier and screen type. It also creates the message list so the
     * list is never null before onCreateView replaces it.
     */
    public QuickChatFragment() {
        this.avatarLoader = null;
        this.setJid(TAG);
        this.setCurrentScreen(ZangiBaseFragment.ScreenType.ZNAGI_MESSAGE_DIALOG);
        messages = new ArrayList<ZangiMessage>();
    }

    /**
     * Messages of the current sender, in the order the storage query or showMessage built them.
     * currentIndex points into this list.
     */
    private List<ZangiMessage> messages ;
    /**
     * Ids of every message loaded or shown in this dialog. As a set it drops duplicates when
     * showMessage receives the same message twice.
     */
    Set<String> messageIds = new HashSet<String>();
    /**
     * Closing counts as reading: the sender's messages are marked seen before the activity
     * finishes.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            markMessageSeen();
            getActivity().finish();
        }
    };

    /**
     * Opens the full chat screen for the shown sender through a MsgNotification. The chat field
     * keeps the raw sender id, while the display name falls back to the number when no contact is
     * stored.
     */
    private View.OnClickListener contactClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            markMessageSeen();
            // The system sender vauxtalk is kept as it is. Any other sender gets a plus prefix so
            // the contact lookup matches stored numbers.
            String from = currentMessage.getFrom().equalsIgnoreCase("vauxtalk") ? currentMessage.getFrom() :
                    PhoneNumberUtils.addPlusPrefix(currentMessage.getFrom());
            ZangiContact contact = getStorageService().getContactByNumber(from);
            MsgNotification msgNotification = new MsgNotification();
            msgNotification.setChat(currentMessage.getFrom());
            if (contact != null) {
                msgNotification.setDisplayName(contact.getName());
                msgNotification.setNumber(from);
            } else {
                msgNotification.setDisplayName(from);
                msgNotification.setNumber(from);
            }
            openNotification(msgNotification);
        }
    };

    /**
     * Only DOWNLOADED is handled. Every message with a matching id is marked server-delivered, and
     * the last match is rebound so its view reflects the finished download. bindMessage may still
     * skip it if the close timer is gone and the sender differs.
     */
    private void onMediaFileStateChanged(MessagingService.MediaFileState mediaFileState, String msgId) {
        switch (mediaFileState) {
            case DOWNLOADED:
                ZangiMessage m = null;
                for (int i =0; i< messages.size(); i++) {
                    if (messages.get(i).getMsgId().equals(msgId)) {
                        m = messages.get(i);
                        m.setStatus(ZangiMessage.STATUS_SERVER_DELIVERED);
                    }
                }
                if (m != null) {
                    bindMessage(m);
                }
                break;
        }
    }

    /**
     * The intent is started from the application context rather than an activity. Android requires
     * FLAG_ACTIVITY_NEW_TASK in that case, so the flag cannot be dropped.
     */
    private void openNotification(MsgNotification m) {
        markMessageSeen();
        Intent intent = new Intent(ZangiMainApplication.getContext(), NavigationManagerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppConstants.NAVIGATION_SCREEN_KEY, NavigationManagerActivity.ACTION_SHOW_SMS);
        intent.putExtra(AppConstants.MSG_NOTIFICATION_KEY, m);
        ZangiMainApplication.getContext().startActivity(intent);
    }

    /**
     * Sends the trimmed input as a text reply to the sender and closes the dialog. Input that is
     * empty or only whitespace does nothing, and the dialog stays open.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageInput.getText().toString().trim().length() > 0) {
                currentMessage.setUnread(false);
                getSmsService().sendTextMessage(currentMessage.getFrom(), messageInput.getText().toString().trim(), false);
                markMessageSeen();
                getActivity().finish();
            }
        }
    };

    /**
     * Switches between voice recording and typing. The icon always shows the mode a tap will
     * switch to: the keyboard icon while recording is open, the mic icon otherwise.
     */
    private View.OnClickListener voiceToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelCloseTimer();
            if (voiceRecordingLayout.getVisibility() == View.GONE) {
                hideKeyboard(messageInput);
                voiceRecordingLayout.setVisibility(View.VISIBLE);
                sendVoiceButton.setImageResource(R.drawable.chat_keyboard);
            } else {
                voiceRecordingLayout.setVisibility(View.GONE);
                showKeyboard(messageInput);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }
        }
    };

    /**
     * Plays the voice file stored as FILES_DIR plus message id plus ".m4a", with progress shown on
     * playerSeekBar. A failed start is only logged.
     */
    private View.OnClickListener playVoiceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentMessage.setUnread(false);
            cancelCloseTimer();
            markMessageSeen();
            File file = new File(StorageManager.FILES_DIR + currentMessage.getMsgId() + ".m4a");
            try {
                getVoiceMessageManager().startPlayback(file.getAbsolutePath(), currentMessage.getMsgId(), playerSeekBar);
            } catch (IOException e1) {
                Logger.error(TAG, e1.getMessage());
            }
        }
    };

    /**
     * Steps back one message. This runs only while the button is visible, and bindMessage shows it
     * only when currentIndex is above zero, so the index never goes below zero through this path.
     */
    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getVoiceMessageManager().stopPlayback();
            cancelCloseTimer();
            markMessageSeen();
            currentIndex--;
            // bindMessage can skip a message from another sender once the close timer is gone. In
            // that case currentIndex moves but the shown message stays the same.
            bindMessage(messages.get(currentIndex));
        }
    };

    /**
     * Steps forward one message. bindMessage shows this button only when currentIndex is below the
     * last index of messages.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getVoiceMessageManager().stopPlayback();
            cancelCloseTimer();
            markMessageSeen();
            currentIndex++;
            bindMessage(messages.get(currentIndex));
        }
    };

    /**
     * A long press on the input counts as interaction and closes the voice panel. Returning false
     * lets the EditText run its own long-press handling, such as text selection.
     */
    private View.OnLongClickListener messageLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            cancelCloseTimer();
            markMessageSeen();
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }
            return false;
        }
    };

    /**
     * A tap on the input stops auto-close and swaps the voice panel back for the keyboard,
     * restoring the mic icon.
     */
    private View.OnClickListener messageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelCloseTimer();
            markMessageSeen();
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }
        }
    };

    /**
     * Calls the sender back as a plus-prefixed number. The existing prefix is stripped first, so
     * the result carries exactly one plus. The dialog closes after handing the call to the host
     * activity.
     */
    private View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            markMessageSeen();
            ((QuickChatActivity) getActivity()).makeCall("+" + PhoneNumberUtils.getNumberWithoutPrefix(currentMessage.getFrom()));
            getActivity().finish();
        }
    };

    /**
     * Appends the chosen smiley to the input as an image span over its text label. The text still
     * holds the label code while the image is displayed.
     */
    private AdapterView.OnItemClickListener smileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            cancelCloseTimer();
            markMessageSeen();
            IndexedLabel indexedLabel = (IndexedLabel) smileAdapter.getItem(pos);
            SpannableString spannable = new SpannableString(indexedLabel.getLabel());
            Drawable drawable = getResources().getDrawable(indexedLabel.getIndex());
            // Shrinks the icon to two thirds using integer math. For example, a 64 px icon gives
            // 64 / 3 = 21, then 21 * 2 = 42 px.
            drawable.setBounds(0, 0, (drawable.getIntrinsicWidth() / 3) * 2, (drawable.getIntrinsicHeight() / 3) * 2);
            spannable.setSpan(new DrawableImageSpan(drawable, indexedLabel.getLabel()), 0, indexedLabel.getLabel().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            messageInput.append(spannable);
        }
    };

    /**
     * Drives both button swapping and the remote typing indicator. lastTypedTime is -1 while the
     * user is idle and holds the last keystroke time while typing.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        long lastTypedTime = -1;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Any edit closes the voice panel, so recording and typing are never both open.
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }
            if (charSequence.length() > 0) {
                sendButton.setVisibility(View.VISIBLE);
                sendVoiceButton.setVisibility(View.GONE);
            } else {
                // With empty input the mic button comes back only while no call is active.
                if (!AvSession.hasActiveSession()) {
                    sendButton.setVisibility(View.GONE);
                    sendVoiceButton.setVisibility(View.VISIBLE);
                }
            }
            // Typing notices go out only when the SHOW_TYPING setting is on, which is the default.
            if (getStorageService().getBoolean("SHOW_TYPING", true)) {
                if (messageInput.getText().toString().length() > 0) {
                    // A typing-started notice is sent only on the first keystroke after idle, and
                    // only when the sender's normalized number is not blocked. Later keystrokes
                    // just refresh the timestamp.
                    if (lastTypedTime < 0) {
                        getSmsService().prepareChat(currentMessage.getFrom());
                        String number = PhoneNumberUtils.normalizeNumber(
                                PhoneNumberUtils.addPlusPrefix(currentMessage.getFrom()), getCountryCode());
                        if (NotificationController.getInstance2().getBlockService().getBlockedNumber(number) == null) {
                            getSmsService().sendTyping(true);
                        }
                    }
                    lastTypedTime = System.currentTimeMillis();
                }

                // Stops the typing state after 5 seconds without input
                if (typingTimer == null) {
                    typingTimer = new NamedTimer("Typing timer");
                    TimerTask typingTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (lastTypedTime > 0 && System.currentTimeMillis() - lastTypedTime >= 5000) {
                                getSmsService().prepareChat(currentMessage.getFrom());
                                getSmsService().sendTyping(false);
                                lastTypedTime = -1;
                            }
                        }
                    };
                    typingTimer.schedule(typingTask, 5000, 5000);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Each schedule needs a fresh TimerTask, because a task cannot be scheduled again after its
     * timer is cancelled. That is why this builds a new one each time.
     */
    private TimerTask createCloseTask() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                getActivity().finish();
            }
        };
        return task;
    }

    /**
     * Casts currentMessage to ZangiMessageFile, so it must only be called for image and video
     * messages. Returns null when no thumbnail exists.
     */
    private Bitmap loadThumbnail() {
        ZangiMessageFile m = (ZangiMessageFile) currentMessage;
        Bitmap thumbnail = m.getThumbnail(ZangiMainApplication.getContext());
        if (thumbnail == null) {
            return null;
        } else {
            return thumbnail;
        }
    }

    /**
     * Nulling the field matters beyond stopping the countdown. bindMessage treats a null
     * closeTimer as "user has interacted", which restricts it to the current sender and stops it
     * from restarting the countdown.
     */
    private void cancelCloseTimer() {
        if (closeTimer != null) {
            closeTimer.cancel();
            closeTimer = null;
        }
    }

    /**
     * Called from onResume and paired with the unregister calls in onPause. New receiver objects
     * are made on each resume, so onPause always unregisters the instances registered last.
     */
    private void registerReceivers() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The download broadcast carries a completion flag. The current message is rebound
                // only when the flag is true and the message id is non-empty and matches the shown
                // message.
                boolean isAudio = intent.getBooleanExtra("download_complite", false);
                if (isAudio) {
                    String messageId = intent.getStringExtra("msg_id");
                    if (messageId != null && messageId.length() > 0 && currentMessage.getMsgId().equals(messageId)) {
                        bindMessage(currentMessage);
                    }
                }
            }
        };
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.DOWNLOAD_COMPLETE_ACTION));

        voiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info(TAG, "voiceMsgUpdateResiver");
                // A missing play-state extra counts as playing and shows the pause icon. The
                // elapsed time text is refreshed on each update.
                boolean state = intent.getBooleanExtra("com.zalrebex.vauxtalk.VOICE_MSG_PLAY_STATE", true);
                if (state) {
                    voicePlayButton.setImageResource(R.drawable.audio_file_msg_pause);
                } else {
                    voicePlayButton.setImageResource(R.drawable.vois_msg_play);
                }
                incomingVoiceDuration.setText(getVoiceMessageManager().getPlaybackTime());
            }
        };
        getActivity().registerReceiver(voiceReceiver, new IntentFilter("com.zalrebex.vauxtalk.VOICE_MSG_UPDATE"));

        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Forwards the media download state and message id to onMediaFileStateChanged,
                // which acts only on DOWNLOADED.
                MessagingService.MediaFileState state =
                        (MessagingService.MediaFileState) intent.getSerializableExtra("com.zalrebex.vauxtalk.MEDIA_FILE_STATE");
                intent.getIntExtra("com.zalrebex.vauxtalk.MEDIA_FILE_PROGRESS", -1);
                String msgId = intent.getStringExtra("com.zalrebex.vauxtalk.MESSAGE_ID");
                onMediaFileStateChanged(state, msgId);
            }
        };
        getActivity().registerReceiver(mediaReceiver, new IntentFilter("com.zalrebex.vauxtalk.MEDIA_FILE_DOWNLOAD"));

    }

    /**
     * True only between an ACTION_DOWN that started recording and the matching ACTION_UP. It keeps
     * ACTION_UP from stopping a recording that never began.
     */
    boolean isRecording = false;
    /**
     * Press and hold to record, release to send. Returning true consumes every event so the button
     * keeps receiving MOVE and UP.
     */
    private View.OnTouchListener recordTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (recordButton.isRecord()) {
                        isRecording = true;
                        // Locks the screen to its current orientation while recording, because a
                        // rotation would recreate the activity mid-recording. ACTION_UP unlocks it
                        // again.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                        getVoiceMessageManager().startRecording();
                        recordButton.startRecord();
                        recordButton.setMediaRecorder(getVoiceMessageManager().getRecorder());
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (isRecording) {
                        recordButton.stopRecord();
                        getVoiceMessageManager().stopRecording();
                        isRecording = false;
                        int duration = getVoiceMessageManager().getDuration(getVoiceMessageManager().getRecordingPath());
                        // Too short a press: disable the record button for a second
                        if (duration < 700) {
                            NamedTimer recordTimer = new NamedTimer("record timer");
                            TimerTask recorTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                recordButton.setButtonAlpha(255);
                                                recordButton.setTouchListener(recordTouchListener);
                                            }
                                        });
                                    }
                                }
                            };
                            recordTimer.schedule(recorTask, 1000);
                            recordButton.setButtonAlpha(127);
                            recordButton.setTouchListener(null);
                        } else {
                            // The recording is sent only if the button still reports a record
                            // state, the duration is at least one whole second, and the file
                            // exists. Otherwise the recording file is deleted. Sending closes the
                            // dialog.
                            if (((ProgressRecorder) v).isRecord()) {
                                int secondsDuration = AppUtils.millisToSeconds(duration);
                                if (secondsDuration >= 1 && fileExists(getVoiceMessageManager().getRecordingPath())) {
                                    String msgId = "" + System.currentTimeMillis();
                                    sendFileMessage(getVoiceMessageManager().getRecordingPath(), secondsDuration, msgId);
                                    getActivity().finish();
                                } else {
                                    getVoiceMessageManager().deleteRecording(getVoiceMessageManager().getRecordingPath());
                                }
                            } else {
                                if (getVoiceMessageManager().getRecordingPath() != null) {
                                    getVoiceMessageManager().deleteRecording(getVoiceMessageManager().getRecordingPath());
                                }
                            }
                        }
                        // Releases the orientation lock set on ACTION_DOWN, whichever branch ran.
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    recordButton.moveStateDrawing();
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Enabled views are fully opaque; disabled ones are drawn at half opacity so their state is
     * visible.
     */
    private void setEnabledWithAlpha(View v, boolean value) {
        if (value) {
            v.setAlpha(1);
            v.setEnabled(true);
        } else {
            v.setAlpha(0.5f);
            v.setEnabled(false);
        }
    }

    /**
     * Shows one message. Playback is stopped first, all content views are hidden, and then only
     * the views for the message type are shown. The avatar, name and nav arrows are refreshed
     * afterwards.
     */
    private void bindMessage(ZangiMessage m) {
        if (getVoiceMessageManager().getPlaybackState().equals(VoiceMessageManagerImpl.PlaybackState.IN_PLAY)) {
            getVoiceMessageManager().stopPlayback();
        }
        // A message from another sender is accepted only while the close timer still runs. Once
        // the user has interacted, only the current sender's messages can replace the view.
        if (closeTimer != null || m.getFrom().equals(currentMessage.getFrom())) {
            // An untouched dialog restarts its 10 second countdown for each new message, so a
            // fresh message gets its full display time.
            if (closeTimer != null) {
                cancelCloseTimer();
                closeTimer = new NamedTimer("QUICK CHAT FRAGMENT");
                closeTimer.schedule(createCloseTask(), 10000);
            }
            currentMessage = m;
            textMessage.setVisibility(View.GONE);
            fileMessageLayout.setVisibility(View.GONE);
            playButtonQuickMessage.setVisibility(View.GONE);
            messageMapImage.setVisibility(View.GONE);
            fileMessageSticker.setVisibility(View.GONE);
            incomingMessageLayout.setVisibility(View.GONE);
            filePlaceHolder.setVisibility(View.GONE);
            switch (m.getMsgTypeOrdinal()) {
                case ZangiMessage.MESSAGE_TYPE_TEXT:
                    textMessage.setVisibility(View.VISIBLE);
                    // Smiley codes are turned into HTML image markup and then rendered with the
                    // app's image getter. A null result shows empty text.
                    String html = SmileyParser.replaceSmileys(m.getMsg());
                    textMessage.setText(html == null ?
                            StringUtils.empty() : Html.fromHtml(html,
                            new HtmlImageGetter(ZangiMainApplication.getContext().getResources(), false), null));
                    break;
                case ZangiMessage.MESSAGE_TYPE_IMAGE:
                    fileMessageLayout.setVisibility(View.VISIBLE);
                    Bitmap bm = loadThumbnail();
                    if (bm != null) {
                        // Thumbnails are cropped to a rounded square with radius 15. When there is
                        // no thumbnail, the previous image stays in place.
                        fileMessageImage.setImageBitmap(ImageUtils.cropToRoundedSquare(bm, 15));
                    }
                    break;
                case ZangiMessage.MESSAGE_TYPE_VIDEO:
                    fileMessageLayout.setVisibility(View.VISIBLE);
                    playButtonQuickMessage.setVisibility(View.VISIBLE);
                    Bitmap bitm = loadThumbnail();
                    if (bitm != null) {
                        fileMessageImage.setImageBitmap(ImageUtils.cropToRoundedSquare(bitm, 15));
                    }
                    break;

                case ZangiMessage.MESSAGE_TYPE_LOCATION:
                    messageMapImage.setVisibility(View.VISIBLE);
                    // The map preview is read from TEMP_DIR as the message id plus ".png".
                    // R.drawable.map is passed as the default image.
                    imageLoader.loadImage(StorageManager.TEMP_DIR + m.getMsgId() + ".png", messageMapImage,
                            R.drawable.map);
                    break;

                case ZangiMessage.MESSAGE_TYPE_VOICE:
                    fileMessageLayout.setVisibility(View.GONE);
                    incomingMessageLayout.setVisibility(View.VISIBLE);
                    // The icon mirrors global playback state, which was stopped above. Whether the
                    // button is enabled is decided by the status checks below.
                    if (getVoiceMessageManager().getPlaybackState().equals(VoiceMessageManagerImpl.PlaybackState.IN_PLAY)) {
                        voicePlayButton.setImageResource(R.drawable.audio_file_msg_pause);
                    } else {
                        voicePlayButton.setImageResource(R.drawable.vois_msg_play);
                    }
                    setEnabledWithAlpha(voicePlayButton,
                            getVoiceMessageManager().getRecordState().equals(VoiceMessageManagerImpl.PlaybackState.READY));
                    // Failed or not-uploaded voice messages get an enabled resend icon. Not-sent
                    // ones are disabled. All others are enabled only while the recorder is READY.
                    if (currentMessage.getMsgStatus() == ZangiMessage.STATUS_FAILED ||
                            currentMessage.getMsgStatus() == ZangiMessage.STATUS_NOT_UPLOADED) {
                        setEnabledWithAlpha(voicePlayButton, true);
                        voicePlayButton.setImageResource(R.drawable.vois_msg_resend);
                    } else {
                        if (currentMessage.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
                            setEnabledWithAlpha(voicePlayButton, false);
                        } else {
                            setEnabledWithAlpha(voicePlayButton,
                                    getVoiceMessageManager().getRecordState().equals(VoiceMessageManagerImpl.PlaybackState.READY));
                        }
                    }
                    // The message text holds the duration in seconds. A single digit is padded
                    // directly, for example "7" becomes "0:07". Longer values go through
                    // formatVoiceDuration.
                    if (currentMessage.getMsg() != null && currentMessage.getMsg().length() == 1) {
                        incomingVoiceDuration.setText("0:0" + currentMessage.getMsg());
                    } else {
                        incomingVoiceDuration.setText(DateTimeUtils.formatVoiceDuration(currentMessage.getMsg()));
                    }
                    messageIncomingDate.setText(DateTimeUtils.formatTime(currentMessage.getTime(),
                            getActivity().getApplicationContext()));
                    voicePlayButton.setOnClickListener(playVoiceListener);
                    incomingMessageLayout.setOnClickListener(contactClickListener);
                    break;
                case ZangiMessage.MESSAGE_TYPE_STICKER:
                    fileMessageSticker.setVisibility(View.VISIBLE);
                    // Sticker source is picked from a number parsed from the sticker's name. Any
                    // parse or lookup failure leaves 0. A value of 2000 or more loads remotely,
                    // 1000 to 1999 loads from assets by msgInfo, 0 maps msgInfo through sticker
                    // codes, and 1 to 999 loads nothing.
                    int interpretation = 0;
                    try {
                        interpretation =
                                Integer.valueOf(getStickerService().getStickerCallback(m.getMsgInfo()).getName2());
                    } catch (Exception e) {
                    }
                    if (interpretation >= 2000) {
                        stickerLoader.loadImage(m, fileMessageSticker,
                                R.drawable.sticker_loading);
                    } else if (interpretation >= 1000) {
                        // The view height is set from the asset before loading, so the sticker is
                        // laid out at its own size.
                        fileMessageSticker.getLayoutParams().height =
                                stickerCache.readAssetHeight(m.getMsgInfo());
                        stickerCache.loadImage(m.getMsgInfo(), fileMessageSticker, 0);
                    } else if (interpretation == 0) {
                        String smile = m.getMsgInfo();
                        if (stickerCache.getStickerCodes()
                                .containsKey(smile)) {
                            String mappedName = stickerCache.getStickerCodes()
                                    .get(smile);
                            fileMessageSticker.getLayoutParams().height =
                                    stickerCache.readAssetHeight(mappedName);
                            stickerCache.loadImage(mappedName,
                                    fileMessageSticker, 0);
                        }
                    }
                    break;
                // General files use the placeholder layout from initViews, bound separately by
                // bindFileMessage.
                case ZangiMessage.MESSAGE_TYPE_FILE:
                    fileMessageLayout.setVisibility(View.GONE);
                    incomingMessageLayout.setVisibility(View.GONE);
                    filePlaceHolder.setVisibility(View.VISIBLE);
                    bindFileMessage((ZangiMessageFile) m);
            }
            String number = PhoneNumberUtils.addPlusPrefix(m.getFrom());
            ZangiContact contact = getStorageService().getContactByNumber(number);
            avatarLoader.loadImage(number, contactAvatar, R.drawable.chat_default_avatar);
            // The arrows are hidden with INVISIBLE rather than GONE, so the header layout keeps
            // its spacing at either end of the list.
            if (currentIndex > 0) {
                prevButton.setVisibility(View.VISIBLE);
            } else {
                prevButton.setVisibility(View.INVISIBLE);
            }
            if (currentIndex < messages.size() - 1) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.INVISIBLE);
            }
            // A stored contact name is preferred. Otherwise the name comes from the profile found
            // under the normalized number, falling back to that number.
            String name = contact == null ? ProfileManager.resolveDisplayName(NotificationController.getInstance2().getProfileService().getProfileByNumber(PhoneNumberUtils.normalizeNumber(number, getCountryCode())),
                    PhoneNumberUtils.normalizeNumber(number, getCountryCode())) : contact.getName();
            contactNameText.setText(name);
            rootView.invalidate();
        }
    }

    /**
     * Finds the views of the file placeholder. It must run before the first bindMessage, which
     * hides filePlaceHolder and may bind a file message into these views.
     */
    private void initViews(View view) {
        filePlaceHolder = view.findViewById(R.id.file_place_holder);
        outgoingMessageLayout = (LinearLayout) filePlaceHolder.findViewById(R.id.outgoing_message_layout);
        outgoingFileStatusImage = (ImageView) filePlaceHolder.findViewById(R.id.outgoing_file_status_image);
        playButton = (ImageView) filePlaceHolder.findViewById(R.id.play_button);
        filePlayerSeekBar = (SeekBar) filePlaceHolder.findViewById(R.id.file_player_seek_bar);
        fileProgressBar = (ProgressBar) filePlaceHolder.findViewById(R.id.file_progress_bar);
        fileExtension = (TextView) filePlaceHolder.findViewById(R.id.file_extension);
        docFileName = (TextView) filePlaceHolder.findViewById(R.id.doc_file_name);
        audioFileName = (TextView) filePlaceHolder.findViewById(R.id.audio_file_name);
        ViewUtils.setRtlTextDirection(docFileName);
        ViewUtils.setRtlTextDirection(audioFileName);
        messageOutgoingDate = (TextView) filePlaceHolder.findViewById(R.id.message_outgoing_date);
        reloadButtonIncoming = (ImageView) filePlaceHolder.findViewById(R.id.reload_button_incoming);
    }

    /**
     * Views of the generic file layout, filled by initViews and bound by bindFileMessage.
     */
    public View filePlaceHolder;
    public LinearLayout outgoingMessageLayout;
    public ImageView outgoingFileStatusImage;
    public ImageView playButton;
    public SeekBar filePlayerSeekBar;
    public ProgressBar fileProgressBar;
    public TextView fileExtension;
    public TextView docFileName;
    public TextView audioFileName;
    public TextView messageOutgoingDate;
    public ImageView reloadButtonIncoming;

    private boolean fileExists(String filePayth) {
        File file = new File(filePayth);
        return file.exists();
    }

    /**
     * Fills the placeholder for a file message. Audio files get a play button and seek bar, and
     * other types show a document name. Taps open or play the file at FILES_DIR plus file name, a
     * dot and the file type.
     */
    private void bindFileMessage(final ZangiMessageFile m) {
        FileExtensionType type = ImageUtils.getFileExtensionType(m.getZangiFileInfo().getFileType());
        switch (type) {
            case AUDIO:
                filePlayerSeekBar.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                docFileName.setVisibility(View.GONE);
                break;
            default:
                filePlayerSeekBar.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                docFileName.setVisibility(View.VISIBLE);
        }

        // The size label goes into audioFileName for every file type, and the extension badge uses
        // the upper-cased file type.
        audioFileName.setText(ImageUtils.formatFileSize(m.getFileSize(), false));
        fileExtension.setText(ViewUtils.getFileExtensionLabel(type, m.getZangiFileInfo().getFileType().toUpperCase()));

        outgoingFileStatusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUtils.openFile(StorageManager.FILES_DIR + m.getZangiFileInfo().getFileName() +
                        "." + m.getZangiFileInfo().getFileType(), getActivity());
            }
        });
        outgoingMessageLayout.setOnClickListener(contactClickListener);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getVoiceMessageManager().startPlayback(StorageManager.FILES_DIR + m.getZangiFileInfo().getFileName() +
                            "." + m.getZangiFileInfo().getFileType(), m.getMsgId(), filePlayerSeekBar);
                } catch (IOException e1) {
                    Logger.error(TAG, e1.toString());
                }
            }
        });

        fileProgressBar.setVisibility(View.GONE);
        // Failed, not-uploaded or not-downloaded files show the reload button and disable both
        // open and play. Otherwise open is enabled, and play is enabled only while the recorder is
        // READY.
        if (m.getMsgStatus() == ZangiMessage.STATUS_FAILED ||
                m.getMsgStatus() == ZangiMessage.STATUS_NOT_UPLOADED ||
                m.getMsgStatus() == ZangiMessage.STATUS_NOT_DOWNLOADED) {
            reloadButtonIncoming.setVisibility(View.VISIBLE);
            setEnabledWithAlpha(playButton, false);
            setEnabledWithAlpha(outgoingFileStatusImage, false);
        } else {
            setEnabledWithAlpha(outgoingFileStatusImage, true);
            reloadButtonIncoming.setVisibility(View.GONE);
            setEnabledWithAlpha(playButton, (getVoiceMessageManager().getRecordState().equals(VoiceMessageManagerImpl.PlaybackState.READY)));
            // The pause icon is shown only when this message's id is the one playing now.
            if (getVoiceMessageManager().getPlaybackPath().equals(m.getMsgId()) &&
                    getVoiceMessageManager().getPlaybackState().equals(VoiceMessageManagerImpl.PlaybackState.IN_PLAY)) {
                playButton.setImageResource(R.drawable.audio_file_msg_pause);
            } else {
                playButton.setImageResource(R.drawable.vois_msg_play);
            }
        }
        ViewUtils.setFileIcon(outgoingFileStatusImage, type);
        if (m.getMsg() != null && m.getMsg().length() == 1) {
            docFileName.setText(m.getMsg());
        } else {
            docFileName.setText(m.getMsg());
        }
    }

    /**
     * Builds an outgoing voice message addressed back to the shown sender, keeping the group flag.
     * Both msg and msgInfo hold the duration in seconds, for example "3". The id is "msgId"
     * followed by the given timestamp.
     */
    private void sendFileMessage(String path, int duration, String msgId) {
        ZangiMessageFile messageFile = new ZangiMessageFile();
        messageFile.setTo(currentMessage.getFrom());
        messageFile.setChat(currentMessage.getFrom());
        messageFile.setIncoming(false);
        messageFile.setGroup(currentMessage.isGroup());
        messageFile.setFilePath(path);
        messageFile.setTime(System.currentTimeMillis());
        messageFile.setMsg(String.valueOf(duration));
        messageFile.setMsgInfo(String.valueOf(duration));
        messageFile.setMsgId("msgId" + msgId);
        messageFile.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_VOICE);
        getSmsService().sendVoiceMessage(messageFile);
        v.a("Send file", x.Info);
    }

    /**
     * Marks all of the sender's messages as read, asks the SMS tab to refresh its badge, and
     * clears the sender's notification. The seen receipt goes to the sender only once per message,
     * guarded by the seen-delivered flag.
     */
    private void markMessageSeen() {
        Logger.debug(TAG, "!!!!!stopSuicideTimer()" + currentMessage.getFrom());
        getStorageService().markAllRead(currentMessage.getFrom());
        getActivity().getApplicationContext().sendBroadcast(new Intent("com.zalrebex.vauxtalk.ScreenTabSms" + ".badge"));
        getVauxApp().hideNotification(currentMessage.getFrom());
        if (!currentMessage.isSeenDelivered()) {
            currentMessage.setSeenDelivered(true);
            getSmsService().setMessageState(currentMessage.getFrom(), false, true);
        }
    }


    /**
     * Adds a newly arrived message while the dialog is open. The list is rebuilt from the id set
     * sorted as strings, reloaded from storage, and the last entry is bound. Because sorting
     * compares text, ids order by character and not by numeric value.
     */
    public void showMessage(ZangiMessage oshi) {
        // Records the sender as the one shown in quick chat, so other parts of the app reading
        // this key see the current sender.
        getAccountManager().putString(AppConstants.currentJidFromQuickChatKey, oshi.getFrom());
        messageIds.add(oshi.getMsgId());
        List<String> ids = new ArrayList<String>(messageIds);
        Collections.sort(ids);
        messages.clear();
        for (int i=0; i< ids.size(); i++) {
            messages.add(getStorageService().getMessageById(ids.get(i)));
        }
        currentIndex = messages.size() - 1;
        bindMessage(oshi);
    }

    /**
     * Window flags let the dialog wake the screen, show over the lock screen and ignore cheek
     * presses. The message to show comes from the QUICK_SMS_VALUE intent extra.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        rootView = inflater.inflate(R.layout.zangi_message_dialog, container, false);
        initViews(rootView);
        String value = getActivity().getIntent().getStringExtra("com.zalrebex.vauxtalk.QUICK_SMS_VALUE");
        currentMessage = getStorageService().getMessageById(value);
        contactNameText = (TextView) rootView.findViewById(R.id.contact_name_text);
        ViewUtils.setRtlTextDirection(contactNameText);
        contactAvatar = (ImageView) rootView.findViewById(R.id.contact_avatar);
        ImageView closeDialogButton = (ImageView) rootView.findViewById(R.id.close_dialog);
        messageInput = (EditText) rootView.findViewById(R.id.messageInput);
        sendButton = (ImageView) rootView.findViewById(R.id.send_button);
        ImageView callButton = (ImageView) rootView.findViewById(R.id.call_button_from_dialog);
        prevButton = (ImageView) rootView.findViewById(R.id.prev_button_id);
        nextButton = (ImageView) rootView.findViewById(R.id.next_button_id);
        GridView gridView = (GridView) rootView.findViewById(R.id.grid_view);
        LinearLayout editTextLayout = (LinearLayout) rootView.findViewById(R.id.edit_text);
        playerSeekBar = (SeekBar) rootView.findViewById(R.id.player_seek_bar);
        voiceRecordingLayout = (LinearLayout) rootView.findViewById(R.id.voice_recording_layout);
        recordButton = (ProgressRecorder) rootView.findViewById(R.id.record_btn);

        textMessage = (TextView) rootView.findViewById(R.id.text_message);
        messageMapImage = (ImageView) rootView.findViewById(R.id.message_map_image);
        fileMessageLayout = (RelativeLayout) rootView.findViewById(R.id.file_message_layout);
        fileMessageImage = (ImageView) rootView.findViewById(R.id.file_message_image);
        incomingMessageLayout = (LinearLayout) rootView.findViewById(R.id.incoming_message_layout);
        voicePlayButton = (ImageView) rootView.findViewById(R.id.voice_play_button);
        sendVoiceButton = (ImageView) rootView.findViewById(R.id.send_voice_button);
        incomingVoiceDuration = (TextView) rootView.findViewById(R.id.incoming_voice_duration);
        messageIncomingDate = (TextView) rootView.findViewById(R.id.message_incoming_date);
        playButtonQuickMessage = (ImageView) rootView.findViewById(R.id.play_button_quick_message);
        fileMessageSticker = (ImageView) rootView.findViewById(R.id.file_message_sticker);

        closeDialogButton.setOnClickListener(closeClickListener);
        sendButton.setOnClickListener(sendClickListener);
        sendVoiceButton.setOnClickListener(voiceToggleListener);
        messageInput.setOnClickListener(messageClickListener);
        callButton.setOnClickListener(callClickListener);


        fileMessageLayout.setOnClickListener(contactClickListener);
        messageMapImage.setOnClickListener(contactClickListener);
        textMessage.setOnClickListener(contactClickListener);
        fileMessageSticker.setOnClickListener(contactClickListener);
        prevButton.setOnClickListener(prevClickListener);
        nextButton.setOnClickListener(nextClickListener);
        recordButton.setTouchListener(recordTouchListener);
        messageInput.setOnLongClickListener(messageLongClickListener);

        messageInput.addTextChangedListener(inputWatcher);
        if (CallingFragmentActivity.chatScreenButtonsState) {
            callButton.setVisibility(View.GONE);
        } else {
            callButton.setVisibility(View.VISIBLE);
        }

        smileAdapter = new QuickChatSmileAdapter(getActivity(), new ShortSmileyList());
        gridView.setAdapter(smileAdapter);
        gridView.setOnItemClickListener(smileItemClickListener);
        // Decodes map previews straight from the given file path.
        imageLoader = new ImageLoader(getActivity(), 30) {
            @Override
            protected Bitmap processBitmap(Object data) {
                String filePath = (String) data;
                return BitmapFactory.decodeFile(filePath);
            }
        };
        ImageLoader.initMemoryCache( getActivity().getSupportFragmentManager(),0.05f);
        stickerCache = new AssetStickerLoader(this.getActivity());
        stickerLoader = new RemoteStickerLoader(this.getActivity());
        // The avatar loader must exist before bindMessage runs below, since bindMessage loads the
        // avatar through it.
        avatarLoader = new ContactAvatarLoader(this.getActivity(), R.drawable.chat_default_avatar);

        // Loads every stored message from this sender, using MAX_VALUE as the limit and offset 0.
        // Their ids seed messageIds, so later showMessage calls merge with this set.
        messages = getStorageService().getMessages(currentMessage.getFrom(), Integer.MAX_VALUE, 0);
        for (int i =0; i< messages.size(); i++) {
            messageIds.add(messages.get(i).getMsgId());
        }
        currentIndex = messages.size() - 1;
        getAccountManager().putString(AppConstants.currentJidFromQuickChatKey, currentMessage.getFrom());
        // Runs before closeTimer is created, so it passes bindMessage's check only because the
        // message's sender equals currentMessage's sender.
        bindMessage(currentMessage);
        String number = PhoneNumberUtils.addPlusPrefix(currentMessage.getFrom());
        ZangiContact contactManager = NotificationController.getInstance2().getContactService().getContactByNumber(number);
        if (contactManager == null || contactManager.getExtId() == null) {
            contactAvatar.setBackgroundResource(R.drawable.chat_default_avatar);
        }
        String name = contactManager == null ? ProfileManager.resolveDisplayName(NotificationController.getInstance2().getProfileService().getProfileByNumber(PhoneNumberUtils.normalizeNumber(number, getCountryCode())),
                PhoneNumberUtils.normalizeNumber(number, getCountryCode())) : contactManager.getName();
        contactNameText.setText(name);
        // Messages from the vauxtalk system sender cannot be answered or called. Input, smileys
        // and call are hidden, and the app icon replaces the avatar.
        if (currentMessage.getFrom().startsWith("vauxtalk")) {
            contactNameText.setText("VauxTalk");
            editTextLayout.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            contactAvatar.setBackgroundResource(0);
            Bitmap icon = BitmapFactory.decodeResource(getActivity().getResources(),
                    R.drawable.zangi_icon);
            contactAvatar.setImageBitmap(icon);
        }
        // Closes the dialog after 10 seconds without interaction
        closeTimer = new NamedTimer("QUICK CHAT FRAGMENT");
        closeTimer.schedule(createCloseTask(), 10000);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops both timers and always sends typing-stopped, so the other side is not left with a
     * typing indicator after the dialog goes away.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        cancelCloseTimer();
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
        getSmsService().sendTyping(false);
    }

    /**
     * Undoes onResume's registrations, releases the recorder from the button, stops playback and
     * hides the keyboard. Leaving a receiver registered would leak it with the activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(voiceReceiver);
        getActivity().unregisterReceiver(mediaReceiver);
        recordButton.setMediaRecorder(null);
        getVoiceMessageManager().stopPlayback();
        hideKeyboard(messageInput);
    }

    /**
     * Receivers are active only while the fragment is resumed, so updates that arrive while paused
     * are missed and not replayed.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();
    }
}
