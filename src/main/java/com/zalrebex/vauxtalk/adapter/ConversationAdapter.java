package com.zalrebex.vauxtalk.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.vauxtalk.AbstractZangiActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.extended.ArcProgress;
import com.zalrebex.vauxtalk.extended.BoundedLinearLayout;
import com.zalrebex.vauxtalk.fragments.ConversationListFragment;
import com.zalrebex.vauxtalk.listeners.ViewActionListener;
import com.zalrebex.vauxtalk.model.HtmlImageGetter;
import com.zalrebex.vauxtalk.screens.CallingFragmentActivity;
import com.zalrebex.vauxtalk.screens.image.AssetStickerLoader;
import com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.vauxtalk.screens.image.MessageFileThumbLoader;
import com.zalrebex.vauxtalk.screens.image.RemoteStickerLoader;
import com.zalrebex.vauxtalk.screens.image.StickerLoader;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.DateTimeUtils;
import com.zalrebex.vauxtalk.util.SmileyParser;
import com.zalrebex.vauxtalk.util.TextViewUtils;
import com.zalrebex.vauxtalk.voice.FragmentNavigator;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.NamedTimer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class ConversationAdapter extends BaseAdapter {
	private static final String TAG = ConversationAdapter.class.getSimpleName();

	// Reloads a message from storage and refreshes it in the list on the UI thread.
	private class MessageUpdateTask extends TimerTask {
		ConversationAdapter adapter;
		public String messageId;
		@Override
		public void run() {
			// adapter must be set before this task runs, and its context must be an Activity or
			// the cast fails.
			Activity activity = (Activity)adapter.mContext;
			if (activity != null && messageId != null) {
				// The lookup runs on the timer thread. The list update is posted to the UI thread
				// because adapter views may only change there.
				final ZangiMessage zangiMessage = NotificationController.getInstance2().getChatService().getMessageById(messageId);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.updateItem(zangiMessage);
					}
				});
			}
		}
	}

	private static final int TYPE_MAX_COUNT = 18;

	private FragmentActivity mActivity;
	
	private LayoutInflater mInflater;

	
	private ImageLoader mapImageLoader;
	private ImageLoader linkImageLoader;
	private MessageFileThumbLoader thumbnailLoader;
	private ContactAvatarLoader avatarInitialLoader = null;
	private AssetStickerLoader stickerLoader;
	private StickerLoader stickerDefaultAmazonLoader;
	private RemoteStickerLoader stickerMarketLoader;

	/**
	 * Parsed message spans keyed by message id. Only the background tasks fill it, holding
	 * smilesDynWidthSync.
	 */
	private Map<String, Spanned> smiliesMap;
	/**
	 * Measured bubble widths in pixels, keyed by message id.
	 */
	private Map<String, Float> dynamicWidthMap;
	private int maxBubbleWidth = 0;
	private LinearLayout mInfoMessageViewGroup;
	private ImageView mInfoMessageViewIcon;
	private int msg_text_size;
	private int date_text_size;
	private int additional_dimensions;
	private float stickerDateLenght;
	private float outStickerDateRightPadding;
	private Object smilesDynWidthSync = new Object();

	private String displayName;
	private String myFullName;
	private MessageUpdateTask suggestionTimerTask;
	private SmsConversation zangiChat;
	private NamedTimer zangiTimer;
	private List<ZangiMessage> items = new ArrayList<ZangiMessage>();
	private List<ZangiMessage> unreaditems = new ArrayList<ZangiMessage>();
	int itemsSize = 0;
	/**
	 * Matches a run of 9 to 20 digits, with or without a leading plus. For example, "+123456789"
	 * matches and "12345678" does not.
	 */
	Pattern patern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");

	/**
	 * Parses smileys and measures one message's bubble width on a background thread. Only plain
	 * text messages (type ordinal 0) with a non-null body are handled. A message whose id is
	 * already in smiliesMap is never parsed again, even if its text has changed since.
	 */
	private void CalculateEmojiAndWidth(final ZangiMessage item) {
		AsyncTask asyncTask = new AsyncTask<ZangiMessage, Integer, Void>() {

			@Override
			protected Void doInBackground(ZangiMessage... params) {
				// Both caches are plain HashMaps written from pool threads, so every write happens
				// while holding this one lock.
				synchronized (smilesDynWidthSync) {
					ZangiMessage zangiMessage = params[0];
					if ((zangiMessage != null) && (zangiMessage.getMsg() != null) && (zangiMessage.getMsgTypeOrdinal() == 0) && !smiliesMap.containsKey(zangiMessage.getMsgId())) {
						String msg = zangiMessage.getMsg();
						StringBuilder strBuilder = new StringBuilder();
						SmileyParser.replaceSmileys(msg, strBuilder);
						boolean isMonoSpace = false;
						Spanned spnnable = Html.fromHtml(strBuilder.toString(), new HtmlImageGetter(res, isMonoSpace), null);
						setCentredSpan(strBuilder, spnnable);
						
						// The width is cached on its own, so an id that already has a width keeps
						// it while its spans are rebuilt.
						if (!dynamicWidthMap.containsKey(zangiMessage.getMsgId())) {
							String messageTime = DateTimeUtils.formatTime(zangiMessage.getTime().longValue(), mContext);
							SpannableString messDate = new SpannableString(messageTime);
							// The width depends on the parsed text, the formatted time, both text
							// sizes and the padding reserved for the time.
							Float getWidth = getWidth(spnnable, messDate, msg_text_size, date_text_size, additional_dimensions, mContext);
							dynamicWidthMap.put(zangiMessage.getMsgId(), getWidth);
						}
						// The spans are stored after the width, so a message found in smiliesMap
						// from this path already has its width.
						smiliesMap.put(zangiMessage.getMsgId(), spnnable);
					}
					return null;
				}
			}
			
		};
		// The thread pool lets tasks start in parallel instead of queueing on the serial executor.
		// The lock still makes them run one at a time.
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
	}
	
	/**
	 * Batch form of CalculateEmojiAndWidth with the same skip rules. Here the spans are stored
	 * before the width is computed.
	 */
	private void CalculateEmojisAndWidths(final List<ZangiMessage> itemList) {
		AsyncTask asyncTask = new AsyncTask<List<ZangiMessage>, Integer, Void>() {
		
			@Override
			protected Void doInBackground(List<ZangiMessage>... listList) {
				synchronized (smilesDynWidthSync) {
					// Walks from the end of the list, so the last entries are cached first.
					for (int i = listList[0].size() - 1; i >= 0; i--) {
						ZangiMessage zangiMessage = listList[0].get(i);
						if ((zangiMessage != null) && (zangiMessage.getMsg() != null) && (zangiMessage.getMsgTypeOrdinal() == 0) && !smiliesMap.containsKey(zangiMessage.getMsgId())) {
							String msg = zangiMessage.getMsg();
							StringBuilder strBuilder = new StringBuilder();
							SmileyParser.replaceSmileys(msg, strBuilder);
							boolean isMonoSpace = false;
							Spanned spnnable = Html.fromHtml(strBuilder.toString(), new HtmlImageGetter(res, isMonoSpace), null);
							setCentredSpan(strBuilder, spnnable);
							smiliesMap.put(zangiMessage.getMsgId(), spnnable);
							
							if (!dynamicWidthMap.containsKey(zangiMessage.getMsgId())) {
								String messageTime = DateTimeUtils.formatTime(zangiMessage.getTime().longValue(), mContext);
								SpannableString messDate = new SpannableString(messageTime);
								Float getWidth = getWidth(spnnable, messDate, msg_text_size, date_text_size, additional_dimensions, mContext);
								dynamicWidthMap.put(zangiMessage.getMsgId(), getWidth);
							}
						}
					}
					return null;
				}
			}
			
		};
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemList);
	}
	
	private int black_20_percent_opacity;
	private int[] intActivitySizes;
	private ConversationListFragment listFragment;

	public ConversationAdapter(Context localContext, FragmentActivity activity, ConversationListFragment fragment, LinearLayout infoMesListener, View returnBtn) {
		mInflater = LayoutInflater.from(localContext);
		// The left-hand setting is read once here. Rows built later use it until a new adapter is
		// created.
		boolean isLeftHand = NotificationController.getInstance2().getChatService().getBoolean(AppConstants.switchToLeftKey, false);
		this.isLeftHanded = isLeftHand;
		
		mContext = localContext;
		// getColor(int, Theme) exists only from API 23; older devices use the one-argument
		// overload.
		if (Build.VERSION.SDK_INT >= 23) {
			black_20_percent_opacity = localContext.getResources().getColor(R.color.color_black_trans_3, localContext.getTheme());
		} else {
			black_20_percent_opacity = localContext.getResources().getColor(R.color.color_black_trans_3);
		}
		mActivity = activity;
		mScreenService = ((NotificationController)NotificationController.getInstance2()).getHelper();
		intActivitySizes = AppUtils.getDisplaySizeWithoutStatusBar(mActivity);
		// The bubble is 72% of the shorter screen side, with multiplication done before integer
		// division. For example, 1080 x 1920 gives 1080 * 72 / 100 = 777.
		maxBubbleWidth = Math.min(intActivitySizes[0], intActivitySizes[1]);
		maxBubbleWidth = maxBubbleWidth * 72 / 100;
		res = mContext.getResources();
		listFragment = fragment;
		mInfoMessageViewGroup = infoMesListener;
		initMenu4chat(returnBtn);
		msg_text_size =  mContext.getResources().getDimensionPixelSize(R.dimen.conversation_messages_text_size);
		date_text_size =  mContext.getResources().getDimensionPixelSize(R.dimen.conversation_date_text_size);
		int outMessDatePadL = mContext.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_messages_date_left_padding);
		int outMessDatePadR = mContext.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_messages_date_right_padding);
		outStickerDateRightPadding = mContext.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_left_sticker_date_right_padding);
		
		int outDatePadding = AppUtils.dpToPxSystem(45);
		// Horizontal space reserved next to the text for the time stamp: left padding + 45dp +
		// right padding.
		additional_dimensions = outMessDatePadL + outDatePadding + outMessDatePadR;
		stickerDateLenght = outDatePadding + outStickerDateRightPadding;
		
		// infoMesListener must not be null and must contain info_new_message_icon.
		mInfoMessageViewIcon = (ImageView) mInfoMessageViewGroup.findViewById(R.id.info_new_message_icon);
		mInfoMessageViewGroup.setOnClickListener(infoClickListener);
		
		// Converts the corner radius to pixels once. It is final so the anonymous loader can
		// capture it.
		final int cornerRadius = AppUtils.applyDimensionPx(4.0F, mContext.getResources());
		mapImageLoader = new ImageLoader(activity, true) {
			@Override
			protected Bitmap processBitmap(Object data) {
				// The loader's data must be a file path String. The decoded bitmap is cropped to a
				// rounded square.
				return ImageUtils.cropToRoundedSquare(BitmapFactory.decodeFile((String) data), cornerRadius);
			}
		};

		linkImageLoader = new ImageLoader(activity, true) {
			@Override
			protected Bitmap processBitmap(Object data) {
				return BitmapFactory.decodeFile((String) data);
			}
		};

		thumbnailLoader = new MessageFileThumbLoader(mContext);
		avatarInitialLoader = new ContactAvatarLoader(mContext, R.drawable.chat_default_avatar);
		

		smiliesMap = new HashMap<String, Spanned>();
		dynamicWidthMap = new HashMap<String, Float>();
		
		stickerLoader = new AssetStickerLoader(mContext);
		stickerDefaultAmazonLoader = new StickerLoader(mContext);
		stickerMarketLoader = new RemoteStickerLoader(mContext);
	}

	private void AddContact(String destination) {
		// The current activity must be an AbstractZangiActivity or this cast throws.
		AbstractZangiActivity mActivity = (AbstractZangiActivity)NotificationController.getInstance2().getCurrentActivity();
		mActivity.startNativeContactActivity(true, destination);
	}

	/**
	 * While CallingFragmentActivity.chatScreenButtonsState is set, only an alert is shown and
	 * nothing is broadcast. Otherwise the destination and the isCallback flag, stored under
	 * eventAction, go out in one broadcast.
	 */
	private void Call(String destination, String receiverActionAndScheme, String eventAction, boolean isCallback) {
		if (CallingFragmentActivity.chatScreenButtonsState) {
			showCustomAlert(R.string.in_another_cll);
		} else {
			Intent intent = new Intent(receiverActionAndScheme);
			intent.putExtra("com.zalrebex.vauxtalk.CALL_PHONE_NUMBER", destination);
			intent.putExtra(eventAction, isCallback);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * CallBack and CallOut send the same action and differ only in the flag.
	 */
	private void CallBack(String destination) {
		Call(destination, AppConstants.callBackCallOutReceiverAction, AppConstants.callBackCallOutEventAction, true);
	}

	private void CallOut(String destination) {
		Call(destination, AppConstants.callBackCallOutReceiverAction, AppConstants.callBackCallOutEventAction, false);
	}

	private void CopyToClipboard(String title, String value) {
		ClipboardManager manager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(title, value);
		manager.setPrimaryClip(clip);
	}
	

	private void StartChat(String destination) {
		Intent intent = new Intent("com.zalrebex.vauxtalk.START_NEW_CONVERSATION");
		intent.putExtra("com.zalrebex.vauxtalk.CALL_PHONE_NUMBER", destination);
		mContext.sendBroadcast(intent);
	}

	/**
	 * In selection mode a tap toggles the message in or out of the selection and its highlight.
	 * With nothing selected it only clears the highlight. Without a menu it does nothing.
	 */
	private void SelectedIthemsOnClickFunctionality(int position,
												   View view) {
		if (mMenu4Chat != null) {
			List<ZangiMessage> selectedItems = mMenu4Chat.getSelectedMessages();
			if (selectedItems.size() > 0) {
				ZangiMessage item = getItem(position);
				if (selectedItems.contains(item)) {
					mMenu4Chat.removeMessage(item);
					// Colour 0 is fully transparent, which removes the highlight.
					view.setBackgroundColor(0);
				} else {
					mMenu4Chat.addMessage(item);
					view.setBackgroundColor(black_20_percent_opacity);
				}
			} else {
				view.setBackgroundColor(0);
			}
		}
	}
	
	/**
	 * A long press starts selection only when nothing is selected yet. It returns true only then,
	 * so the press counts as handled only when it starts a selection.
	 */
	private boolean SelectedIthemsOnLongClickFunctionality(int position,
			View view) {
		boolean result = false;
		if (mMenu4Chat != null) {
			List<ZangiMessage> selectedItems = mMenu4Chat.getSelectedMessages();
			if (selectedItems.size() == 0) {
				ZangiMessage item = getItem(position);
				mMenu4Chat.addMessage(item);
				view.setBackgroundColor(black_20_percent_opacity);
				result = true;
			}
		} 
		return result;
	}

	// Animates the arc progress towards the new value and returns the animator to reuse, or null once finished.
	private ObjectAnimator animateArcProgress(ObjectAnimator animator, ArcProgress progress, int newProgress) {
		int currentProgress = progress.getProgress();
		int difference = Math.abs(currentProgress - newProgress);
		ObjectAnimator activeAnimator;
		if (animator != null) {
			// A reused animator is left alone while running or when the change is under 4 points.
			// A new animator is created for any change.
			if (animator.isRunning() || difference < 4) {
				return animator;
			}
			if (difference >= 4 && difference < 8) {
				animator.setDuration(50L);
			}
			animator.setIntValues(currentProgress, newProgress);
			activeAnimator = animator;
		} else {
			activeAnimator = ObjectAnimator.ofInt(progress, "progress", currentProgress, newProgress);
			activeAnimator.setInterpolator(new DecelerateInterpolator());
		}
		// At 99 or above, finishAnimation gets the previous animator, which may be null, and the
		// freshly built one is not started. Returning null makes the next call build a new
		// animator.
		if (newProgress >= 99) {
			finishAnimation(progress, animator);
			animator = null;
		} else {
			if (newProgress == 0) {
				// A zero duration makes a reset to 0 jump immediately instead of animating
				// backwards.
				activeAnimator.setDuration(0L);
			} else {
				activeAnimator.setDuration(100L);
			}
			activeAnimator.start();
			animator = activeAnimator;
		}
		return animator;
	}

	/**
	 * Inflates the incoming file row for the chosen hand side. Both layouts must define every id
	 * looked up here. The avatar is always hidden and the bubble is fixed at maxBubbleWidth.
	 */
	private View buildFileIncomingView(ZangiMessage message, FileIncomingHolder holder, int position) {
		View view;
		if (isLeftHanded) {
			view = mInflater.inflate(R.layout.message_row_file_incoming_left, null);
		} else {
			view = mInflater.inflate(R.layout.message_row_file_incoming, null);
		}
		holder.dateText = (TextView) view.findViewById(R.id.group_text);
		holder.dateContainer = (RelativeLayout) view.findViewById(R.id.group_layout);
		holder.avatarImage = (ImageView) view.findViewById(R.id.contact_avatar);
		holder.contentLayout = (LinearLayout) view.findViewById(R.id.outgoing_message_layout);
		holder.statusIcon = (ImageView) view.findViewById(R.id.outgoing_file_status_image);
		holder.playButton = (ImageView) view.findViewById(R.id.play_button);
		holder.seekBar = (SeekBar) view.findViewById(R.id.player_seek_bar);
		holder.progressBar = (ProgressBar) view.findViewById(R.id.file_progress_bar);
		holder.extensionText = (TextView) view.findViewById(R.id.file_extension);
		holder.docNameText = (TextView) view.findViewById(R.id.doc_file_name);
		holder.audioNameText = (TextView) view.findViewById(R.id.audio_file_name);
		TextViewUtils.applyStyle(holder.docNameText);
		TextViewUtils.applyStyle(holder.audioNameText);
		holder.timeText = (TextView) view.findViewById(R.id.message_outgoing_date);
		holder.contentLayout.getLayoutParams().width = maxBubbleWidth;
		holder.incomingReloadButton = (ImageView) view.findViewById(R.id.reload_button_incoming);
		holder.avatarImage.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Outgoing counterpart of buildFileIncomingView. It wires the outgoing reload button and has
	 * no avatar.
	 */
	private View buildFileOutgoingView(ZangiMessage message, FileOutgoingHolder holder, int position) {
		View view;
		if (isLeftHanded) {
			view = mInflater.inflate(R.layout.message_row_file_outgoing_left, null);
		} else {
			view = mInflater.inflate(R.layout.message_row_file_outgoing, null);
		}
		holder.dateText = (TextView) view.findViewById(R.id.group_text);
		holder.dateContainer = (RelativeLayout) view.findViewById(R.id.group_layout);
		holder.contentLayout = (LinearLayout) view.findViewById(R.id.outgoing_message_layout);
		holder.statusIcon = (ImageView) view.findViewById(R.id.outgoing_file_status_image);
		holder.playButton = (ImageView) view.findViewById(R.id.play_button);
		holder.seekBar = (SeekBar) view.findViewById(R.id.player_seek_bar);
		holder.progressBar = (ProgressBar) view.findViewById(R.id.file_progress_bar);
		holder.extensionText = (TextView) view.findViewById(R.id.file_extension);
		holder.docNameText = (TextView) view.findViewById(R.id.doc_file_name);
		holder.audioNameText = (TextView) view.findViewById(R.id.audio_file_name);
		TextViewUtils.applyStyle(holder.docNameText);
		TextViewUtils.applyStyle(holder.audioNameText);
		holder.timeText = (TextView) view.findViewById(R.id.message_outgoing_date);
		holder.outgoingReloadButton = (ImageView) view.findViewById(R.id.reload_button_outgoing);
		holder.contentLayout.getLayoutParams().width = maxBubbleWidth;
		return view;
	}
	
	/**
	 * Scrolls to the marked unread message. Walking down from the end leaves the lowest index
	 * whose id matches. Only when a position is found are the banner hidden and the unread list
	 * cleared.
	 */
	View.OnClickListener infoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int index = items.indexOf(unreedmessage);
			synchronized (items) {
				for (int i = items.size() - 1; i >= 0; i--) {
					// Every entry in items must be non-null with a non-null id.
					index = unreedmessage != null && items.get(i).getMsgId().equals(unreedmessage.getMsgId()) ? i : index;
				}
				listFragment.getListView().smoothScrollToPosition(index);
			}
			if (index != -1) {
				view.setVisibility(View.GONE);
				unreaditems.clear();
			}
		}
	};

	/**
	 * Selection mode takes priority over links. A tap with no link opens the text menu for the
	 * message at that position.
	 */
	ViewActionListener mLinkMovementMethodClickListener = new ViewActionListener() {
		@Override
		public void onAction(View view, String link, int position) {
			if (isInSelectedMode()) {
				SelectedIthemsOnClickFunctionality(position, view);
			} else if (link != null) {
				linkClickFunctional(link);
			} else {
				ZangiMessage message = items.get(position);
				menuDialogForTextMessage(message.getMsg(), mContext, false, message);
			}
		}
	};
	
	/**
	 * View holders cache child views per row layout. Only the reload button for the row's
	 * direction is assigned.
	 */
	public class BaseMessageHolder {
		public View rootView;
		public TextView dateText;
		public RelativeLayout dateContainer;
		public ImageView outgoingReloadButton;
		public ImageView incomingReloadButton;
	}

	public class TextIncomingHolder extends BaseMessageHolder {
		public TextView messageText;
		public ImageView avatarImage;
		public BoundedLinearLayout bubbleLayout;
		public RelativeLayout contentLayout;
		public TextView nameText;
		public ImageView statusIcon;
		public TextView timeText;
		boolean expanded = false;
	}

	public class TextOutgoingHolder extends BaseMessageHolder {
		public TextView messageText;
		public TextView linkText;
		public BoundedLinearLayout bubbleLayout;
		public RelativeLayout contentLayout;
		public ImageView statusIcon;
		public TextView statusText;
		boolean expanded = false;
	}

	public class ImageOutgoingHolder extends BaseMessageHolder {
		public TextView statusText;
		public ImageView thumbnailImage;
		public TextView captionText;
		public RelativeLayout bubbleLayout;
		public ArcProgress progress;
		/**
		 * Kept per row so animateArcProgress can reuse or restart the same animator.
		 */
		private ObjectAnimator progressAnimator;
	}

	public class ImageIncomingHolder extends BaseMessageHolder {
		public ImageView avatarImage;
		public ImageView playIcon;
		public TextView captionText;
		public TextView sizeText;
		public RelativeLayout bubbleLayout;
		public RelativeLayout actionLayout;
		public ArcProgress progress;
		private ObjectAnimator progressAnimator;
	}

	public class VideoIncomingHolder extends BaseMessageHolder {
		public ImageView thumbnail;
		public ImageView thumbnailImage;
		public TextView statusText;
		public TextView captionText;
		public RelativeLayout bubbleLayout;
		public RelativeLayout actionLayout;
		public ImageView cancelIcon;
		public ImageView playIcon;
		public ArcProgress progress;
		public TextView sizeText;
		private ObjectAnimator progressAnimator; 
	}

	public class LocationOutgoingHolder extends BaseMessageHolder {
		public ImageView mapImage;
		public TextView addressText;
		public RelativeLayout contentLayout;
		public TextView timeText;
		public RelativeLayout bubbleLayout;
	}

	public class FileOutgoingHolder extends BaseMessageHolder {
		public LinearLayout contentLayout;
		public ProgressBar progressBar;
		public SeekBar seekBar;
		public ImageView statusIcon;
		public ImageView playButton;
		public TextView docNameText;
		public TextView extensionText;
		public TextView audioNameText;
		public TextView timeText;
	}

	public class FileIncomingHolder extends BaseMessageHolder {
		public ImageView avatarImage;
		public LinearLayout contentLayout;
		public ProgressBar progressBar;
		public SeekBar seekBar;
		public ImageView statusIcon;
		public ImageView playButton;
		public TextView docNameText;
		public TextView extensionText;
		public TextView audioNameText;
		public TextView timeText;
	}

	private Context mContext;
	
	private Resources res;  

	public FragmentNavigator mScreenService;

	/**
	 * Message the new-message banner scrolls to when tapped.
	 */
	ZangiMessage unreedmessage = null;
	
	private boolean isblocked;
	
	String UserAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36";
	
	private SelectionMenu mMenu4Chat;

	private boolean isLeftHanded = false; 

}
