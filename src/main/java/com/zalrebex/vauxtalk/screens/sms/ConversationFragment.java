/*
 * Runs one chat screen: a message list, an input bar with send and voice buttons, and three
 * slide-up panels for emoji and stickers, file transfer and voice recording. On Jelly Bean and
 * later it adds a side list of past chats and, for a new chat, a contact picker. Opening a chat
 * goes through startChat or initChat. These make an SmsConversation current in the SMS service,
 * unregister the broadcast receivers and start a ConversationLoader thread. The loader reads
 * stickers, the background, the display name and the last 50 messages, then posts
 * applyConversationData to the main thread, which builds the child fragments and tabs once and
 * registers the receivers again. Outgoing messages go through handleActionClick; the receivers and
 * several NamedTimers keep the list, the typing indicator and the online status up to date.
 */
package com.zalrebex.vauxtalk.screens.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zalrebex.vauxtalk.AbstractZangiActivity;
import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.adapter.AledtDialogAdapter;
import com.zalrebex.vauxtalk.adapter.ConversationAdapter;
import com.zalrebex.vauxtalk.adapter.TabsPagerAdapter;
import com.zalrebex.vauxtalk.chat.ConversationListFragment;
import com.zalrebex.vauxtalk.extended.ProgressRecorder;
import com.zalrebex.vauxtalk.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.vauxtalk.listeners.ValueListener;
import com.zalrebex.vauxtalk.listeners.ViewClickListener;
import com.zalrebex.vauxtalk.screens.CallingFragmentActivity;
import com.zalrebex.vauxtalk.screens.ConversationActivity;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.contacts.ContactsFragment;
import com.zalrebex.vauxtalk.screens.image.AvatarLoader;
import com.zalrebex.vauxtalk.screens.phone.PhoneScreenUtils;
import com.zalrebex.vauxtalk.screens.stikers.RecentStickersFragment;
import com.zalrebex.vauxtalk.screens.stikers.StickerPackFragment;
import com.zalrebex.vauxtalk.screens.stikers.StickersTabActivity;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.DateTimeUtils;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.SmsSession;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.model.sticker.Bucket;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.audio.ProfileManager;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ContactHelper;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.c.a.v;
import com.c.a.x;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import shared.ui.actionscontentview.ActionsContentView;

/**
 * Implements ConversationActivity.ConversationHost, so openChatConversation can hand this fragment
 * a ChatHeaderListener and get it back as the host. Also implements ActionsContentView.b, whose
 * callbacks are the a and b overrides further down.
 */
public class ConversationFragment extends ZangiBaseFragment implements ConversationActivity.ConversationHost, ActionsContentView.b {


    /**
     * Child fragment that shows the message rows. onCreateView adds it to conversationLinear2
     * before loadConversation runs, because loadConversation gives it the ConversationAdapter and
     * the scroll target.
     */
    ConversationListFragment messageListFragment;
    public EditText messageInput;
    /**
     * Stored flags for the call and add-contact menu items. The menu may not exist yet when they
     * change, so onCreateOptionsMenu reads them again when it inflates the items.
     */
    private boolean callEnabled = false;
    private boolean addContactEnabled = false;
    /**
     * Read only in onCreateOptionsMenu. When setMenuEnabled sets it to false, the item references
     * are not captured and updateCallMenu and updateAddContactMenu only log.
     */
    private boolean optionsMenuEnabled = true;
    private RelativeLayout progressLayout;
    private RelativeLayout mainLayout;
    private ProgressRecorder recordButton;
    /**
     * The chat on screen. startChat and initChat replace it. The file, voice, sticker and location
     * senders read it again from the SMS service before building a message.
     */
    private SmsConversation currentChat;
    /**
     * Timer for the one-second lock on the record button after a recording shorter than 700 ms. A
     * new one replaces the old one each time.
     */
    private NamedTimer recordTimer;
    /**
     * Background path the loader last decoded. When a chat uses the same path, the loader skips
     * decoding the bitmap again.
     */
    private String currentBackgroundPath = "";
    private LinearLayout newMessageInfoLayout;

    private final String logTag = ConversationFragment.class.getCanonicalName();
    private RelativeLayout incrementingBoxLayout;
    private ImageView incrementingBoxView;
    private MenuItem callMenuItem;
    private MenuItem addContactMenuItem;
    /**
     * Message id for which the not-a-user broadcast was last handled. A repeated broadcast for the
     * same id does not show a second dialog.
     */
    private String lastMessageId = "";
    /**
     * The receivers are built in registerReceivers and set back to null in unregisterReceivers. A
     * null field means that receiver is not registered, and unregisterReceivers checks this.
     */
    private BroadcastReceiver messageUpdateReceiver = null;
    private BroadcastReceiver downloadReceiver = null;
    private BroadcastReceiver messageSendReceiver = null;
    private BroadcastReceiver messageReceivedReceiver = null;
    private BroadcastReceiver fileSendReceiver = null;
    private BroadcastReceiver stickersReadyReceiver = null;
    private BroadcastReceiver makeCallReceiver = null;
    private BroadcastReceiver callNumberReceiver = null;
    private BroadcastReceiver newConversationReceiver = null;
    private BroadcastReceiver hidePanelsReceiver = null;
    private BroadcastReceiver contactListUpdateReceiver = null;
    private BroadcastReceiver profilePictureReceiver = null;
    private BroadcastReceiver loginReceiver = null;
    private BroadcastReceiver notZangiUserReceiver = null;
    private BroadcastReceiver instantMessageReceiver = null;
    private BroadcastReceiver instantSeenReceiver = null;
    private BroadcastReceiver voiceMessageReceiver = null;
    private BroadcastReceiver videoCompressionReceiver = null;
    private BroadcastReceiver mediaTransferReceiver = null;
    private BroadcastReceiver fullMemoryReceiver = null;


    private ViewPager viewPager;
    public TabHost tabHost;
    public TabWidget tabWidget;
    private View rootView;
    private LinearLayout emotionsTabLayout;
    private ImageView emotionsButton;
    private ImageView sendButton;
    private ImageView sendVoiceButton;
    private ImageView stickersToggleButton;
    private LinearLayout fileTransferLayout;
    private LinearLayout voiceRecordingLayout;
    private HorizontalScrollView stickerScrollView;
    private ImageView backgroundImage;
    private RelativeLayout groupLayout;
    private RelativeLayout contactsListLayout;
    private ActionsContentView actionsView;
    /**
     * Shared timer for delayed panel display. It is created the first time a panel toggle needs it
     * and cancelled in onDestroy.
     */
    NamedTimer visibilityTimer;
    FileTransferFragment fileTransferFragment = null;
    private ChatsTabFragment historyFragment = null;
    private ConversationAdapter messageAdapter;
    /**
     * Null until resolveNumber runs for a number. isNumberValid reads it to decide whether a send
     * or a chat start may go ahead, and which alert to show if not.
     */
    private NumberStatus numberStatus;
    /**
     * Written by the loader thread and by stickersReadyReceiver. addStickerTabs iterates it, so
     * setupTabs must only run after one of those has filled it.
     */
    private List<Bucket> stickerPacks;
    private ChatHeaderListener headerListener;
    private ProgressBar progressBar;
    public TextView groupText;
    /**
     * Repeating timer that expires the remote typing indicator and the local typing state.
     * startTypingTimer creates it once, and onDetach cancels it and sets it back to null.
     */
    private NamedTimer typingTimer;
    private TimerTask typingTask;
    /**
     * False below Jelly Bean. Those devices get the screen_conversation layout with no
     * actionsView, no contacts picker and no history fragment, and every use of those is guarded
     * by this flag.
     */
    boolean isModernApi = true;
    private ImageView dividerLine;
    /**
     * Time of the last local keystroke while a "typing" state has been sent. -1 means not typing,
     * so the next keystroke sends sendTyping(true) again.
     */
    private long lastInputTime = -1L;
    /**
     * When the peer's typing indicator was last refreshed. -1 means no indicator. The typing timer
     * hides the indicator 37.5 s after this time.
     */
    private long remoteTypingTime = -1L;
    private View stickersSettingsButton;
    private View addStickersGroupButton;
    private boolean initialized = false;
    /**
     * Starts true. The loader sets it true again for each downloaded pack. applyConversationData
     * shows the sticker settings button only while it is true.
     */
    private boolean stickersDownloaded = true;
    /**
     * Time of the message to scroll to, taken from the SCROLL_TO_MESSAGE intent extra. It stays -1
     * when the extra is absent.
     */
    private long scrollToMessageTime = -1;
    /**
     * Set to false only when the fragment is opened with a scroll target. The first loadMessages
     * then loads the messages around that time and sets it back to true.
     */
    private boolean initialLoad = true;
    /**
     * Height in pixels of the slide-up panels. The loader sets it from the saved keyboard height,
     * with a floor of 270 dp.
     */
    private int panelHeight;
    private int grayColor;
    private int mainColor;
    private boolean stickerTabEnabled;
    private AvatarLoader avatarImageLoader;
    /**
     * Created in onResume to mark the chat read one second later, and cancelled in onPause.
     */
    private NamedTimer readTimer;
    /**
     * The most recent ConversationLoader. onDestroy interrupts it, and the loader checks
     * isInterrupted between steps so it stops before posting results.
     */
    Thread loaderThread = null;
    /**
     * Bound to the main looper. The loader thread and the history thread post their results
     * through it so they run on the UI thread.
     */
    private Handler uiHandler2 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                post(new Runnable() {

                    @Override
                    public void run() {
                    }
                });
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Opens the sticker store activity only while the media service reports it is online.
     * Otherwise it shows a "not connected" toast.
     */
    private View.OnClickListener stickersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (NotificationController.getInstance2().getMediaService().isOnline()) {
                Intent intent = new Intent(ConversationFragment.this.getActivity(), StickersTabActivity.class);
                ConversationFragment.this.getActivity().startActivity(intent);
            } else {
                ConversationFragment.this.showToast(R.string.not_connected);
            }
        }
    };
    /**
     * True from an ACTION_DOWN that started a recording to the matching ACTION_UP. An UP with no
     * recording started skips the whole stop-and-send path.
     */
    boolean isRecordingActive = false;
    /**
     * Press-and-hold recording on the record button. DOWN starts recording, MOVE redraws the
     * button state, and UP stops and either sends, discards, or locks the button if the clip is
     * too short.
     */
    private View.OnTouchListener recordTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Swiping the actions view is turned off for the whole press and turned back
                    // on at ACTION_UP, before any other UP handling.
                    actionsView.setSwipingEnabled(false);
                    if (recordButton.isRecord()) {
                        isRecordingActive = true;
                        // Locks the orientation to the current one during recording. The sensor
                        // variant still allows the two directions of that orientation. The lock is
                        // released to UNSPECIFIED after the clip is handled on release.
                        if (ConversationFragment.this.getResources().getConfiguration().orientation
                                == Configuration.ORIENTATION_LANDSCAPE) {
                            ConversationFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {

                            ConversationFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                        // The voice manager starts first so that getRecorder returns the live
                        // recorder. That recorder is handed to the button after its recording
                        // animation starts.
                        getVoiceMessageManager().startRecording();
                        recordButton.startRecord();
                        messageAdapter.updatePlayItems();
                        recordButton.setMediaRecorder(getVoiceMessageManager().getRecorder());
                    }


                    break;
                case MotionEvent.ACTION_MOVE:
                    recordButton.moveStateDrawing();
                    break;
                case MotionEvent.ACTION_UP:
                    actionsView.setSwipingEnabled(true);
                    if (isRecordingActive) {
                        recordButton.stopRecord();
                        getVoiceMessageManager().stopRecording();
                        isRecordingActive = false;
                        // Duration is read back from the recorded file, not from how long the
                        // finger was down.
                        int milliSeconds = getVoiceMessageManager().getDuration(getVoiceMessageManager().getRecordingPath());
                        // Example: a 650 ms clip takes this branch. Nothing is sent or deleted
                        // here, and the button is dimmed and unresponsive for 1000 ms.
                        if (milliSeconds < 700) {
                            // Too short: lock the record button for a second
                            if (recordTimer != null) {
                                recordTimer.cancel();
                            }
                            recordTimer = new NamedTimer("record timer");
                            TimerTask timerTask = new TimerTask() {

                                @Override
                                public void run() {

                                    // The timer fires on its own thread a second later, when the
                                    // fragment may already be detached. With no activity, the
                                    // button is left locked.
                                    if (ConversationFragment.this.getActivity() != null) {
                                        ConversationFragment.this.getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                recordButton.setButtonAlpha(255);
                                                recordButton.setTouchListener(recordTouchListener);
                                            }
                                        });
                                    }
                                }
                            };
                            recordTimer.schedule(timerTask, 1000);
                            // Alpha 127 is about half of the 255 that the timer restores. The
                            // listener is removed so presses are ignored until the timer puts it
                            // back.
                            recordButton.setButtonAlpha(127);
                            recordButton.setTouchListener(null);
                        } else {
                            // The recording is sent only if the button still reports the recording
                            // state at release. Otherwise the file, if there is a path, is
                            // deleted.
                            if (((ProgressRecorder) view).isRecord()) {
                                // Sent as action 2 (voice) only when the converted length is at
                                // least one second and the file exists, with the current time in
                                // milliseconds as the message id suffix. Otherwise the recording
                                // is deleted.
                                int duration = AppUtils.millisToSeconds((long) milliSeconds);
                                if (duration >= 1 && fileExists(getVoiceMessageManager().getRecordingPath())) {
                                    handleActionClick(2, null, getVoiceMessageManager().getRecordingPath(), duration, "" + System.currentTimeMillis(), "", 0d, 0d);
                                } else {
                                    getVoiceMessageManager().deleteRecording(getVoiceMessageManager().getRecordingPath());
                                }
                            } else {

                                if (getVoiceMessageManager().getRecordingPath() != null) {
                                    getVoiceMessageManager().deleteRecording(getVoiceMessageManager().getRecordingPath());
                                }
                            }
                        }
                        // Releases the orientation lock taken at ACTION_DOWN. Then play items are
                        // refreshed so the list reflects that recording has stopped.
                        ConversationFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        messageAdapter.updatePlayItems();
                    }
                    break;
                default:
                    break;
            }
            // Consume the event so that move and up events keep arriving
            return true;
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                handleActionClick(0, null, "", 0, "", "", 0d, 0d);
            }
            return true;
        }
    };

    /**
     * Sets the screen type and jid, copies the recent-stickers flag and the API check into fields,
     * and resolves two colors. The colors come from the application context because a fragment has
     * no context of its own inside its constructor.
     */
    public ConversationFragment() {
        super();
        setCurrentScreen(ScreenType.CONVERSATION_T);
        setJid(logTag);
        if (AppConstants.recentStickersTabEnabled) {
            stickerTabEnabled = true;
        } else {
            stickerTabEnabled = false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            isModernApi = false;
        }


        grayColor = ContextCompat.getColor(ZangiApplication.getContext(), R.color.app_gray_1);
        mainColor = ContextCompat.getColor(ZangiApplication.getContext(), R.color.app_main_color);
    }

    /**
     * Keeps the typing notification and the send/voice buttons in step with the input text.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing is only reported for a non-empty input in a chat that has a jid, so a new
            // chat with no peer sends nothing.
            if (messageInput.getText().toString().length() > 0 && currentChat != null && currentChat.getJid() != null && currentChat.getJid().length() > 0) {
                // sendTyping(true) goes out only on the first keystroke of a burst (lastInputTime
                // is -1) and only when the peer is not blocked. The typing timer later sends
                // false.
                if (lastInputTime < 0 && NotificationController.getInstance2().getBlockService().getBlockedNumber(
                        currentChat.getNumber()) == null) {
                    getSmsService().sendTyping(true);
                    startTypingTimer();
                }
                // Refreshed on every change. The timer sends sendTyping(false) once 5 s pass with
                // no change.
                lastInputTime = System.currentTimeMillis();
            }
            // Text present shows the send button. Empty text shows the microphone, except during
            // an active AV session, when the send button stays.
            if (s.length() > 0) {
                sendButton.setVisibility(View.VISIBLE);
                sendVoiceButton.setVisibility(View.GONE);
            } else {
                if (!AvSession.hasActiveSession()) {
                    sendButton.setVisibility(View.GONE);
                    sendVoiceButton.setVisibility(View.VISIBLE);
                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Turns on the options menu for this fragment and creates the avatar loader with its default
     * chat avatar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        avatarImageLoader = new AvatarLoader(getContext(), 50, R.drawable.chat_default_avatar);
    }

    /**
     * Applies the stored menu flags, which only log while the menu items are still null. Then it
     * wires the host toolbar to openTabListener if the toolbar exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.i(logTag, "CHAT_MENUonActivityCreated");
        updateCallMenu(callEnabled);
        updateAddContactMenu(addContactEnabled);
        // A tap on the chat header (the host's toolbar) opens the chat's settings.
        View header = getActivity().findViewById(R.id.toolbar);
        if (header != null) {
            header.setOnClickListener(openTabListener);
        }
    }

    /**
     * Starts a chat with a number, optionally tied to a contact. It returns true only when the
     * number resolves and numberStatus is VALID. In that case the new SmsConversation is made
     * current in the SMS service, the typing indicator and input are cleared, and initChat reads
     * the conversation back and loads it.
     */
    public boolean startChat(String number, ZangiContact contact) {
        Logger.d(this.logTag, "!!!!!initChatData number=" + number);
        boolean result = false;
        // Contact numbers are raw and always need resolving. The other callers pass a number that
        // is already resolved (numberStatus VALID); resolving it again would prefix the zip code
        // to short international numbers.
        if (contact != null || numberStatus != NumberStatus.VALID) {
            number = resolveNumber(number);
        }
        // A null number only triggers isNumberValid for its alert. For example, an empty string
        // leaves numberStatus unchanged, and a null status shows the "enter contact number" alert.
        if (number == null) {
            isNumberValid();

        } else if (isNumberValid()) {
            // Each successful start replaces currentChat with a fresh conversation. With a
            // contact, the number is attached to the contact and the contact's external id is
            // kept.
            currentChat = new SmsConversation();
            if (contact != null) {
                currentChat.setContactWithNumber(contact, number);
                currentChat.setContactId(contact.getExtId());
            } else {
                currentChat.setNumber(number);
            }
            currentChat.setDeleted(false);
            getSmsService().setCurrentConversation(currentChat);
            remoteTypingTime = -1;
            postTypingState(-1);
            messageInput.setText("");
            initChat();
            result = true;
        }
        return result;
    }

    /**
     * Closes the side actions panel if it is open and reports the back press as handled. Otherwise
     * it returns false so the host handles it.
     */
    @Override
    public boolean onBackPressed() {
        if (actionsView.isActionsShown()) {
            actionsView.toggleActions();
            return true;
        }


        return false;
    }

    /**
     * Passes the current chat session, if any, to the settings screen through the activity
     * arguments under chatSettingsAction, then navigates to ConversationSettingsFragment.
     */
    private View.OnClickListener openTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (currentChat.getSession() != null)
                getActivityArgs2().putSerializable(AppConstants.chatSettingsAction, currentChat.getSession());
            getFragmentNavigator().showFragment(ConversationSettingsFragment.class);
        }
    };

    /**
     * Inflates the layout for the API level, adds the message list fragment, looks up every view
     * and attaches the input and record listeners. Then it builds the adapter with
     * loadConversation and starts loading with initChat.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(this.logTag, "onCreateView!!!!!");
        if (isModernApi) {
            // A stored switchToLeftKey preference selects the left-hand variant of the side-panel
            // layout.
            if (getStorageService().getBoolean(AppConstants.switchToLeftKey, false)) {
                rootView = inflater.inflate(R.layout.scheenchat_conteiner_left, container, false);
            } else {
                rootView = inflater.inflate(R.layout.scheenchat_conteiner, container, false);
            }
            actionsView = (ActionsContentView) rootView.findViewById(R.id.chat_with_members_conteiner);
            actionsView.setOnActionsContentListener(this);
            contactsListLayout = (RelativeLayout) rootView.findViewById(R.id.list_layout);
        } else {
            rootView = inflater.inflate(R.layout.screen_conversation, container, false);
        }
        // The list fragment must exist before loadConversation, which passes it to the new adapter
        // and sets its scroll target.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        this.messageListFragment = (ConversationListFragment) Fragment.instantiate(getActivity(), ConversationListFragment.class.getName());
        fragmentTransaction.add(R.id.conversationLinear2, this.messageListFragment);
        fragmentTransaction.commit();
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        recordButton = (ProgressRecorder) rootView.findViewById(R.id.record_btn);
        newMessageInfoLayout = (LinearLayout) rootView.findViewById(R.id.info_new_message);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.main_layout);
        incrementingBoxView = (ImageView) rootView.findViewById(R.id.incrementingBoxView);
        incrementingBoxLayout = (RelativeLayout) rootView.findViewById(R.id.incrementing_box_animation);
        voiceRecordingLayout = (LinearLayout) rootView.findViewById(R.id.voice_recording_layout);
        fileTransferLayout = (LinearLayout) rootView.findViewById(R.id.file_transver_layout);
        incrementingBoxView.setVisibility(View.GONE);
        messageInput = (EditText) rootView.findViewById(R.id.messageInput);
        ViewUtils.setRtlTextDirection(messageInput);
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from replacing the screen with a full-screen
        // editor in landscape.
        messageInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);


        messageInput.addTextChangedListener(inputWatcher);
        sendButton = (ImageView) rootView.findViewById(R.id.sendButton);
        sendVoiceButton = (ImageView) rootView.findViewById(R.id.send_voice);

        stickersToggleButton = (ImageView) rootView.findViewById(R.id.transver_functional);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);
        groupLayout = (RelativeLayout) rootView.findViewById(R.id.group_layout);
        groupText = (TextView) rootView.findViewById(R.id.group_text);
        backgroundImage = (ImageView) rootView.findViewById(R.id.background_image);
        // Attached here for the first press. hideVoicePanel removes it, and opening the voice
        // panel attaches it again.
        recordButton.setTouchListener(recordTouchListener);
        emotionsButton = (ImageView) rootView.findViewById(R.id.emotions_button);
        emotionsTabLayout = (LinearLayout) rootView.findViewById(R.id.tab_id);
        tabHost = (TabHost) rootView.findViewById(R.id.tabhost);
        tabWidget = (TabWidget) tabHost.findViewById(android.R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        if (isModernApi) {
            actionsView.setTouchDisabledView(rootView.findViewById(R.id.touch_handle_view), tabHost);
        }

        stickerScrollView = (HorizontalScrollView) rootView.findViewById(R.id.sticker_horizontal_scroll);
        // The list container is registered for the context menu.
        registerForContextMenu(rootView.findViewById(R.id.conversationLinear2));
        stickersSettingsButton = rootView.findViewById(R.id.stickers_settings_button);
        addStickersGroupButton = rootView.findViewById(R.id.add_new_stickers_group);
        dividerLine = (ImageView) rootView.findViewById(R.id.divider_line_id);
        // During an active AV session the send button replaces the microphone from the start,
        // matching what inputWatcher does when text is cleared.
        if (AvSession.hasActiveSession()) {
            sendButton.setVisibility(View.VISIBLE);
            sendVoiceButton.setVisibility(View.GONE);
        }
        // An intent carrying SCROLL_TO_MESSAGE switches the first message load to the time-based
        // query in loadMessages.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null && extras.containsKey("com.zalrebex.vauxtalk.SCROLL_TO_MESSAGE")) {
            scrollToMessageTime = extras.getLong("com.zalrebex.vauxtalk.SCROLL_TO_MESSAGE", -1);
            initialLoad = false;
        }
        v.a("Start chat", x.Info);
        // Order matters: initChat calls messageAdapter.setItems and setZangiChat, and that adapter
        // is only created by loadConversation.
        loadConversation(scrollToMessageTime);

        initChat();

        return rootView;

    }

    /**
     * The first call after opening with a scroll target loads messages before that time and flips
     * initialLoad back. Every later call loads the newest page. Example: limit 50 and offset 0
     * return the latest 50 messages.
     */
    private List<ZangiMessage> loadMessages(String chatJid, int limit, int offset, long time) {
        List<ZangiMessage> messages;
        if (!initialLoad) {
            messages = getStorageService().getMessagesBefore(chatJid, limit, offset, time);
            initialLoad = true;
        } else {
            messages = getStorageService().getMessages(chatJid, limit, offset);
        }
        return messages;
    }

    /**
     * Builds a one-shot task for visibilityTimer. The task runs on the timer thread and hops to
     * the UI thread to slide the given panel up.
     */
    private TimerTask createShowPanelTask(final LinearLayout panel) {
        return new TimerTask() {

            @Override
            public void run() {
                ConversationFragment.this.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showPanelAnimated(panel);
                    }
                });
            }
        };
    }

    /**
     * Non-cancelable dialog. "Later" only closes it. "Retry" starts an async download of the pack
     * named by its key plus the density folder, with key + ".zip" as the file name.
     */
    private void showDownloadErrorDialog(int message, final Bucket aBucket) {
        if (getActivity() == null) return;
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());

        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.later_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        builder.setNegativeButton(R.string.retry_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getStickerService().downloadStickerPackAsync(aBucket.getKey() + ImageUtils.getDensityFolder(getActivity()),
                        aBucket.getKey() + ".zip", "", aBucket.getKey(), getActivity());
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        DialogUtils.styleDialog(alertDialog);
    }

    /**
     * Builds a new ConversationAdapter around the list fragment, the new-message banner and the
     * header view if a header listener is set. It sets the user's own display name, which falls
     * back to the stored identity value when the profile has none. The argument becomes the list's
     * scroll target; onCreateView passes the scroll-to-message time.
     */
    private void loadConversation(long conversationId) {
        View headerView = null;
        if (this.headerListener != null) {
            headerView = this.headerListener.getHeaderView();
        }

        this.messageAdapter = new ConversationAdapter(getActivity(),
                getActivity(),
                this.messageListFragment,
                this.newMessageInfoLayout,
                headerView);

        String myFullName = ProfileManager.resolveDisplayName(
                getProfileService().getProfile(),
                getAccountManager().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", ""));
        this.messageAdapter.setMyFullName(myFullName);
        this.messageListFragment.setScrollTarget(conversationId);
        this.messageListFragment.setConversationAdapter(this.messageAdapter);
    }


    /**
     * Handler for the XMPP_MESSAGES_SEND broadcast. It adds the message to the list only when the
     * jid matches the open chat. The send button is re-enabled for every broadcast, even one for
     * another chat.
     */
    private void onIncomingMessage(Intent intent) {
        String chatJid = intent.getStringExtra("jid");
        String messageId = intent.getStringExtra("msgId");

        if (chatJid != null && currentChat != null
                && currentChat.getJid() != null
                && currentChat.getJid().equals(chatJid)) {
            ZangiMessage message = getStorageService().getMessageById(messageId);
            // Marks the chat read only when no call screen is open, or when the chat was opened
            // from a call. The same rule appears in the other receivers.
            if (CallingFragmentActivity.sInstance == null
                    || PhoneScreenUtils.chatOpenedFromCall) {
                getStorageService().markAllRead(currentChat.getJid());
            }
            if (message != null) {
                messageAdapter.addItem(message);
            }
        }

        enableSendButton();
    }

    /**
     * Runs on the UI thread with the loader's results. It sets the background and messages,
     * scrolls to the target, and creates the history and file-transfer fragments once each. It
     * then lays out the sticker buttons, header title and voice panel height, and registers the
     * receivers.
     */
    private void applyConversationData(Bitmap bitmap, String displayName, List<ZangiMessage> list) {
        Activity activity = getActivity();
        if (activity == null || this == null) return;

        if (bitmap != null) {
            backgroundImage.setImageBitmap(bitmap);
        }

        // setItems replaces the whole list with the loaded page, then the list scrolls to
        // scrollToMessageTime (-1 when none was given).
        messageAdapter.setItems(list);
        messageListFragment.scrollToMessage(scrollToMessageTime);

        // Created once per fragment. Later chat switches reuse it, and refreshHistory only pushes
        // new data into its adapter.
        if (isModernApi && historyFragment == null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            historyFragment = (ChatsTabFragment) Fragment.instantiate(getContext(), ChatsTabFragment.class
                    .getName());

            historyFragment.setItemListener(new ViewClickListener() {

                @Override
                public void onItemLongClick(View view, int position) {
                }

                @Override
                public void onItemClick(View view, int position) {
                    // Tapping a chat in the side list clears its unread count and un-deletes it.
                    // It switches chats only when the jid differs from the open one, then marks
                    // the new current chat read.
                    Object obj = historyFragment.getAdapter().getItem(position);
                    if (isModernApi && obj instanceof SmsConversation) {
                        SmsConversation chat = (SmsConversation) obj;
                        if (chat.getUnreadCount() > 0) {
                            chat.setUnreadCount(0);
                        }
                        chat.setDeleted(false);

                        if (!chat.getJid().equals(currentChat.getJid())) {
                            startChat(PhoneNumberUtils.getNumberFromJid(chat.getJid()), null);

                            markChatRead(currentChat);
                        }
                    }
                }
            });
            // Tells the history fragment not to add its own options menu items.
            final Bundle argument = new Bundle();
            argument.putBoolean("com.zalrebex.vauxtalk.HAS_OPTIONS_MENU", false);
            historyFragment.setArguments(argument);
            fragmentTransaction.add(R.id.msg_history_list_holder, historyFragment);
            // Allowing state loss keeps the commit from throwing when the loader's result arrives
            // after the activity has saved its state.
            fragmentTransaction.commitAllowingStateLoss();
        }
        // Setting up the tabs and click listeners is tied to this first-time block, so they are
        // set up once per fragment. Later tab rebuilds come only from stickersReadyReceiver.
        if (this.fileTransferFragment == null) {
            FragmentTransaction fragmentTransactionFile = getChildFragmentManager()
                    .beginTransaction();
            this.fileTransferFragment = (FileTransferFragment) Fragment
                    .instantiate(getActivity(),
                    FileTransferFragment.class.getName());
            fragmentTransactionFile.add(R.id.file_transver_layout,
                    this.fileTransferFragment);
            setupTabs();
            setClickListeners();
            fragmentTransactionFile.commitAllowingStateLoss();
        }

        // With stickers enabled, the store button and divider show. The settings button shows only
        // while stickersDownloaded is set and opens the drag-and-drop pack ordering screen. With
        // stickers disabled, all three are hidden.
        if (AppConstants.stickersEnabled) {
            this.addStickersGroupButton.setVisibility(View.VISIBLE);
            this.dividerLine.setVisibility(View.VISIBLE);
            this.addStickersGroupButton
                    .setOnClickListener(this.stickersClickListener);
            if (this.stickersDownloaded) {
                this.stickersSettingsButton.setVisibility(View.VISIBLE);
                this.stickersSettingsButton
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                if (stickersDownloaded) {
                                    Intent intent = new Intent(
                                            getActivity(),
                                            DragNDropListActivity.class);
                                    getActivity().startActivity(intent);
                                }
                            }
                        });
            } else {
                this.stickersSettingsButton.setVisibility(View.GONE);
            }
        } else {
            this.addStickersGroupButton.setVisibility(View.GONE);
            this.dividerLine.setVisibility(View.GONE);
            this.stickersSettingsButton.setVisibility(View.GONE);
        }

        if (this.headerListener != null) {
            String displayNameToSet = "";
            // A new chat gets an empty title. Any other chat shows the name the loader resolved.
            if (currentChat != null && !currentChat.isNewChat()) {
                displayNameToSet = displayName;
            }
            headerListener.setTitle(displayNameToSet);
        }


        updateAddContactMenu(this.addContactEnabled);

        // The voice panel gets the loaded panelHeight before any panel can open.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, this.panelHeight);

        voiceRecordingLayout.setLayoutParams(params);
        // Registered on every load. initChat always unregisters first, so each chat switch ends
        // with one set of receivers.
        this.registerReceivers();
        getSmsService().requestUserStatus();
        // Reuses the back handler to close the side actions panel if it is still open.
        onBackPressed();
    }


    /**
     * Sets the header subtitle from a status update, for one-to-one chats only. Status 1 shows
     * "online" in the main color. Status 0 shows the last-online time in gray. Status 2 shows the
     * tap-for-info text in gray. Any other status leaves the subtitle as it is.
     */
    private void updateContactStatus(InstantMessage instantMessage) {
        if (!this.currentChat.isGroup()) {
            int status = instantMessage.getStatus();
            if (status == 1) {
                if (this.headerListener != null) {
                    headerListener.setSubtitle(R.string.online, mainColor);
                }
            } else if (status == 0) {
                GregorianCalendar calendar = new GregorianCalendar();
                // getLastActivity is treated as seconds ago. Example: 120 gives a time 120 000 ms
                // before now, formatted as the last time online.
                calendar.setTime(new Date(System.currentTimeMillis() - instantMessage.getLastActivity() * 1000l));
                if (this.headerListener != null) {
                    headerListener.setSubtitleText(DateTimeUtils.formatLastOnline(calendar), grayColor);
                }
            } else if (status == 2) {
                if (this.headerListener != null) {
                    headerListener.setSubtitle(R.string.tab_for_info_contact, grayColor);
                }
            }
        }
    }


    /**
     * Starts a chat with one of a contact's numbers. Numbers are loaded from the system contacts
     * if the stored contact has none. A single number starts straight away, several open a picker
     * dialog, and none does nothing.
     */
    private void chooseContactNumber(Long contactId) {
        ZangiContact currentContact = getStorageService().getContactById(contactId);

        if (currentContact != null) {
            if (currentContact.getNumbers() == null || currentContact.getNumbers().size() == 0) {
                currentContact = ContactHelper.loadContactNumbers(ZangiApplication.getContext(), currentContact);
            }
            final String[] numbers = new String[currentContact.getNumbers().size()];
            for (int i = 0; i < currentContact.getNumbers().size(); i++) {
                ZangiNumber zangiNumber = currentContact.getNumbers().get(i);
                numbers[i] = zangiNumber.getNumber();
            }
            if (numbers.length > 0) {
                if (numbers.length == 1) {
                    boolean ok = startChat(numbers[0], currentContact);
                    if (isModernApi && ok) {
                        hideContactsList();
                    }
                } else {
                    final ZangiContact chosen = currentContact;
                    // The picker lists all numbers for a new chat, but only the contact's app
                    // numbers when a chat is already open.
                    AledtDialogAdapter adapter = new AledtDialogAdapter(
                            getActivity(),
                            currentContact,
                            currentChat.isNewChat()
                                    ? AledtDialogAdapter.NumberFilter.ALL
                                    : AledtDialogAdapter.NumberFilter.ZANGI_CONTACTS);
                    AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
                    builder.setTitle(R.string.choose_number);
                    builder.setAdapter(
                            adapter,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // The chosen index matches the numbers array, which the dialog
                                    // adapter is built from. If the start fails on newer APIs, the
                                    // contacts list stays open and status is not requested.
                                    boolean ok = startChat(numbers[arg1], chosen);
                                    if (isModernApi) {
                                        if (!ok) {
                                            return;
                                        }

                                        hideContactsList();
                                    }
                                    getSmsService().requestUserStatus();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    DialogUtils.styleDialog(dialog);
                }
            }
        }
    }

    /**
     * Dispatches a selection from the contacts picker. A String is a number the user typed. A Long
     * is a contact id.
     */
    private void handleClickCallback(Object clickCallBackObj) {
        if (clickCallBackObj instanceof String) {
            onNumberEntered((String) clickCallBackObj);
        } else if (clickCallBackObj instanceof Long) {
            chooseContactNumber((Long) clickCallBackObj);
        }
    }

    /**
     * Given to ContactsFragment in showContactsList. Every selection from the picker arrives here.
     */
    private ValueListener contactSelectListener = new ValueListener() {
        @Override
        public void accept(Object value) {
            handleClickCallback(value);
            Logger.i(logTag, "ClickCallBacksObj = " + value);


        }
    };

    /**
     * Sends a recorded voice clip as a file message. Both msg and msgInfo carry the duration in
     * seconds, and the id is "msgId" plus the caller's id. The send button is disabled while it
     * runs and re-enabled on every exit.
     */
    private void sendFileMessage(String aFileName, int aDuration, String aMsgId) {
        disableSendButton();

        currentChat = getSmsService().getCurrentConversation();

        if (!isNumberValid() || currentChat == null) {
            enableSendButton();
            return;
        }

        ZangiMessageFile message = new ZangiMessageFile();
        message.setTo(currentChat.getJid());
        message.setChat(currentChat.getJid());
        message.setIncoming(false);
        message.setGroup(currentChat.isGroup());
        message.setFilePath(aFileName);
        message.setTime(System.currentTimeMillis());
        message.setMsg(String.valueOf(aDuration));
        message.setMsgInfo(String.valueOf(aDuration));
        message.setMsgId("msgId" + aMsgId);
        message.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_VOICE);

        getSmsService().sendVoiceMessage(message);

        enableSendButton();
        v.a("Send file", x.Info);
    }


    /**
     * Shows a three-button confirm for a recipient flagged as not a user. "Send" delivers the text
     * by sendGsmMessage, "invite" sends an invite SMS, and "cancel" does nothing.
     */
    private void showNotZangiDialog(final String number, final String text, final String jid) {

        final DialogInterface.OnClickListener notZangiSendClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        final DialogInterface.OnClickListener notZangiSendSmsClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendGsmMessage(number, text, jid);
            }
        };
        final DialogInterface.OnClickListener notZangiInviteSmsClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendInviteSms(number);
            }
        };
        DialogUtils.showConfirmDialog(getActivity(), R.string.titel_not_zangi_number, R.string.send_GSM_message,
                R.string.send, R.string.invite_btn, R.string.cancel, notZangiSendSmsClickListener, notZangiInviteSmsClickListener, notZangiSendClickListener, true);
    }

    /**
     * Toggles the emoji and sticker panel, only while the number is VALID. An open panel closes
     * and the keyboard returns. Otherwise the voice or file panel closes, the keyboard hides, and
     * the panel slides in 100 ms later through visibilityTimer.
     */
    private void toggleEmotionsPanel() {
        updateSendVisibility();
        if (this.numberStatus == NumberStatus.VALID) {
            if (!currentChat.isNewChat()) {
                messageInput.requestFocus();
            }
            if (emotionsTabLayout.isShown()) {
                hideEmotionsPanel();
                showKeyboard(messageInput);
            } else {
                if (voiceRecordingLayout.isShown()) {
                    hideVoicePanel();
                } else if (fileTransferLayout.isShown()) {
                    hideFileTransferPanel();
                }
                // ADJUST_NOTHING stops the window from resizing while the keyboard goes away and
                // the panel takes its place. showPanelAnimated switches back to ADJUST_RESIZE.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                hideKeyboard(messageInput);

                if (visibilityTimer == null) {
                    visibilityTimer = new NamedTimer("set visibility timer");
                }
                emotionsButton.setImageResource(R.drawable.chat_keyboard);
                visibilityTimer.schedule(createShowPanelTask(emotionsTabLayout), 100);
            }
        }
    }

    /**
     * Same toggle as toggleEmotionsPanel, for the file transfer panel. The voice panel is closed
     * even when the number is not valid, and the toggle button switches between its default icon
     * and the keyboard icon.
     */
    private void toggleFileTransferPanel() {
        if (voiceRecordingLayout.isShown()) {
            hideVoicePanel();
            updateSendVisibility();
        }

        if (this.numberStatus == NumberStatus.VALID) {
            if (!currentChat.isNewChat()) {
                messageInput.requestFocus();
            }
            if (fileTransferLayout.isShown()) {
                hideFileTransferPanel();
                showKeyboard(messageInput);
                stickersToggleButton.setImageResource(R.drawable.conversation_tab_tiuter_unselected);
            } else {
                if (emotionsTabLayout.isShown()) {
                    hideEmotionsPanel();

                }
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                hideKeyboard(messageInput);
                if (visibilityTimer == null) {
                    visibilityTimer = new NamedTimer("set visibility timer");
                }
                stickersToggleButton.setImageResource(R.drawable.chat_keyboard);
                visibilityTimer.schedule(createShowPanelTask(fileTransferLayout), 100);
            }
        }
    }

    /**
     * Run by the send button. It hides the voice panel and, when the number is VALID, sends the
     * typed text as action 0.
     */
    private void hideRecordingPanel() {
        voiceRecordingLayout.setVisibility(View.GONE);
        if (this.numberStatus == NumberStatus.VALID) {
            handleActionClick(0, null, "", 0, "", "", 0d, 0d);
        }
    }

    /**
     * Runs on microphone taps. It is refused during any AV session and does nothing while the
     * input has text. Otherwise it swaps whichever panel is open for the voice panel, or toggles
     * the voice panel against the keyboard when no panel is open.
     */
    private void onVoiceButtonClicked() {
        if (AvSession.getSessionCount() > 0) {
            showToast(R.string.is_on_anoter_call);
        } else {
            if (messageInput.getText().length() == 0) {
                if (emotionsTabLayout.isShown()) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    emotionsButton.setImageResource(R.drawable.emotions_functional);
                    // The open panel slides down by its own height over 300 ms, and the swap to
                    // the voice panel happens only in onAnimationEnd.
                    Animation animation = new TranslateAnimation(0, 0, 0, emotionsTabLayout.getHeight());
                    animation.setDuration(300);

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            v.a("Show extra tab panel", x.Info);
                            final Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        emotionsTabLayout.setVisibility(View.GONE);
                                        fileTransferLayout.setVisibility(View.GONE);
                                        voiceRecordingLayout.setVisibility(View.VISIBLE);
                                        recordButton.setTouchListener(recordTouchListener);
                                        hideKeyboard(messageInput);
                                        sendVoiceButton.setImageResource(R.drawable.chat_keyboard);
                                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                    }
                                });
                            }
                        }
                    });
                    emotionsTabLayout.startAnimation(animation);
                } else if (fileTransferLayout.isShown()) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                    Animation animation = new TranslateAnimation(0, 0, 0, fileTransferLayout.getHeight());
                    animation.setDuration(300);

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            v.a("Show extra tab panel", x.Info);
                            final Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (emotionsTabLayout.isShown()) {
                                            hideEmotionsPanel();
                                        }

                                        if (fileTransferLayout.isShown()) {
                                            hideFileTransferPanel();
                                        }

                                        if (voiceRecordingLayout.isShown()) {
                                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                            hideVoicePanel();
                                            showKeyboard(messageInput);
                                        } else {
                                            // Reached when the file panel has closed and the voice
                                            // panel was not open. It shows the voice panel and
                                            // re-attaches the record listener.
                                            fileTransferLayout.setVisibility(View.GONE);
                                            voiceRecordingLayout.setVisibility(View.VISIBLE);
                                            recordButton.setTouchListener(recordTouchListener);
                                            hideKeyboard(messageInput);
                                            sendVoiceButton.setImageResource(R.drawable.chat_keyboard);
                                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                        }
                                    }
                                });
                            }
                        }
                    });
                    fileTransferLayout.startAnimation(animation);
                } else {
                    getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    hideKeyboard(messageInput);
                    // With no panel open, the voice panel toggles. Opening it re-attaches the
                    // record listener. Closing it restores the mic icon and the resize mode and
                    // brings back the keyboard.
                    if (voiceRecordingLayout.getVisibility() == View.GONE) {
                        sendVoiceButton.setImageResource(R.drawable.chat_keyboard);
                        hideKeyboard(messageInput);
                        voiceRecordingLayout.setVisibility(View.VISIBLE);
                        recordButton.setTouchListener(recordTouchListener);
                    } else {
                        sendVoiceButton.setImageResource(R.drawable.mic_icon);
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        hideVoicePanel();
                        showKeyboard(messageInput);
                    }
                }
            }
        }
    }

    /**
     * Returns true if it closed a panel, checking emoji, then file, then voice. The keyboard is
     * hidden in every case, including when it returns false.
     */
    public boolean closeOpenPanel() {
        // if panel is opened, close it
        hideKeyboard(messageInput);
        if (isEmotionsShown()) {
            hideEmotionsPanel();

            return true;
        }
        if (isFileTransferShown()) {
            hideFileTransferPanel();
        } else if (isVoiceShown()) {
            hideVoicePanel();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Creates the typing timer once and keeps it until onDetach. Calls made while it exists only
     * update the timestamps it reads.
     */
    private void startTypingTimer() {
        if (typingTimer == null) {
            typingTimer = new NamedTimer("Typing timer");
            typingTask = new TimerTask() {
                @Override
                public void run() {
                    // Expire the remote typing indicator and our own typing state
                    if (remoteTypingTime > 0 && System.currentTimeMillis() - remoteTypingTime >= 37500) {
                        // Remote expiry takes priority. In a tick where it fires, the local typing
                        // check waits for the next tick, 5 s later.
                        postTypingState(-1);
                        remoteTypingTime = -1;
                    } else if (lastInputTime > 0 && System.currentTimeMillis() - lastInputTime >= 5000) {
                        getSmsService().sendTyping(false);
                        lastInputTime = -1;
                    }
                }
            };
            // First run after 5 s, then every 5 s. Example: the peer starts typing at time 0, so
            // the indicator is hidden on the first tick at least 37.5 s later, at most 5 s after
            // that point.
            typingTimer.schedule(typingTask, 5000, 5000);
        }
    }

    /**
     * Counts a panel as open only when it is shown and taller than 12 px. One still in layout with
     * a smaller height counts as closed.
     */
    public boolean isEmotionsShown() {
        return emotionsTabLayout.isShown() && emotionsTabLayout.getHeight() > 12;
    }

    public boolean isFileTransferShown() {
        return fileTransferLayout.isShown() && fileTransferLayout.getHeight() > 12;
    }

    public boolean isVoiceShown() {
        return voiceRecordingLayout.isShown() && voiceRecordingLayout.getHeight() > 12;
    }

    /**
     * Builds every receiver and registers it on the activity. Each one is matched to an action
     * string, and onReceive runs on the main thread.
     */
    private void registerReceivers() {
        this.messageUpdateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // On a message update for the open chat, the list refreshes that one message if
                // storage has it. Otherwise it clears the typing indicator and reloads the latest
                // 50 messages.
                String chatJid = intent.getStringExtra("jid");
                String messageId = intent.getStringExtra("msgId");
                if (chatJid != null && currentChat != null
                        && currentChat.getJid() != null
                        && currentChat.getJid().equals(chatJid)) {
                    ZangiMessage message = getStorageService().getMessageById(messageId);
                    if (CallingFragmentActivity.sInstance == null
                            || PhoneScreenUtils.chatOpenedFromCall) {
                        getStorageService().markAllRead(currentChat.getJid());
                    }
                    if (message != null) {
                        updateMessage(message);
                    } else {
                        remoteTypingTime = -1;
                        postTypingState(-1);
                        messageAdapter.setItems(loadMessages(currentChat.getJid(), 50, 0, scrollToMessageTime));
                    }
                }
            }
        };
        this.downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Listens on the sticker download action. When download_complite is set with a
                // non-empty msg_id, that message is re-read from storage and redrawn.
                if (intent.getBooleanExtra("download_complite", false)) {
                    String messageId = intent.getStringExtra("msg_id");
                    if (messageId != null && messageId.length() > 0) {
                        ZangiMessage message = getStorageService().getMessageById(messageId);
                        if (message != null) {
                            updateMessage(message);
                        }
                    }
                }
            }

        };

        this.stickersReadyReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A ready sticker pack reloads the pack list and rebuilds all tabs, so the new
                // pack's tab appears.
                if (intent.getBooleanExtra(
                        AppConstants.updateViewAfterDownloadAction, false)) {
                    stickerPacks = getStickerService().getStickerPacks();
                    setupTabs();
                }
            }
        };

        this.makeCallReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Both branches call startCallByNumber with the same CALL_PHONE_NUMBER extra. The
                // VIDEO_CALL flag only decides the value passed to setFavoritesOnly before it.
                if (!arg1.getBooleanExtra("com.zalrebex.vauxtalk.VIDEO_CALL", false)) {
                    setFavoritesOnly(false);
                    startCallByNumber(arg1.getStringExtra("com.zalrebex.vauxtalk.CALL_PHONE_NUMBER"));
                } else {
                    setFavoritesOnly(true);
                    startCallByNumber(arg1.getStringExtra("com.zalrebex.vauxtalk.CALL_PHONE_NUMBER"));
                }
            }
        };

        this.callNumberReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Without callBackKey the number is dialed through makeCall2. With it,
                // showIncomingCall shows progress while makeCallBack runs.
                if (!arg1.getBooleanExtra(AppConstants.callBackKey, false)) {
                    makeCall2(arg1.getStringExtra("com.zalrebex.vauxtalk.CALL_PHONE_NUMBER"));
                } else {
                    showIncomingCall(arg1.getStringExtra("com.zalrebex.vauxtalk.CALL_PHONE_NUMBER"));
                }
            }
        };

        instantSeenReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String chatJid = intent.getStringExtra("jid");
                String messageId = intent.getStringExtra("msgId");
                // A jid with no '@' gets a fixed domain suffix so it compares equal to the full
                // jid stored on currentChat.
                if (chatJid != null && !chatJid.contains("@")) {
                    chatJid += "@msg.chat.example";
                }
                if (chatJid != null && currentChat != null
                        && currentChat.getJid() != null
                        && currentChat.getJid().equals(chatJid)) {
                    ZangiMessage message = getStorageService().getMessageById(messageId);
                    if (CallingFragmentActivity.sInstance == null
                            || PhoneScreenUtils.chatOpenedFromCall) {
                        getStorageService().markAllRead(currentChat.getJid());
                    }
                    if (message != null) {
                        updateMessage(message);
                    } else {
                        remoteTypingTime = -1;
                        postTypingState(-1);
                        messageAdapter.setItems(loadMessages(currentChat.getJid(), 50, 0, scrollToMessageTime));
                    }
                }
                // The side history list is also reloaded when it is open, so read state there
                // matches.
                if (actionsView != null &&
                        actionsView.isActionsShown()) {
                    refreshHistory();
                }
            }
        };
        this.voiceMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                Logger.i(logTag, "voiceMsgUpdateResiver");
                // Any voice message state change redraws the playable rows.
                messageAdapter.updatePlayItems();
            }
        };

        this.messageReceivedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ZangiMessage message = (ZangiMessage) intent.getSerializableExtra("message");
                // Only a message from the open, non-new chat is added straight to the list. Adding
                // it also clears the typing indicator and marks the chat read. Any other message
                // plays the incoming sound only if the chat sound setting is on.
                if (message != null && currentChat != null && !currentChat.isNewChat()
                        && currentChat.getJid().equals(message.getFrom())) {

                    if (currentChat.getJid().equals(message.getFrom())) {
                        remoteTypingTime = -1;
                        postTypingState(-1);
                        messageAdapter.addItem(message);
                        markChatRead(currentChat);
                    } else {
                        remoteTypingTime = -1;
                        postTypingState(-1);
                        messageAdapter.setItems(loadMessages(currentChat.getJid(), 50, 0, scrollToMessageTime));
                        if (CallingFragmentActivity.chatScreenButtonsState && getActivity() != null) {
                            Intent show = new Intent(AppConstants.showChatInVideoCallAction).putExtra("com.zalrebex.vauxtalk.user_jid", currentChat.getJid()).putExtra("show", false);
                            getActivity().sendBroadcast(show);
                            Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "CHATfalse");
                        }
                    }

                } else {
                    if (getAccountManager().getBoolean(AppConstants.chatSettingsSoundKey, false)) {
                        getPlaybackService().playIncomingSound();
                    }
                }

            }
        };

        this.messageSendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onIncomingMessage(intent);
            }
        };

        // Hides the emoji panel, or otherwise the file panel, at once and without animation. The
        // voice panel is not touched.
        this.hidePanelsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent arg1) {
                if (emotionsTabLayout.isShown()) {
                    emotionsTabLayout.setVisibility(View.GONE);
                    emotionsButton.setImageResource(R.drawable.emotions_functional);
                } else if (fileTransferLayout.isShown()) {
                    fileTransferLayout.setVisibility(View.GONE);
                }
            }
        };

        this.notZangiUserReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // The serialized extra only supplies the message id. The stored copy is then read
                // to get the recipient and text.
                ZangiMessage message = getStorageService().getMessageById(
                        ((ZangiMessage) arg1.getSerializableExtra("com.zalrebex.vauxtalk.SERIALIZABLE_OBJECT")).getMsgId());
                // With GSM messages disabled, the id is still recorded, so turning the setting on
                // later does not show dialogs for messages already seen.
                if (AppConstants.gsmMessagesEnabled) {
                    if (!lastMessageId.equals(message.getMsgId())) {
                        lastMessageId = message.getMsgId();
                        showNotZangiDialog(PhoneNumberUtils.getNumberFromJid(message.getTo()),
                                message.getMsg(),
                                message.getTo());
                    }
                } else {
                    if (!lastMessageId.equals(message.getMsgId())) {
                        lastMessageId = message.getMsgId();
                    }
                }
            }
        };

        this.newConversationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Resolves first so numberStatus is set. It then clears the service's current
                // conversation, and startChat builds a fresh one; startChat skips a second resolve
                // because the status is VALID.
                String numberToCall = arg1.getStringExtra("com.zalrebex.vauxtalk.CALL_PHONE_NUMBER");
                numberToCall = resolveNumber(numberToCall);

                if (isNumberValid()) {
                    getSmsService().setCurrentConversation((SmsConversation) null);
                    startChat(numberToCall, null);
                }
            }
        };

        this.fileSendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Files arrive as a serialized ZangiMessageFile and pass through the size check
                // before sending.
                ZangiMessageFile messageFile = (ZangiMessageFile) intent.getSerializableExtra(AppConstants.messageFileKey);
                sendFileIfSmall(messageFile);
            }
        };

        this.instantMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isBlocked = false;
                int typingState = intent.getIntExtra("com.zalrebex.vauxtalk.typing", -1);
                InstantMessage instantMessage = (InstantMessage) intent.getSerializableExtra("com.zalrebex.vauxtalk.INST_MESSAGE_OBJECT");
                // A state of -1 means no typing and clears the timestamp. State 0 backdates the
                // timestamp by 27.5 s so the indicator expires about 10 s later. Any other value
                // stamps the current time.
                if (typingState != -1) {
                    if (typingState == 0) {
                        remoteTypingTime = System.currentTimeMillis() - 27500;
                    } else {
                        remoteTypingTime = System.currentTimeMillis();
                    }
                    startTypingTimer();
                } else {
                    remoteTypingTime = -1;
                }
                Logger.d("TIMER_TYPING", "TYPING TIME ======" + remoteTypingTime);
                Logger.d("TIMER_TYPING", "TYPING STATUS ======" + typingState);
                // A blocked peer's status and typing updates are dropped. The timestamps above are
                // still updated.
                if (currentChat != null && currentChat.getNumber() != null
                        && NotificationController.getInstance2().getBlockService().getBlockedNumber(currentChat.getNumber()) != null) {
                    isBlocked = true;
                }
                // Status is applied only when the update's alias equals the open chat's number.
                if (instantMessage != null && currentChat != null && currentChat.getNumber() != null
                        && currentChat.getNumber().equals(instantMessage.getAlias()) && !isBlocked) {
                    updateContactStatus(instantMessage);
                    Logger.d(logTag, "!!!!!isOnline=" + instantMessage.getStatus());
                }
                if (!isBlocked) {
                    // Passed to updateRecordingAnimation. 1 shows and starts the box animation, 0
                    // stops it but leaves it visible, and -1 hides it.
                    postTypingState(typingState);
                }
            }
        };

        this.contactListUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Re-reads the open chat's contact after a contact list change to refresh the
                // title and the add-contact item.
                updateContactInfo(currentChat.getNumber());
            }
        };

        this.profilePictureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                String userNumber = arg1.getStringExtra("com.zalrebex.vauxtalk.PROFILE_PICTURE_USER_NUMBER");

                // Only a picture change for the open chat's number refreshes its contact info.
                if (currentChat != null && userNumber != null && userNumber.equals(currentChat.getNumber())) {
                    updateContactInfo(currentChat.getNumber());
                }
            }
        };

        this.loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // After login, status is requested again for the open chat.
                getSmsService().requestUserStatus();
            }
        };

        this.videoCompressionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                // Reports compression progress for one message id. Progress defaults to -1 when
                // the extra is absent.
                MessagingService.MediaFileState mediaFileProgress = (MessagingService.MediaFileState) intent.getSerializableExtra("com.zalrebex.vauxtalk.MEDIA_FILE_STATE");
                int progress = intent.getIntExtra("com.zalrebex.vauxtalk.MEDIA_FILE_PROGRESS", -1);
                String messageId = intent.getStringExtra("com.zalrebex.vauxtalk.MESSAGE_ID");

                messageAdapter.updateVideoCompressionItem(messageId, mediaFileProgress, progress);
            }
        };

        this.mediaTransferReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                MessagingService.MediaFileState mediaFileProgress = (MessagingService.MediaFileState) intent.getSerializableExtra("com.zalrebex.vauxtalk.MEDIA_FILE_STATE");
                int progress = intent.getIntExtra("com.zalrebex.vauxtalk.MEDIA_FILE_PROGRESS", -1);
                String messageId = intent.getStringExtra("com.zalrebex.vauxtalk.MESSAGE_ID");

                // The same receiver is registered for both the download and the upload actions,
                // and both feed updateVideoDownloadItem.
                messageAdapter.updateVideoDownloadItem(messageId, mediaFileProgress, progress);
            }
        };

        this.fullMemoryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                showErrorDialog(R.string.full_memory_text);

            }
        };

        // Every receiver is registered on the activity. unregisterReceivers must use the same
        // activity to remove them.
        getActivity().registerReceiver(this.contactListUpdateReceiver, new IntentFilter("com.zalrebex.vauxtalk.updateContactListUI"));
        getActivity().registerReceiver(this.profilePictureReceiver, new IntentFilter("com.zalrebex.vauxtalk.PROFILE_PICTURE_INTENT"));
        getActivity().registerReceiver(this.downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));
        getActivity().registerReceiver(this.stickersReadyReceiver, new IntentFilter(AppConstants.stickerBucketIsReadyAction));
        getActivity().registerReceiver(this.loginReceiver, new IntentFilter("com.zalrebex.vauxtalk.LOGIN_SUCCESS"));
        getActivity().registerReceiver(this.notZangiUserReceiver, new IntentFilter("com.zalrebex.vauxtalk.NOT_ZANGI_USER"));
        getActivity().registerReceiver(this.messageReceivedReceiver, new IntentFilter("com.zalrebex.vauxtalk.XMPP_MESSAGES_RECEIVED"));
        getActivity().registerReceiver(this.messageUpdateReceiver, new IntentFilter("com.zalrebex.vauxtalk.XMPP_MESSAGES_UPDATE"));
        getActivity().registerReceiver(this.messageSendReceiver, new IntentFilter("com.zalrebex.vauxtalk.XMPP_MESSAGES_SEND"));
        // Registered with MAKE_CALL_PERMISSION as the broadcaster permission, so only senders
        // holding it can trigger calls here.
        getActivity().registerReceiver(this.makeCallReceiver, new IntentFilter("com.zalrebex.vauxtalk.MAKE_CALL_RECIVER"), AppConstants.MAKE_CALL_PERMISSION, null);
        getActivity().registerReceiver(this.callNumberReceiver, new IntentFilter(AppConstants.callBackCallOutReceiverAction), AppConstants.MAKE_CALL_PERMISSION, null);
        getActivity().registerReceiver(this.newConversationReceiver, new IntentFilter("com.zalrebex.vauxtalk.START_NEW_CONVERSATION"));
        getActivity().registerReceiver(this.hidePanelsReceiver, new IntentFilter(AppConstants.hidePanelsAction));
        getActivity().registerReceiver(this.fileSendReceiver, new IntentFilter("com.zalrebex.vauxtalk.XMPP_FILE_SEND"));
        getActivity().registerReceiver(this.instantMessageReceiver, new IntentFilter("com.zalrebex.vauxtalk.INST_MESSAGES_RECEIVED"));
        getActivity().registerReceiver(this.instantSeenReceiver, new IntentFilter("com.zalrebex.vauxtalk.INST_SEEN"));
        getActivity().registerReceiver(this.voiceMessageReceiver, new IntentFilter("com.zalrebex.vauxtalk.VOICE_MSG_UPDATE"));
        getActivity().registerReceiver(this.videoCompressionReceiver, new IntentFilter("com.zalrebex.vauxtalk.MEDIA_FILE_CONVERT"));
        getActivity().registerReceiver(this.mediaTransferReceiver, new IntentFilter("com.zalrebex.vauxtalk.MEDIA_FILE_DOWNLOAD"));
        getActivity().registerReceiver(this.mediaTransferReceiver, new IntentFilter("com.zalrebex.vauxtalk.MEDIA_FILE_UPLOAD"));
        getActivity().registerReceiver(this.fullMemoryReceiver, new IntentFilter("com.zalrebex.vauxtalk.FULL_MEMORY"));
    }

    /**
     * Re-applies the chosen app language, or the device language when "default" is stored.
     * Landscape sets the emoji and voice panels to 7/8 of panelHeight; portrait restores the full
     * height and removes the editor action listener. Both restart keyboard input.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String languageCode = getAccountManager().getString(AppConstants.languageCodeKey, "default");
        if (!languageCode.equals("default")) {
            MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), languageCode);
        } else {
            MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), Locale.getDefault().getLanguage());
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, this.panelHeight - this.panelHeight / 8);
            emotionsTabLayout.setLayoutParams(params);
            voiceRecordingLayout.setLayoutParams(params);
            emotionsTabLayout.requestLayout();
            emotionsTabLayout.invalidate();
            restartKeyboardInput(messageInput);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            messageInput.setOnEditorActionListener(null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, this.panelHeight);
            emotionsTabLayout.setLayoutParams(params);
            voiceRecordingLayout.setLayoutParams(params);
            emotionsTabLayout.requestLayout();
            emotionsTabLayout.invalidate();
            restartKeyboardInput(messageInput);
        }
    }

    /**
     * Inflates the main menu and, while the menu is enabled, captures the call and add-contact
     * items with the stored visibility flags.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        if (optionsMenuEnabled && menu != null) {
            Logger.i(logTag, "CHAT_MENUonCreateOptionsMenu");
            callMenuItem = menu.findItem(R.id.contact_call_button).setVisible(callEnabled);
            addContactMenuItem = menu.findItem(R.id.add_contact_button).setVisible(addContactEnabled);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Does nothing without a current chat. Call is refused during any AV session. Otherwise it
     * closes an open calling screen and dials the chat number with a "+" prefix, storing the
     * dialed number in the account settings. Add-contact opens the native contact editor for the
     * chat number.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (currentChat == null) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.contact_call_button:
                if (AvSession.getSessionCount() > 0)
                    showToast(R.string.is_on_anoter_call);
                else {
                    if (CallingFragmentActivity.sInstance != null) {
                        CallingFragmentActivity.sInstance.finish();
                    }
                    setFavoritesOnly(false);
                    startCallByNumber("+" + currentChat.getNumber());
                    getAccountManager().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "+" + currentChat.getNumber());
                }
                break;
            case R.id.add_contact_button:
                ((AbstractZangiActivity) getActivity()).startNativeContactActivity(true, currentChat.getNumber());
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters each non-null receiver, then sets them all to null. A second call, or a call
     * before registerReceivers, does nothing. initChat relies on this when it calls it first.
     */
    private void unregisterReceivers() {
        if (this.contactListUpdateReceiver != null) {
            getActivity().unregisterReceiver(this.contactListUpdateReceiver);
        }
        if (this.profilePictureReceiver != null) {
            getActivity().unregisterReceiver(this.profilePictureReceiver);
        }
        if (this.downloadReceiver != null) {
            getActivity().unregisterReceiver(this.downloadReceiver);
        }
        if (this.stickersReadyReceiver != null) {
            getActivity().unregisterReceiver(this.stickersReadyReceiver);
        }
        if (this.loginReceiver != null) {
            getActivity().unregisterReceiver(this.loginReceiver);
        }
        if (this.notZangiUserReceiver != null) {
            getActivity().unregisterReceiver(this.notZangiUserReceiver);
        }
        if (this.messageReceivedReceiver != null) {
            getActivity().unregisterReceiver(this.messageReceivedReceiver);
        }
        if (this.messageUpdateReceiver != null) {
            getActivity().unregisterReceiver(this.messageUpdateReceiver);
        }
        if (this.messageSendReceiver != null) {
            getActivity().unregisterReceiver(this.messageSendReceiver);
        }
        if (this.makeCallReceiver != null) {
            getActivity().unregisterReceiver(this.makeCallReceiver);
        }
        if (this.callNumberReceiver != null) {
            getActivity().unregisterReceiver(this.callNumberReceiver);
        }
        if (this.newConversationReceiver != null) {
            getActivity().unregisterReceiver(this.newConversationReceiver);
        }
        if (this.hidePanelsReceiver != null) {
            getActivity().unregisterReceiver(this.hidePanelsReceiver);
        }
        if (this.fileSendReceiver != null) {
            getActivity().unregisterReceiver(this.fileSendReceiver);
        }
        if (this.instantMessageReceiver != null) {
            getActivity().unregisterReceiver(this.instantMessageReceiver);
        }

        if (this.instantSeenReceiver != null) {
            getActivity().unregisterReceiver(this.instantSeenReceiver);
        }

        if (voiceMessageReceiver != null) {
            getActivity().unregisterReceiver(this.voiceMessageReceiver);
        }

        if (this.videoCompressionReceiver != null) {
            getActivity().unregisterReceiver(this.videoCompressionReceiver);
        }

        if (this.mediaTransferReceiver != null) {
            getActivity().unregisterReceiver(this.mediaTransferReceiver);
        }
        if (this.fullMemoryReceiver != null) {
            getActivity().unregisterReceiver(this.fullMemoryReceiver);
        }
        contactListUpdateReceiver = profilePictureReceiver = downloadReceiver = stickersReadyReceiver = null;
        loginReceiver = notZangiUserReceiver = messageReceivedReceiver = messageUpdateReceiver = null;
        messageSendReceiver = makeCallReceiver = callNumberReceiver = newConversationReceiver = null;
        hidePanelsReceiver = fileSendReceiver = instantMessageReceiver = instantSeenReceiver = null;
        voiceMessageReceiver = videoCompressionReceiver = mediaTransferReceiver = fullMemoryReceiver = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.d(this.logTag, "!!!!!!!!LOW MEMORY!!!!!!!!");
    }

    /**
     * Cancels the panel timer, interrupts the loader so it posts nothing, and removes all
     * receivers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.visibilityTimer != null) {
            this.visibilityTimer.cancel();
            this.visibilityTimer = null;
        }

        if (this.loaderThread != null) {
            loaderThread.interrupt();
        }
        this.unregisterReceivers();
    }

    /**
     * The typing timer is cancelled and set back to null, so a later startTypingTimer would create
     * a new one. Open dialogs are dismissed.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
        DialogUtils.dismissDialogs();
    }

    /**
     * Cancels the pending read marking and closes any open panel. Voice closing dispatches a
     * synthetic release that ends a recording in progress. It also sends "not typing", detaches
     * the recorder, stops playback and resets the main tab position to 0.
     */
    @Override
    public void onPause() {

        readTimer.cancel();
        readTimer = null;

        if (emotionsTabLayout.isShown()) {
            emotionsButton.setImageResource(R.drawable.emotions_functional);
            emotionsTabLayout.setVisibility(View.GONE);
        }
        if (fileTransferLayout.isShown()) {
            hideFileTransferPanel();
            fileTransferLayout.setVisibility(View.GONE);
        }
        if (voiceRecordingLayout.isShown()) {
            hideVoicePanel();
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Clears views still running removal animations, so none stay visible when the screen
        // comes back.
        this.messageListFragment.getListView().clearDisappearingChildren();
        getSmsService().sendTyping(false);

        recordButton.setMediaRecorder(null);

        getVoiceMessageManager().stopPlayback();
        MainZangiActivity.getArguments().putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 0);
        super.onPause();
    }

    /**
     * Makes the open chat current in the SMS service again and applies group-chat rules. It closes
     * every panel, sets the orientation and schedules read marking one second later. Then it
     * restarts the keyboard and requests status (except for a new chat) and refreshes read and
     * blocked state.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.d(this.logTag, "onResume!!!!!");
        Logger.i(this.logTag, "CHAT_MENUonResume!!!!");
        if (currentChat != null && currentChat.getJid() != null)
            getSmsService().setCurrentConversation(currentChat);

        ((LinearLayout) this.emotionsButton.getParent()).setVisibility(View.VISIBLE);
        // Group chats hide the whole row that contains the emotions button, turn off add-contact
        // and clear the subtitle.
        if (currentChat != null && currentChat.getNumber() != null && currentChat.isGroup()) {
            ((LinearLayout) this.emotionsButton.getParent()).setVisibility(View.GONE);
            addContactEnabled = false;
            updateAddContactMenu(addContactEnabled);
            if (headerListener != null) {
                headerListener.setSubtitleText(null, grayColor);
            }
        }

        emotionsTabLayout.setVisibility(View.GONE);
        fileTransferLayout.setVisibility(View.GONE);
        voiceRecordingLayout.setVisibility(View.GONE);
        // A chat opened from a call is forced to portrait. Otherwise a leftover portrait lock is
        // released, and any other requested orientation is kept.
        if (PhoneScreenUtils.chatOpenedFromCall) {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        readTimer = new NamedTimer("Chat read timer");
        TimerTask readTask = new TimerTask() {

            @Override
            public void run() {
                // Same read rule as the receivers: it marks read, hides the notification and
                // refreshes the badge only when no call screen is open or the chat came from a
                // call.
                Logger.d(logTag, "!!!!!CallingFragmentActivity.chatScreenButtonsState=" + CallingFragmentActivity.chatScreenButtonsState);
                if (PhoneScreenUtils.chatOpenedFromCall
                        || CallingFragmentActivity.sInstance == null) {
                    getStorageService().markAllRead(currentChat.getJid());
                    getVauxApp().hideNotification(currentChat.getJid());
                    getActivity().sendBroadcast(new Intent("com.zalrebex.vauxtalk.ScreenTabSms.badge"));
                }
            }
        };
        readTimer.schedule(readTask, 1000);
        if (currentChat == null || !currentChat.isNewChat()) {
            restartKeyboardInput(messageInput);
            getSmsService().requestUserStatus();
        }

        markChatRead(currentChat);
        updateBlockedState();
    }

    /**
     * The panel is set to GONE at once; the 100 ms slide by its height is only a visual exit.
     */
    public void hideEmotionsPanel() {
        emotionsButton.setImageResource(R.drawable.emotions_functional);
        Animation animation = new TranslateAnimation(0, 0, 0, emotionsTabLayout.getHeight());
        animation.setDuration(100);
        emotionsTabLayout.setVisibility(View.GONE);
        emotionsTabLayout.startAnimation(animation);
    }

    public void hideFileTransferPanel() {
        Animation animation = new TranslateAnimation(0, 0, 0, fileTransferLayout.getHeight());
        animation.setDuration(100);
        stickersToggleButton.setImageResource(R.drawable.conversation_tab_tiuter_unselected);
        fileTransferLayout.setVisibility(View.GONE);
        fileTransferLayout.startAnimation(animation);
    }


    /**
     * Closes the voice panel and restores the mic icon. The record listener is removed so stray
     * touches on the hidden button start nothing.
     */
    public void hideVoicePanel() {
        // A synthetic ACTION_UP goes to the record button while its listener is still set, so an
        // active recording goes through the normal release path before the listener is cleared.
        recordButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis() + 5000, MotionEvent.ACTION_UP, 0, 0, 0));
        recordButton.setTouchListener(null);
        Animation animation = new TranslateAnimation(0, 0, 0, voiceRecordingLayout.getHeight());
        animation.setDuration(100);
        sendVoiceButton.setImageResource(R.drawable.mic_icon);
        voiceRecordingLayout.setVisibility(View.GONE);
        voiceRecordingLayout.startAnimation(animation);
    }

    /**
     * Hides the progress overlay and re-enables the home tabs and the main layout, undoing
     * showProgress.
     */
    protected void onProgressDone() {
        progressLayout.setVisibility(View.GONE);
        HomeActivity.tabLayout.setEnabled(true);
        setEnabledRecursive(mainLayout, true);

    }

    /**
     * Changes visibility only when the menu item exists. Before onCreateOptionsMenu it just logs,
     * and callEnabled carries the state until the menu is built.
     */
    void updateCallMenu(boolean enable) {
        if (callMenuItem != null) {
            callMenuItem.setVisible(enable);
            Logger.i(logTag, "CHAT_MENUOK Call item");
        } else {
            Logger.i(logTag, "CHAT_MENUnull Call item");
        }
    }


    /**
     * Passed to showUnblockConfirm by checkBlocked. A true result clears the adapter's blocked
     * state.
     */
    public interface BlockResultCallback {
        void onResult(boolean isBlock);
    }

    public boolean isMultiChat() {
        return (currentChat != null && currentChat.isGroup());
    }

    /**
     * Reads CallingFragmentActivity's static flag. initChat skips marking read and hiding
     * notifications while it is true.
     */
    public boolean isInVideo() {
        Logger.d(logTag, "isInVideo" + CallingFragmentActivity.chatScreenButtonsState);
        return CallingFragmentActivity.chatScreenButtonsState;
    }

    /**
     * Drives the frame animation in incrementingBoxView, which postTypingState uses as the peer's
     * typing indicator. State 0 stops the frames but leaves them visible, 1 shows and starts them,
     * and any other value hides and stops them.
     */
    public void updateRecordingAnimation(int state) {

        AnimationDrawable frameAnimation = (AnimationDrawable) incrementingBoxView.getDrawable();
        switch (state) {
            case 0:
                frameAnimation.stop();
                break;
            case 1:
                incrementingBoxLayout.setVisibility(View.VISIBLE);
                incrementingBoxView.setVisibility(View.VISIBLE);
                frameAnimation.start();
                break;
            default:
                incrementingBoxLayout.setVisibility(View.GONE);
                incrementingBoxView.setVisibility(View.GONE);
                frameAnimation.stop();
                break;
        }
    }

    public Long getChatId() {
        return currentChat != null ? currentChat.getContactId() : null;
    }

    public String getChatJid() {
        return currentChat != null ? currentChat.getJid() : null;
    }

    /**
     * Set by resolveNumber. INVALID means normalization failed. SAME_NUMBER means the number
     * equals the stored identity value. VALID lets sends and chat starts go ahead.
     */
    enum NumberStatus {
        VALID,
        INVALID,
        SAME_NUMBER
    }

    /**
     * Header supplied by the host through openChatConversation. Every use in this fragment checks
     * it for null first.
     */
    public interface ChatHeaderListener {
        void setTitle(String title);

        void setSubtitle(int titleId, int color);

        void setSubtitleText(String title, int color);

        View getHeaderView();
    }

    void updateAddContactMenu(boolean enable) {
        if (addContactMenuItem != null) {
            addContactMenuItem.setVisible(enable);
            Logger.i(logTag, "CHAT_MENUOK showAdContactIcon item");
        } else {
            Logger.i(logTag, "CHAT_MENUnull showAdContactIcon item");
        }
    }

    /**
     * Stores the header the host uses for title and subtitle and returns this fragment as the host
     * interface.
     */
    public ConversationActivity.ConversationHost openChatConversation(
            ChatHeaderListener headerListener) {
        this.headerListener = headerListener;
        return this;
    }

    /**
     * Re-reads the current conversation and sends "latitude*longitude" as the payload. Example:
     * latitude 40.1 and longitude 44.5 send "40.1*44.5". The returned message is added straight to
     * the list.
     */
    public void sendLocation(double longitude, double latitude) {
        disableSendButton();
        currentChat = getSmsService().getCurrentConversation();
        if (!isNumberValid()) {
            enableSendButton();
            return;
        }
        ZangiMessage message = getSmsService().sendLocationMessage(currentChat.getJid(), latitude + "*" + longitude, currentChat.isGroup(), "");
        messageAdapter.addItem(message);
        enableSendButton();
    }

    /**
     * Shows the progress overlay and hides it again only if makeCallBack reports it did not start.
     */
    public void showIncomingCall(String number) {
        showProgress(progressLayout, rootView, progressBar);
        if (!makeCallBack(number, progressLayout, rootView)) {
            onProgressDone();
        }
    }

    /**
     * Dials a number that normalizes with the zip code. It is refused with a toast when the signal
     * service is offline, and an invalid number gives an "invalid number" toast. The dialed number
     * is stored only when startCall returns a result.
     */
    public void makeCall2(String number) {
        if (PhoneNumberUtils.normalizeNumber(number, getZipCode()) != null) {
            if (!getSignalState().isOnline()) {
                showToast(R.string.not_connected_system_error);
            } else {
                getAccountManager().putBoolean("CALL_OUT_ACTION", true);
                if (startCall(number, PhoneNumberUtils.normalizeNumber(number, getZipCode()), true) != null) {
                    getAccountManager().setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
                }
            }
        } else {
            showToast(R.string.invalid_number);
        }
    }

    /**
     * Sends by action code: 0 typed text, 1 file, 2 voice clip, 3 sticker, 4 location. Other codes
     * send nothing. Every code then updates the side history.
     */
    public void handleActionClick(
            int action,
            ZangiMessageFile messageFile,
            String filePath,
            int duration,
            String aMsgId,
            String aStickerPath,
            double longitude, double latitude) {
        switch (action) {
            case 0:
                sendTextMessage();
                break;
            case 1:
                sendFile(messageFile);
                break;
            case 2:
                sendFileMessage(filePath, duration, aMsgId);
                break;
            case 3:
                sendStickerMessage(aStickerPath);
                break;
            case 4:
                sendLocation(longitude, latitude);
                break;
            default:
                break;
        }
        // If the top history entry is another chat, the whole list reloads. If it is this chat,
        // only that row is replaced with the last stored conversation. An empty list also reloads.
        if (isModernApi) {
            if (historyFragment.getAdapter().getItemCount() > 0) {
                Object obj = historyFragment.getAdapter().getItem(0);
                if (obj instanceof SmsConversation
                        && !((SmsConversation) obj).getNumber().equals(currentChat.getNumber())) {
                    refreshHistory();
                } else {
                    SmsConversation chat = getStorageService().getLastConversation();
                    historyFragment.getAdapter().updateConversation(chat);
                }
            } else {
                refreshHistory();
            }
        } else {
            refreshHistory();
        }
    }

    public void updateMessage(ZangiMessage message) {
        messageAdapter.updateItem(message);
        Logger.d(logTag, "!!!!!Update Message " + message.toJson());
    }

    /**
     * Checks the size in kilobytes before sending as action 1; larger files get the file-size
     * error. Example: a 3 MB file is 3072 KB and is sent. A path with no file reads as length 0
     * and passes.
     */
    public void sendFileIfSmall(ZangiMessageFile message) {
        File file = new File(message.getFilePath());
        long length = file.length() / 1024;
        if (length <= 4000200L)
            handleActionClick(1, message, "", 0, "", "", 0d, 0d);
        else showErrorDialog(R.string.file_size);
    }

    @Override
    public void b(ActionsContentView actionsView, boolean isActionsShown) {

    }

    /**
     * When isActionsShown is false, the chat history reloads and any open panel closes. The
     * emotions button, toggle button and input are enabled exactly when isActionsShown is true.
     */
    @Override
    public void a(ActionsContentView actionsView, boolean isActionsShown) {
        actionsView.getContentController().a(!isActionsShown);
        if (!isActionsShown) {
            refreshHistory();
            closeOpenPanel();
        }
        setInputEnabled(isActionsShown);
    }

    @Override
    public void a(ActionsContentView actionsView, float factor, float offset) {

    }

    /**
     * Read only by onCreateOptionsMenu, so it must be set before the menu is created to take
     * effect.
     */
    public void setMenuEnabled(boolean enabled) {
        optionsMenuEnabled = enabled;
    }

    /**
     * Sends a sticker by id in msgInfo. The id is "msgId" plus the current time. The message is
     * passed to updateMessage, added to the list and then saved. An invalid number only re-enables
     * the send button.
     */
    public void sendStickerMessage(String stickerId) {
        disableSendButton();
        currentChat = getSmsService().getCurrentConversation();
        if (!isNumberValid()) {
            enableSendButton();
        } else {
            ZangiMessage message = new ZangiMessage();
            message.setTo(currentChat.getJid());
            message.setChat(currentChat.getJid());
            message.setFrom(getUsername());
            message.setMsgInfo(stickerId);
            message.setIncoming(false);
            message.setGroup(currentChat.isGroup());
            message.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_STICKER);
            long time = System.currentTimeMillis();
            message.setTime(time);
            message.setMsgId("msgId" + String.valueOf(time));

            getSmsService().updateMessage(message);
            messageAdapter.addItem(message);
            getSmsService().saveMessage(message);

            enableSendButton();
            v.a("Send sticker", x.Info);
        }
    }

    /**
     * Removes all tabs and pager pages and drops the adapter, so setupTabs can rebuild without
     * duplicating tabs.
     */
    private void clearTabs() {
        if (tabHost != null)
            tabHost.clearAllTabs();
        if (viewPager != null)
            viewPager.removeAllViews();
        if (tabAdapter != null) {
            tabAdapter = null;
        }
    }

    private TabsPagerAdapter tabAdapter;

    /**
     * Rebuilds the bottom tabs from scratch. The smiles tab is always first, the recent stickers
     * tab follows when enabled, and one tab per downloaded pack follows when pack tabs are
     * enabled. The pager gets the new adapter and tab 0 is selected.
     */
    private void setupTabs() {
        long start = System.currentTimeMillis();
        Logger.d("CONVERSATION_SETUP_TAB_HOST INIT", "Start ==== " + start);

        tabHost.setup();
        clearTabs();
        TabHost.TabSpec smilesTabSpec = tabHost.newTabSpec("1");
        TabHost.TabSpec recentStickersTabSpec = null;
        if (stickerTabEnabled) {
            recentStickersTabSpec = tabHost.newTabSpec("2");
        }
        tabAdapter = new TabsPagerAdapter(getActivity(), tabHost, viewPager, messageListFragment, stickerScrollView);

        View tabSmilesindicator = ((RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_smile, null));
        View recentStickersTabindicator = ((RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_recent_stikers, null));
        smilesTabSpec.setIndicator(tabSmilesindicator).setContent(new Intent(getActivity(), SmileTabFragment.class));
        if (stickerTabEnabled) {
            recentStickersTabSpec.setIndicator(recentStickersTabindicator).setContent(new Intent(getActivity(), RecentStickersFragment.class));
        }
        tabAdapter.addTabWithClass(smilesTabSpec, SmileTabFragment.class, null);
        if (stickerTabEnabled) {
            tabAdapter.addTabWithClass(recentStickersTabSpec, RecentStickersFragment.class, null);
        }
        long start_loading = System.currentTimeMillis();
        Logger.d("CONVERSATION_SETUP_TAB_HOST LOAD_IMAGES", "Start ==== " + start_loading);
        if (AppConstants.stickerPackTabsEnabled) {
            addStickerTabs();
        }
        Logger.d("CONVERSATION_SETUP_TAB_HOST LOAD_IMAGES", "End ==== " + (System.currentTimeMillis() - start_loading));
        viewPager.setAdapter(tabAdapter);
        tabHost.setCurrentTab(0);

        Logger.d("CONVERSATION_SETUP_TAB_HOST INIT", "End ==== " + (System.currentTimeMillis() - start));
    }

    /**
     * Adds a tab for each pack that is both downloaded and visible, keyed by its bucket id. The
     * default pack uses a bundled indicator. The others decode other/icon.png from the pack's
     * density folder under the stickers directory.
     */
    private void addStickerTabs() {
        for (int i = 0; i < stickerPacks.size(); i++) {
            if (!stickerPacks.get(i).isDownloaded() || !stickerPacks.get(i).isVisible())
                continue;

            View indicatorView = ((RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_stiker, null));
            ImageView stickerPackIcon = (ImageView) indicatorView.findViewById(R.id.icon);

            long bucketId = stickerPacks.get(i).getKey();


            if (bucketId == AppConstants.defaultRequestCode) {
                stickerPackIcon.setBackgroundResource(R.drawable.def_sticker_indikator_image);
            } else {
                Bitmap imageBitmap = BitmapFactory.decodeFile(new File(StorageManager.STICKERS_DIR + bucketId + ImageUtils.getDensityFolder(ZangiMainApplication.getContext()) + "/other/icon.png").getAbsolutePath());
                stickerPackIcon.setBackgroundResource(0);
                stickerPackIcon.setImageBitmap(imageBitmap);
            }

            StickerPackFragment fragment = StickerPackFragment.newInstance((int) bucketId);

            TabHost.TabSpec tabSpecstickerPack = tabHost.newTabSpec("" + bucketId);
            tabSpecstickerPack.setIndicator(indicatorView).setContent(new Intent(getActivity(), fragment.getClass()));
            tabAdapter.addTab(tabSpecstickerPack, fragment);
        }
    }

    /**
     * Loads all conversations off the main thread and posts them to the history adapter. The post
     * is skipped below Jelly Bean, after detach, or when the adapter is not ready.
     */
    private void refreshHistory() {
        getActivity();

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<SmsConversation> conversations = NotificationController.getInstance2().getStorageService().getConversations();
                final List<Object> result = new ArrayList<Object>();
                result.addAll(conversations);

                uiHandler2.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isModernApi && getActivity() != null && historyFragment.getAdapter() != null) {
                            historyFragment.getAdapter().setData(result, "");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Loads whatever conversation the SMS service has as current. None gives an empty new chat
     * with the contact picker. An unresolved one goes back through startChat. A resolved one is
     * marked read and set on the adapter. It then sets the background and starts a
     * ConversationLoader for the rest.
     */
    public void initChat() {
        // Receivers are removed first because applyConversationData registers them again when the
        // loader finishes. Without this step each chat switch would add another set.
        unregisterReceivers();
        if (ChatSubActivity.sInstance != null)
            ChatSubActivity.sInstance.finish();
        currentChat = getSmsService().getCurrentConversation();

        // The placeholder new chat clears the list, the number status and the input, so the next
        // send or call asks for a number first.
        if (currentChat == null) {
            currentChat = new SmsConversation();
            currentChat.setNewChat(true);
            currentChat.setGroup(false);
            messageAdapter.setItems(null);
            numberStatus = null;
            messageInput.setText("");
        } else if (!currentChat.isResolved()) {
            startChat(currentChat.getNumber(), null);
            return;
        } else {
            // A chat reached without resolving still needs numberStatus and the call menu set
            // before anything can be sent.
            if (this.numberStatus == null) {
                resolveNumber(currentChat.getNumber());
            }
            Logger.d(this.logTag, "!!!!!intiChat with" + currentChat.getJid());
            if (headerListener != null) {
                headerListener.setSubtitle(R.string.tab_for_info_contact, grayColor);
            }
            messageAdapter.setZangiChat(currentChat);
            updateBlockedState();
            if (!isInVideo()) {
                getStorageService().markAllRead(currentChat.getJid());
                getVauxApp().hideNotification(currentChat.getJid());
                if (getActivity() != null) {
                    getActivity().sendBroadcast(new Intent("com.zalrebex.vauxtalk.ScreenTabSms.badge"));
                }
            }

        }
        // A new chat has no title, no call item and no group bar, and shows the contacts picker.
        // An existing chat hides the picker and focuses the input.
        if (currentChat.isNewChat()) {
            groupLayout.setVisibility(View.GONE);
            callEnabled = false;
            updateCallMenu(callEnabled);
            if (headerListener != null) {
                headerListener.setTitle("");
            }
            if (isModernApi) {
                showContactsList();
            }
        } else {
            if (isModernApi) {
                hideContactsList();
            }
            messageInput.requestFocus();
            voiceRecordingLayout.setVisibility(View.GONE);
            groupLayout.setVisibility(View.VISIBLE);
            messageInput.requestFocus();
        }
        // The background comes from the chat's session if there is one. Otherwise it is the stored
        // default setting, which falls back to the config value and then to a bundled file name.
        SmsSession session = getStorageService().getMessageRecord(getChatJid());
        String bgFilePath;
        if (session != null) {
            bgFilePath = session.getBackground();
        } else {
            bgFilePath = NotificationController.getInstance2().getStorageService().getSetting("DEFAULT_BACKGROUND_PATH", NotificationController.getInstance2().getConfigService().getString("DEFAULT_BACKGROUND_PATH", "a007.jpg"));
        }
        if (!currentBackgroundPath.equals(bgFilePath)) {
            Bitmap bitmap = ImageUtils.loadBackgroundBitmap(bgFilePath, true);
            backgroundImage.setImageBitmap(bitmap);
        }
        // Each call starts a new loader. onDestroy interrupts only the latest one, which is kept
        // in loaderThread.
        loaderThread = new ConversationLoader(getActivity(), getChatJid());
        loaderThread.start();

    }

    /**
     * Sends the typed text as a new outgoing message. The send button is disabled while this runs
     * and re-enabled on every exit.
     */
    private void sendTextMessage() {
        disableSendButton();
        if (!isNumberValid()) {
            enableSendButton();
            return;
        }
        // Resetting lastInputTime means the next keystroke sends sendTyping(true) again.
        lastInputTime = -1;
        String inputString = "";
        if (this.messageInput.getText() != null) {
            inputString = this.messageInput.getText().toString();
        }
        // The trimmed copy only decides whether anything was typed; the text is sent untrimmed.
        // Example: "  hi " is sent with its spaces, while "   " sends nothing.
        String trimmedInput = inputString.trim();
        if (trimmedInput.length() == 0) {
            enableSendButton();
            return;
        }
        Logger.d(this.logTag, "!!!!! sendMessage XMPP_MESSAGES_SAVED");
        ZangiMessage message = new ZangiMessage();
        message.setTo(currentChat.getJid());
        message.setChat(currentChat.getJid());
        message.setFrom(getUsername());
        message.setMsg(inputString);
        message.setIncoming(false);
        message.setGroup(currentChat.isGroup());
        message.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_TEXT);
        long time = System.currentTimeMillis();
        message.setTime(time);
        // Ids are "msgId" plus the send time in milliseconds, so two sends in the same millisecond
        // would share an id.
        message.setMsgId("msgId" + String.valueOf(time));

        // Added to the list before it is passed to the service, so the bubble appears at once. The
        // input and its tag are cleared last.
        this.messageAdapter.addItem(message);
        getSmsService().updateMessage(message);
        getSmsService().saveMessage(message);
        this.messageInput.setText("");
        messageInput.setTag("");
        enableSendButton();
    }

    private void disableSendButton() {
        sendButton.setEnabled(false);
    }

    private void enableSendButton() {
        sendButton.setEnabled(true);
    }

    /**
     * Returns true only for VALID. Alerts and the call-menu update are posted to the UI thread, so
     * this can be called from any thread. With no activity it returns false and shows nothing.
     */
    private boolean isNumberValid() {
        final Activity activity = getActivity();
        boolean result = false;
        if (activity != null) {
            if (numberStatus == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null status means no number has been entered or resolved yet.
                        showAlert(R.string.titel_empty_field, R.string.enter_contact_number);
                    }
                });
            } else {
                switch (numberStatus) {
                    case VALID:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callEnabled = true;
                                updateCallMenu(callEnabled);
                            }
                        });
                        result = true;
                        break;
                    case INVALID:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAlert(R.string.titel_zangi, R.string.invalid_number);
                            }
                        });
                        break;
                    case SAME_NUMBER:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAlert(R.string.titel_zangi, R.string.send_message_same_number);
                            }
                        });
                        break;
                    default:
                        result = true;
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Sends a prepared file message after filling in the current chat's jid, direction and group
     * flag. An invalid number or a missing conversation only re-enables the send button.
     */
    private void sendFile(ZangiMessageFile message) {
        disableSendButton();
        currentChat = getSmsService().getCurrentConversation();
        if (!isNumberValid() || currentChat == null) {
            enableSendButton();
            return;
        }
        message.setTo(currentChat.getJid());
        message.setChat(currentChat.getJid());
        message.setIncoming(false);
        message.setGroup(currentChat.isGroup());

        getSmsService().sendFile(message);

        enableSendButton();
        v.a("Send file", x.Info);
    }

    /**
     * Marks the chat's messages read through the SMS service. A null chat is ignored, which covers
     * the onResume call before any chat exists.
     */
    private void markChatRead(SmsConversation aChat) {
        if (aChat != null) {
            getSmsService().setMessageState(aChat.getJid(), true, false);
        }
    }

    /**
     * Sends the text as a regular SMS through the HTTP service in an AsyncTask. A body of "OK"
     * marks the chat read and broadcasts delivery. A missing body with the message "Not enough
     * credit" offers a callback. Every other result shows an error toast.
     */
    private void sendGsmMessage(final String aPhone, final String aMessage, final String jid) {
        new AsyncTask<String, Void, ServiceResult<String>>() {
            @Override
            protected ServiceResult<String> doInBackground(String... params) {
                return ZangiHttpService.getInstance().sendSms(aPhone, aMessage, false);
            }

            @Override
            protected void onPostExecute(ServiceResult<String> sendResult) {
                super.onPostExecute(sendResult);
                if (sendResult == null) {
                    showToast(R.string.error_message);
                } else if (sendResult.getBody() != null) {
                    if (sendResult.getBody().equals("OK")) {
                        disableSendButton();
                        getStorageService().markAllRead(jid);
                        getActivity().sendBroadcast(new Intent("com.zalrebex.vauxtalk.XMPP_MESSAGE_IS_DELIVERED"));
                    } else {
                        showToast(R.string.error_message);
                    }
                } else {
                    if (sendResult.getMessage().equals("Not enough credit")) {
                        showCallBackDialog(R.string.not_enough_credit, R.string.titel_zangi);
                    } else {
                        showToast(R.string.error_message);
                    }
                }
            }
        }.execute(new String[0]);
    }

    /**
     * Moves a typing state to the UI thread, because the typing timer and receivers can call it
     * from elsewhere. After detach it does nothing.
     */
    private void postTypingState(final int state) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRecordingAnimation(state);
                }
            });
        }
    }

    /**
     * Switches back to the microphone only when there is no AV session, the input is empty and the
     * microphone is currently hidden.
     */
    private void updateSendVisibility() {
        if (!AvSession.hasActiveSession() && messageInput.getText().length() == 0 && sendVoiceButton.getVisibility() == View.GONE) {
            sendButton.setVisibility(View.GONE);
            sendVoiceButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Numbers shorter than two characters are never treated as blocked. The result only sets the
     * adapter's blocked flag.
     */
    private void updateBlockedState() {
        if (currentChat != null && messageAdapter != null) {
            String jid = currentChat.getNumber();
            boolean isBlocked = jid != null && jid.length() > 1 ? NotificationController.getInstance2().getBlockService().getBlockedNumber(jid) != null : false;
            messageAdapter.setIsBlocked(isBlocked);
        }
    }

    private void setInputEnabled(boolean enabled) {
        emotionsButton.setEnabled(enabled);
        stickersToggleButton.setEnabled(enabled);
        messageInput.setEnabled(enabled);
    }

    /**
     * Wires the bottom bar. Each button first goes through checkBlocked, so a blocked peer gets
     * the unblock prompt instead of the action. The input's touch handler closes any open panel
     * before the keyboard shows.
     */
    private void setClickListeners() {

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The send button runs hideRecordingPanel, which closes the voice panel and sends
                // the typed text.
                if (checkBlocked(currentChat.getNumber())) {
                    hideRecordingPanel();
                }
            }
        });
        sendVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkBlocked(currentChat.getNumber())) {
                    onVoiceButtonClicked();
                }
            }
        });
        stickersToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkBlocked(currentChat.getNumber())) {
                    toggleFileTransferPanel();
                }
            }
        });
        emotionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkBlocked(currentChat.getNumber())) {
                    toggleEmotionsPanel();
                }
            }
        });
        // Touching the input slides down whichever panel is open over 300 ms and switches to
        // resize mode afterwards. Returning false lets the EditText still place the cursor and
        // take focus.
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                updateSendVisibility();
                restartKeyboardInput(view);
                Logger.d(logTag, "!!!!!OnTouchEvent =" + event);
                if (emotionsTabLayout.isShown()) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    emotionsButton.setImageResource(R.drawable.emotions_functional);
                    Animation animation = new TranslateAnimation(0, 0, 0, emotionsTabLayout.getHeight());
                    animation.setDuration(300);

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            v.a("Show extra tab panel", x.Info);
                            final Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        emotionsTabLayout.setVisibility(View.GONE);
                                        hideEmotionsPanel();
                                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                    }
                                });
                            }
                        }
                    });
                    emotionsTabLayout.startAnimation(animation);
                } else if (fileTransferLayout.isShown()) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    Animation animation = new TranslateAnimation(0, 0, 0, fileTransferLayout.getHeight());
                    animation.setDuration(300);

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            v.a("Show extra tab panel", x.Info);
                            final Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fileTransferLayout.setVisibility(View.GONE);
                                        hideFileTransferPanel();
                                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                    }
                                });
                            }
                        }
                    });
                    fileTransferLayout.startAnimation(animation);
                } else if (voiceRecordingLayout.isShown()) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    Animation animation = new TranslateAnimation(0, 0, 0, voiceRecordingLayout.getHeight());
                    animation.setDuration(300);

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            v.a("Show extra tab panel", x.Info);
                            final Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        voiceRecordingLayout.setVisibility(View.GONE);
                                        hideVoicePanel();
                                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                    }
                                });
                            }
                        }
                    });
                    voiceRecordingLayout.startAnimation(animation);
                } else {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
                return false;
            }
        });

        // Installed only for a new chat with no jid. The first time focus arrives with emojis
        // open, it closes them and removes itself.
        if (currentChat == null || currentChat.getJid() == null) {
            messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View arg0, boolean arg1) {
                    if (arg1) {
                        if (emotionsTabLayout.isShown()) {
                            emotionsButton.setImageResource(R.drawable.emotions_functional);
                            emotionsTabLayout.setVisibility(View.GONE);
                            messageInput.setOnFocusChangeListener(null);
                        }
                    }
                }
            });
        }

    }

    /**
     * The zero-duration animation is used to get a callback. onAnimationStart sets the panel to
     * panelHeight, makes it visible and restores ADJUST_RESIZE.
     */
    private void showPanelAnimated(final LinearLayout panel) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, panel.getHeight(), 0);
        animation.setDuration(0);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, panelHeight);
                            panel.setLayoutParams(params);
                            panel.setVisibility(View.VISIBLE);
                            getActivity().getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                            panel.requestLayout();
                            panel.invalidate();
                        }
                    });
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.a("Show extra tab panel", x.Info);
            }
        });
        panel.startAnimation(animation);
    }

    /**
     * Returns true when the number is not blocked, or is too short to check. For a blocked number
     * it asks to unblock and returns false, so the caller's action does not run.
     */
    private boolean checkBlocked(String callNumber) {
        if (callNumber != null && callNumber.length() > 1
                && NotificationController.getInstance2().getBlockService().getBlockedNumber(callNumber) != null) {
            showUnblockConfirm(callNumber, new BlockResultCallback() {
                @Override
                public void onResult(boolean isUnBlocked) {
                    if (isUnBlocked && messageAdapter != null) {
                        messageAdapter.setIsBlocked(false);
                    }
                }
            });
            return false;
        }

        return true;
    }

    /**
     * Refreshes the title and add-contact item for a number. A saved contact sets the chat's name
     * and contact id and hides add-contact. With no contact, the title comes from the profile,
     * falling back to the display number. Empty or null numbers are ignored.
     */
    private void updateContactInfo(String userNumber) {
        if (userNumber != null && !userNumber.isEmpty()) {
            ZangiContact contact = NotificationController.getInstance2().getContactService().getContactByNumber(userNumber);

            addContactEnabled = contact == null;
            updateAddContactMenu(addContactEnabled);

            if (contact != null) {
                currentChat.setName(contact.getName());
                currentChat.setContactId(contact.getExtId());

                if (headerListener != null) {
                    headerListener.setTitle(contact.getName());
                }
            } else {
                if (this.headerListener != null) {
                    // Profiles are looked up by the display number normalized with the zip code.
                    String keyForPersist = PhoneNumberUtils.normalizeNumber(currentChat.getDisplayNumber(), getZipCode());
                    Profile profile = NotificationController.getInstance2().getProfileService().getProfileByNumber(keyForPersist);
                    String displayName = ProfileManager.resolveDisplayName(
                            profile,
                            currentChat.getDisplayNumber());
                    headerListener.setTitle(displayName);
                }
            }
        }
    }

    private boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Starts a chat with a typed number. It resolves the number, hides the contacts list and
     * requests status only when the number is valid. Empty input returns at once.
     */
    private void onNumberEntered(String number) {
        Logger.d(logTag, "!!!!!Input focus lost" + number);
        final Activity activity = getActivity();
        if (number == null || number.length() <= 0 || number.length() == 0) {
            return;
        }

        number = resolveNumber(number);
        if (isNumberValid()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isModernApi) {
                        hideContactsList();
                    }
                }
            });
            startChat(number, null);
            getSmsService().requestUserStatus();
        }
    }

    /**
     * Normalizes with the zip code, sets numberStatus and returns the result. A valid result also
     * turns on the call menu. Null or empty input returns null and leaves the status unchanged.
     */
    private String resolveNumber(String number) {
        if (number == null || number.length() == 0) return null;
        String result = PhoneNumberUtils.normalizeNumber(number, getZipCode());
        if (result == null) {
            numberStatus = NumberStatus.INVALID;
        } else if (result.equals(getAccountManager().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", ""))) {
            numberStatus = NumberStatus.SAME_NUMBER;
        } else {
            numberStatus = NumberStatus.VALID;
            callEnabled = true;
            updateCallMenu(callEnabled);
        }
        return result;
    }

    /**
     * Replaces the list_layout content with a new ContactsFragment limited by setZangiOnly(true),
     * tagged TAB_CONTACTS so hideContactsList can find it. Selections go to contactSelectListener.
     */
    private void showContactsList() {
        contactsListLayout.setVisibility(View.VISIBLE);
        ContactsFragment contactsFragment = new ContactsFragment();
        contactsFragment.setListener(contactSelectListener);
        contactsFragment.setZangiOnly(true);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.list_layout, contactsFragment, ScreenType.TAB_CONTACTS.toString()).commit();
    }

    /**
     * Hides the list and removes the tagged ContactsFragment if one is attached. A second call
     * finds nothing and only hides the layout.
     */
    private void hideContactsList() {
        contactsListLayout.setVisibility(View.GONE);
        ContactsFragment contactsFragment = (ContactsFragment) getFragmentManager().findFragmentByTag(ScreenType.TAB_CONTACTS.toString());
        if (contactsFragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(contactsFragment).commit();
        }
    }

    /**
     * Background loader for one chat jid. It does the slow reads, checking for interruption
     * between steps, and posts one applyConversationData call to the main thread. An interrupted
     * loader posts nothing.
     */
    private class ConversationLoader extends Thread {
        private final String jid;
        private final Activity activity;

        public ConversationLoader(Activity activity, String chat) {
            super();
            this.jid = chat;
            this.activity = activity;
        }

        @Override
        public void run() {
            super.run();

            try {
                stickerPacks = getStickerService().getStickerPacks();
                Bitmap bitmap = null;
                SmsSession session = getStorageService().getMessageRecord(jid);
                String bgFilePath;
                if (session != null) {
                    bgFilePath = session.getBackground();
                } else {
                    bgFilePath = NotificationController.getInstance2().getStorageService().getSetting("DEFAULT_BACKGROUND_PATH",
                            NotificationController.getInstance2().getConfigService().getString(
                                    "DEFAULT_BACKGROUND_PATH", "a007.jpg"));
                }

                // The bitmap is decoded only when the path changed. currentBackgroundPath is
                // updated here, so an unchanged path posts a null bitmap and the old background
                // stays.
                if (!currentBackgroundPath.equals(bgFilePath)) {
                    bitmap = ImageUtils.loadBackgroundBitmap(bgFilePath, false);
                    currentBackgroundPath = bgFilePath;
                }

                if (activity == null || isInterrupted()) {
                    return;
                }

                // Offers to download missing packs only when stickers are on, the packs list was
                // read and the media service is online. Each downloaded pack sets
                // stickersDownloaded.
                if (AppConstants.stickersEnabled && stickerPacks != null
                        && NotificationController.getInstance2().getMediaService().isOnline()) {
                    for (int i = 0; i < stickerPacks.size(); i++) {
                        if (!stickerPacks.get(i).isDownloaded()) {
                            // Offer the download once when nothing is being downloaded
                            if (getStickerService().getRecentStickers().size() == 0
                                    && !getStorageService().getBoolean(AppConstants.bucketRedownloadShownKey,
                                            getAccountManager().getBoolean(AppConstants.bucketRedownloadShownKey, false))
                                    && !PhoneScreenUtils.downloadDialogShown) {
                                // The shown flag is stored before the dialog is posted, so the
                                // offer is recorded at once.
                                getStorageService().putString(AppConstants.bucketRedownloadShownKey, String.valueOf(true));
                                // A dialog can only be shown from the UI thread, not this loader.
                                final Bucket pack = stickerPacks.get(i);
                                uiHandler2.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDownloadErrorDialog(R.string.retry_download_text, pack);
                                    }
                                });
                            }
                        } else {
                            stickersDownloaded = true;
                        }
                    }
                }

                if (activity == null || isInterrupted()) {
                    return;
                }

                // Prefers the chat's own non-dummy contact, otherwise looks one up by number. A
                // non-dummy contact gives the name and contact id. Otherwise the name comes from
                // the profile, falling back to the display number.
                ZangiContact contact = currentChat.getContact() != null && !currentChat.getContact().isDummy() ? currentChat.getContact() : getContactService().getContactByNumber(currentChat.getNumber());
                String displayname;
                if (contact != null && !contact.isDummy()) {
                    displayname = contact.getName();
                    currentChat.setContactId(contact.getExtId());
                } else {

                    String keyForPersist = PhoneNumberUtils.normalizeNumber(
                            currentChat.getDisplayNumber(), getZipCode());
                    Profile profile = NotificationController.getInstance2().getProfileService().getProfileByNumber(keyForPersist);

                    displayname = ProfileManager.resolveDisplayName(
                            profile,
                            currentChat.getDisplayNumber());
                }
                // The add-contact item is offered only for an existing one-to-one chat with no
                // matching contact.
                boolean showAddContactIcon = contact == null && !currentChat.isGroup() && !currentChat.isNewChat() && !currentChat.isGroup();
                addContactEnabled = showAddContactIcon;
                if (activity == null || isInterrupted()) {
                    return;
                }

                // For an unsaved number, the cached profile for its normalized form is cleared.
                if (showAddContactIcon) {
                    String zipCode = getAccountManager().getString(
                            "IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
                    String cleanNumber = PhoneNumberUtils.normalizeNumber(currentChat.getNumber(), zipCode);
                    NotificationController.getInstance2().getProfileService().clearProfile(cleanNumber);
                }
                messageAdapter.setDisplayName(displayname);
                // Loads one page of 50 messages, time-based only on the first load after opening
                // with a scroll target.
                final List<ZangiMessage> list = loadMessages(currentChat.getJid(), 50, 0, scrollToMessageTime);
                // Example: at density 2 the floor is 540 px. A stored height of 600 px is kept,
                // while 400 px is raised to 540 px.
                int minHeight = AppUtils.dpToPxSystem(270);
                panelHeight = getAccountManager().getInt(AppConstants.keyboardHeightKey, minHeight);
                if (panelHeight < minHeight) {
                    panelHeight = minHeight;
                }
                if (activity == null || isInterrupted()) {
                    return;
                }
                final Bitmap bmp = bitmap;
                final String itemComment = displayname;
                // Values are copied into final locals so the UI-thread runnable applies exactly
                // this load's results.
                uiHandler2.post(new Runnable() {
                    @Override
                    public void run() {
                        applyConversationData(bmp, itemComment, list);
                    }
                });
            } catch (Exception e) {
                // Any failure is only logged, and applyConversationData is not called for this
                // load.
                Logger.d(logTag, e.getMessage());
            }
        }
    }
}
