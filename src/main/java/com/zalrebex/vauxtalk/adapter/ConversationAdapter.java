/*
 * Binds the messages of one conversation to list rows and turns taps on those rows into playback,
 * downloads, dialogs and selection. getView maps each message's strict type to a row kind, and
 * each kind runs three steps: a build step that inflates a layout and caches its child views in a
 * holder (only when no recycled view is given), a fill step for content and bubble shape, and an
 * update step for listeners, the day header and status icons. The items list is the shared state:
 * addItem, addItems, setItems and deleteMessage change it while holding its lock, and recompute
 * the first-in-group and show-date flags that the row methods read. Background tasks precompute
 * smiley spans and bubble widths into two synchronized maps keyed by message id, and transfer
 * callbacks such as updateVideoDownloadItem find the visible row by position and patch its holder
 * in place. A selection menu, built only when the constructor receives a menu view, collects
 * long-pressed messages for copy, forward and delete.
 */
package com.zalrebex.vauxtalk.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.vauxtalk.AbstractZangiActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.StickerMarketActivity;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.chat.ConversationListFragment;
import com.zalrebex.vauxtalk.extended.ArcProgress;
import com.zalrebex.vauxtalk.extended.BoundedLinearLayout;
import com.zalrebex.vauxtalk.listeners.ViewActionListener;
import com.zalrebex.vauxtalk.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.vauxtalk.model.HtmlImageGetter;
import com.zalrebex.vauxtalk.screens.CallingFragmentActivity;
import com.zalrebex.vauxtalk.screens.image.AssetStickerLoader;
import com.zalrebex.vauxtalk.screens.image.BitmapMemoryCache;
import com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.vauxtalk.screens.image.MessageFileThumbLoader;
import com.zalrebex.vauxtalk.screens.image.RemoteStickerLoader;
import com.zalrebex.vauxtalk.screens.image.StickerLoader;
import com.zalrebex.vauxtalk.screens.sms.ForwardMessageFragment;
import com.zalrebex.vauxtalk.screens.sms.ScreenMap;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.DateTimeUtils;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.vauxtalk.util.LinkClickMovementMethod;
import com.zalrebex.vauxtalk.util.SmileyParser;
import com.zalrebex.vauxtalk.util.TextViewUtils;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.vauxtalk.voice.FragmentNavigator;
import com.zalrebex.vauxtalk.voice.VoiceMessageManager;
import com.zalrebex.vauxtalk.voice.impl.VoiceMessageManagerImpl;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.audio.StickerManager;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.service.StickerService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.util.video.ImageCompressor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.regex.Pattern;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Adapter that binds conversation messages to row views, with one holder class per message kind
 * and direction. Rows are recycled, so each fill method sets a property in both branches (shown
 * and hidden, tail and plain bubble); a branch that leaves one unset would keep the value from
 * whichever message last used the view.
 *
 * List adapter for one conversation's message rows. Each row type has a holder that caches its
 * views, and every bind sets its listeners again, because recycled views keep those of their
 * earlier row.
 *
 * Adapter for the message rows of one conversation. Each message kind and direction has its own
 * holder type extending BaseMessageHolder.
 *
 * Rows are built from one of two layout variants chosen by isLeftHanded. Both variants must define
 * every id looked up below with the same view type. Otherwise findViewById returns null and the
 * setVisibility calls fail, or the cast throws ClassCastException.
 */
public class ConversationAdapter extends BaseAdapter {
	/**
	 * Log tag passed to the Logger calls in this adapter.
	 */
	private static final String TAG = ConversationAdapter.class.getSimpleName();

	// Reloads a message from storage and refreshes it in the list on the UI thread.
	private class MessageUpdateTask extends TimerTask {
		/**
		 * Adapter to refresh. It must be set before the task is scheduled, because run() reads its
		 * context and calls updateItem on it.
		 */
		ConversationAdapter adapter;
		/**
		 * Id of the message to reload from chat storage. A null id makes run() return without
		 * doing anything.
		 */
		public String messageId;
		@Override
		public void run() {
			// Casting the stored context means the adapter must have been built with an Activity
			// as its context. An application context would throw ClassCastException here, on the
			// timer thread.
			Activity activity = (Activity)adapter.mContext;
			if (activity != null && messageId != null) {
				// The storage lookup stays on the timer thread and only the list change is posted,
				// since updateItem touches row views that belong to the UI thread.
				final ZangiMessage zangiMessage = NotificationController.getInstance2().getChatService().getMessageById(messageId);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// updateItem ignores a null message and returns -1, so an id that is no
						// longer in storage leaves the row unchanged.
						adapter.updateItem(zangiMessage);
					}
				});
			}
		}
	}

	private static final int TYPE_MAX_COUNT = 18;

	/**
	 * Host activity. It supplies the display size for maxBubbleWidth, runs geocoder results on the
	 * UI thread in detectAdress, and is the context for opening files from file rows.
	 */
	private FragmentActivity mActivity;
	
	/**
	 * Inflater built from the constructor's context; the build methods inflate every row layout
	 * with it.
	 */
	private LayoutInflater mInflater;

	
	/**
	 * Decodes a stored map snapshot and crops it to a rounded square. Location rows pass TEMP_DIR
	 * + message id + ".png" as the key.
	 */
	private ImageLoader mapImageLoader;
	/**
	 * Decodes saved link thumbnails as they are, without cropping; loadLinkInfo passes the path
	 * under LINK_THUMBS_DIR.
	 */
	private ImageLoader linkImageLoader;
	/**
	 * Thumbnail loader keyed by message id, used by image and video rows with deletet_file as the
	 * placeholder.
	 */
	private MessageFileThumbLoader thumbnailLoader;
	/**
	 * Loads the peer's avatar by the conversation's display number for the first message of each
	 * incoming run.
	 */
	private ContactAvatarLoader avatarInitialLoader = null;
	//sticker
	private AssetStickerLoader stickerLoader;
	/**
	 * Fallback sticker loader for sticker number 0 when the code is not in the asset code table.
	 * It takes the whole message rather than a path.
	 */
	private StickerLoader stickerDefaultAmazonLoader;
	/**
	 * Loader for stickers whose number is 2000 or more. It takes the whole message, and the
	 * incoming row also hands it the row's progress bar.
	 */
	private RemoteStickerLoader stickerMarketLoader;

	/**
	 * Message id to the parsed text with smiley images. The background tasks write it and the fill
	 * methods read it, so the map is synchronized.
	 */
	private Map<String, Spanned> smiliesMap;
	/**
	 * Message id to the width that text, time and padding need on one line. setOrientation reads
	 * it to choose between a horizontal and a vertical bubble.
	 */
	private Map<String, Float> dynamicWidthMap;
	/**
	 * Widest a bubble may be, in pixels. It is set once in the constructor and is used as the
	 * fixed width of file and voice bubbles, as the text width cap without a preview, and as the
	 * threshold in setOrientation.
	 */
	private int maxBubbleWidth = 0;
	/**
	 * Banner shown when an incoming message arrives outside the visible range. Tapping it scrolls
	 * to unreedmessage.
	 */
	private LinearLayout mInfoMessageViewGroup;
	/**
	 * Arrow on the banner; addItem points it up or down depending on where the target row lies.
	 */
	private ImageView mInfoMessageViewIcon;
	/**
	 * Message text size in pixels, used when measuring bubble widths.
	 */
	private int msg_text_size;
	/**
	 * Time text size in pixels, used when measuring the time part of a bubble.
	 */
	private int date_text_size;
	/**
	 * Extra pixels added to every measured width: the two date paddings plus 45 dp.
	 */
	private int additional_dimensions;
	/**
	 * Padding added to the measured time width to give an outgoing sticker its minimum width.
	 */
	private float stickerDateLenght;
	private float outStickerDateRightPadding;
	/**
	 * Single lock that the two background tasks hold around their check-then-put steps on
	 * smiliesMap and dynamicWidthMap.
	 */
	private Object smilesDynWidthSync = new Object();

	/**
	 * Stored by setDisplayName and returned by getDisplayName; nothing else here reads it.
	 */
	private String displayName;
	/**
	 * Sender label for outgoing messages when the selection is copied as text.
	 */
	private String myFullName;
	private MessageUpdateTask suggestionTimerTask;
	/**
	 * Conversation shown by this adapter. Its display number feeds the avatar loader and its name
	 * feeds the copy text, so setZangiChat must run before incoming rows bind.
	 */
	private SmsConversation zangiChat;
	/**
	 * Created lazily by updateTextOutgoingView for recent outgoing messages.
	 */
	private NamedTimer zangiTimer;
	/**
	 * Backing list in time order. Structural changes hold the lock on this object, and setItems
	 * copies into it rather than replacing it, so the lock object stays the same for the adapter's
	 * life.
	 */
	private List<ZangiMessage> items = new ArrayList<ZangiMessage>();
	/**
	 * Incoming messages that arrived off screen, kept in time order by sortedAdd. It is cleared
	 * when the banner is dismissed.
	 */
	private List<ZangiMessage> unreaditems = new ArrayList<ZangiMessage>();
	/**
	 * Size of the last batch passed to addItems.
	 */
	int itemsSize = 0;
	/**
	 * Matches 9 to 20 digits with an optional leading plus. Linkify turns each match into a tel:
	 * link, e.g. 123456789 becomes tel:123456789, which linkClickFunctional accepts because its
	 * length of 13 exceeds 12.
	 */
	Pattern patern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");

	/**
	 * Parses one message in the background so that a later bind can reuse its span and width. The
	 * fill methods parse on the spot when the cache has no entry yet, so a bind does not wait for
	 * this task.
	 */
	private void CalculateEmojiAndWidth(final ZangiMessage item) {
		AsyncTask<ZangiMessage, Integer, Void> asyncTask = new AsyncTask<ZangiMessage, Integer, Void>() {

			@Override
			protected Void doInBackground(ZangiMessage... params) {
				// Both caches are written from pool threads, so every write happens while holding
				// this one lock.
				synchronized (smilesDynWidthSync) {
					// Only text messages with a body that are not cached yet are parsed; anything
					// else leaves both maps untouched.
					ZangiMessage zangiMessage = params[0];
					if ((zangiMessage != null) && (zangiMessage.getMsg() != null) && (zangiMessage.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_TEXT) && !smiliesMap.containsKey(zangiMessage.getMsgId())) {
						String msg = zangiMessage.getMsg();
						StringBuilder strBuilder = new StringBuilder();
						// The smiley-converted text is parsed as HTML, with HtmlImageGetter
						// resolving image sources from res, and setCentredSpan then re-centres the
						// image spans.
						SmileyParser.replaceSmileys(msg, strBuilder);
						boolean isMonoSpace = false;
						Spanned spnnable = Html.fromHtml(strBuilder.toString(), new HtmlImageGetter(res, isMonoSpace), null);
						setCentredSpan(strBuilder, spnnable);
						
						// The width is computed only once per message id, even if the span is
						// parsed again.
						if (!dynamicWidthMap.containsKey(zangiMessage.getMsgId())) {
							// The width includes the formatted time, measured at the date text
							// size, so it matches what setOrientation would compute on the UI
							// thread.
							String messageTime = DateTimeUtils.formatTime(zangiMessage.getTime().longValue(), mContext);
							SpannableString messDate = new SpannableString(messageTime);
							Float getWidth = getWidth(spnnable, messDate, msg_text_size, date_text_size, additional_dimensions, mContext);
							dynamicWidthMap.put(zangiMessage.getMsgId(), getWidth);
						}
						smiliesMap.put(zangiMessage.getMsgId(), spnnable);
					}
					return null;
				}
			}
			
		};
		// THREAD_POOL_EXECUTOR lets these tasks start in parallel, but the shared lock still runs
		// their bodies one at a time.
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
	}
	
	/**
	 * Batch form of CalculateEmojiAndWidth: one task parses and measures every text message of a
	 * list, skipping those already cached.
	 */
	private void CalculateEmojisAndWidths(final List<ZangiMessage> itemList) {
		AsyncTask<List<ZangiMessage>, Integer, Void> asyncTask = new AsyncTask<List<ZangiMessage>, Integer, Void>() {
		
			@Override
			protected Void doInBackground(List<ZangiMessage>... listList) {
				// The lock is held for the whole batch, so a single-message task started meanwhile
				// waits until the batch finishes.
				synchronized (smilesDynWidthSync) {
					// Walks from the last element to the first, so the end of the list, shown at
					// the bottom of the screen, is cached first.
					for (int i = listList[0].size() - 1; i >= 0; i--) {
						ZangiMessage zangiMessage = listList[0].get(i);
						if ((zangiMessage != null) && (zangiMessage.getMsg() != null) && (zangiMessage.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_TEXT) && !smiliesMap.containsKey(zangiMessage.getMsgId())) {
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
	
	/**
	 * Highlight colour of selected rows, loaded once from color_black_trans_3.
	 */
	private int black_20_percent_opacity;
	/**
	 * Display size without the status bar; only the smaller of its two entries is used.
	 */
	private int[] intActivitySizes;
	/**
	 * Owning fragment. Its ListView is used to scroll to rows, to find visible child rows by
	 * position, and to check whether the list is scrolling.
	 */
	private ConversationListFragment listFragment;

	/**
	 * infoMesListener must not be null, since its icon is looked up and its listener set without a
	 * check. returnBtn may be null, which leaves the adapter without a selection menu.
	 */
	public ConversationAdapter(Context localContext, FragmentActivity activity, ConversationListFragment fragment, LinearLayout infoMesListener, View returnBtn) {
		mInflater = LayoutInflater.from(localContext);
		// The hand setting is read once here; build methods and bubble drawables follow this flag,
		// so a changed setting takes effect only in a new adapter.
		boolean isLeftHand = NotificationController.getInstance2().getStorageService().getBoolean(AppConstants.switchToLeftKey, false);
		this.isLeftHanded = isLeftHand;
		
		mContext = localContext;
		// Resources.getColor(int, Theme) exists from API 23; older releases only offer the
		// one-argument form.
		if (Build.VERSION.SDK_INT >= 23) {
			black_20_percent_opacity = localContext.getResources().getColor(R.color.color_black_trans_3, localContext.getTheme());
		} else {
			black_20_percent_opacity = localContext.getResources().getColor(R.color.color_black_trans_3);
		}
		mActivity = activity;
		mScreenService = ((NotificationController)NotificationController.getInstance2()).getHelper();
		intActivitySizes = AppUtils.getDisplaySizeWithoutStatusBar(mActivity);
		// The shorter side sets the limit, so the width is the same in portrait and landscape.
		maxBubbleWidth = Math.min(intActivitySizes[0], intActivitySizes[1]);
		// Integer arithmetic: a 1080 px short side gives 1080 * 72 / 100 = 777 px, with the
		// fraction dropped.
		maxBubbleWidth = maxBubbleWidth * 72 / 100;
		res = mContext.getResources();
		listFragment = fragment;
		mInfoMessageViewGroup = infoMesListener;
		// Builds the selection menu from returnBtn; a null view leaves mMenu4Chat null and turns
		// selection off everywhere.
		initMenu4chat(returnBtn);
		msg_text_size =  mContext.getResources().getDimensionPixelSize(R.dimen.conversation_messages_text_size);
		date_text_size =  mContext.getResources().getDimensionPixelSize(R.dimen.conversation_date_text_size);
		int outMessDatePadL = mContext.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_messages_date_left_padding);
		int outMessDatePadR = mContext.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_messages_date_right_padding);
		outStickerDateRightPadding = mContext.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_left_sticker_date_right_padding);
		
		int outDatePadding = AppUtils.dpToPxSystem(45);
		// The time's share of a bubble besides its text: left padding + 45 dp + right padding.
		// E.g. 8 px + 90 px (45 dp at density 2) + 8 px = 106 px, added to every measured width.
		additional_dimensions = outMessDatePadL + outDatePadding + outMessDatePadR;
		// Added to the measured time width to give an outgoing sticker its minimum width in
		// fillStickerOutgoingView.
		stickerDateLenght = outDatePadding + outStickerDateRightPadding;
		
		mInfoMessageViewIcon = (ImageView) mInfoMessageViewGroup.findViewById(R.id.info_new_message_icon);
		mInfoMessageViewGroup.setOnClickListener(infoClickListener);
		
		// 4 dp in pixels, captured by the map loader below as the corner radius of its crop.
		final int cornerRadius = AppUtils.applyDimensionPx(4.0F, mContext.getResources());
		// processBitmap receives the path string passed to loadImage and returns the decoded
		// snapshot cropped to a rounded square.
		mapImageLoader = new ImageLoader(activity, true) {
			@Override
			protected Bitmap processBitmap(Object data) {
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
		

		// The wrappers make single get and put calls consistent across the UI thread and pool
		// threads; the background tasks also hold smilesDynWidthSync for their check-then-put
		// steps.
		smiliesMap = Collections.synchronizedMap(new HashMap<String, Spanned>());
		dynamicWidthMap = Collections.synchronizedMap(new HashMap<String, Float>());
		
		// Bundled asset stickers, also used to read an asset's height before loading it.
		stickerLoader = new AssetStickerLoader(mContext);
		stickerDefaultAmazonLoader = new StickerLoader(mContext);
		stickerMarketLoader = new RemoteStickerLoader(mContext);
	}

	/**
	 * Casts the controller's current activity to AbstractZangiActivity and opens the native
	 * contact screen prefilled with the number; a different foreground activity would throw
	 * ClassCastException.
	 */
	private void AddContact(String destination) {
		AbstractZangiActivity mActivity = (AbstractZangiActivity)NotificationController.getInstance2().getCurrentActivity();
		mActivity.startNativeContactActivity(true, destination);
	}

	/**
	 * Sends the call request as a broadcast that only receivers holding MAKE_CALL_PERMISSION get.
	 * While CallingFragmentActivity.chatScreenButtonsState is set, a toast is shown and nothing is
	 * sent.
	 */
	private void Call(String destination, String receiverActionAndScheme, String eventAction, boolean isCallback) {
		if (CallingFragmentActivity.chatScreenButtonsState) {
			showCustomAlert(R.string.in_another_cll);
		} else {
			Intent intent = new Intent(receiverActionAndScheme);
			intent.putExtra("com.zalrebex.vauxtalk.CALL_PHONE_NUMBER", destination);
			intent.putExtra(eventAction, isCallback);
			mContext.sendBroadcast(intent, AppConstants.MAKE_CALL_PERMISSION);
		}
	}

	/**
	 * Callback and call-out send the same action and extra key and differ only in the boolean
	 * value of that extra.
	 */
	private void CallBack(String destination) {
		Call(destination, AppConstants.callBackCallOutReceiverAction, AppConstants.callBackCallOutEventAction, true);
	}

	private void CallOut(String destination) {
		Call(destination, AppConstants.callBackCallOutReceiverAction, AppConstants.callBackCallOutEventAction, false);
	}

	/**
	 * The title becomes the ClipData label, and the value replaces whatever was on the primary
	 * clip.
	 */
	private void CopyToClipboard(String title, String value) {
		ClipboardManager manager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(title, value);
		manager.setPrimaryClip(clip);
	}
	

	/**
	 * Asks for a new conversation with the number through a broadcast that carries no receiver
	 * permission.
	 */
	private void StartChat(String destination) {
		Intent intent = new Intent("com.zalrebex.vauxtalk.START_NEW_CONVERSATION");
		intent.putExtra("com.zalrebex.vauxtalk.CALL_PHONE_NUMBER", destination);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Shared tap handler for rows during selection. Once something is selected, a tap toggles the
	 * row's message in or out and sets the highlight to match; with nothing selected it only
	 * clears the highlight, so a tap never starts selection. Removing the last message hides the
	 * bar through updateCount(0).
	 */
	private void SelectedIthemsOnClickFunctionality(int position,
												   View view) {
		if (mMenu4Chat != null) {
			List<ZangiMessage> selectedItems = mMenu4Chat.getSelectedMessages();
			if (selectedItems.size() > 0) {
				ZangiMessage item = getItem(position);
				if (selectedItems.contains(item)) {
					mMenu4Chat.removeMessage(item);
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
	 * Long-press handler that starts selection. Only when nothing is selected does it add the
	 * row's message, highlight it and return true to consume the press; during selection it
	 * returns false, and further messages are added by taps.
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
		// With an existing, idle animator and the bar at 40, a callback of 42 is a step of 2 and
		// returns early, so the bar stays at 40 until a callback of 44 or more animates it from
		// its current value.
		int currentProgress = progress.getProgress();
		int difference = Math.abs(currentProgress - newProgress);
		ObjectAnimator activeAnimator;
		if (animator != null) {
			// A running animation is not interrupted. Callbacks that arrive meanwhile are dropped,
			// and the next one after it ends animates from wherever the bar stopped.
			if (animator.isRunning() || difference < 4) {
				return animator;
			}
			if (difference >= 4 && difference < 8) {
				animator.setDuration(50L);
			}
			// The new animation starts from the bar's actual progress rather than from the last
			// target, so the bar does not jump.
			animator.setIntValues(currentProgress, newProgress);
			activeAnimator = animator;
		} else {
			// The first call creates an animator on the "progress" property, which relies on
			// ArcProgress having setProgress(int); the decelerate interpolator slows the arc as it
			// nears the target.
			activeAnimator = ObjectAnimator.ofInt(progress, "progress", currentProgress, newProgress);
			activeAnimator.setInterpolator(new DecelerateInterpolator());
		}
		// At 99 or more the bar is reset to 0 and the passed-in animator is ended; returning null
		// makes the caller build a fresh animator for the next transfer.
		if (newProgress >= 99) {
			finishAnimation(progress, animator);
			animator = null;
		} else {
			if (newProgress == 0) {
				// Progress 0 is applied at once rather than animated, e.g. at the start of a new
				// transfer.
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
	 * looked up here. The avatar starts hidden and the bubble is fixed at maxBubbleWidth.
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
		// The contact_avatar view is kept as fileIcon; fillFileIncomingView shows it with the peer
		// avatar only on the first message of an incoming run.
		holder.fileIcon = (ImageView) view.findViewById(R.id.contact_avatar);
		holder.contentLayout = (LinearLayout) view.findViewById(R.id.outgoing_message_layout);
		// Holder fields follow their role rather than the id: statusIcon is the audio play button,
		// which updateFileIncomingView shows only for AUDIO files.
		holder.statusIcon = (ImageView) view.findViewById(R.id.outgoing_file_status_image);
		// playButton shows the file-type icon and opens the file when tapped.
		holder.playButton = (ImageView) view.findViewById(R.id.play_button);
		holder.seekBar = (SeekBar) view.findViewById(R.id.player_seek_bar);
		holder.progressBar = (ProgressBar) view.findViewById(R.id.file_progress_bar);
		// timeText shows the extension label, durationText the message text, sizeText the
		// formatted size, and timeText2 the send time.
		holder.timeText = (TextView) view.findViewById(R.id.file_extension);
		holder.durationText = (TextView) view.findViewById(R.id.doc_file_name);
		holder.sizeText = (TextView) view.findViewById(R.id.audio_file_name);
		TextViewUtils.applyStyle(holder.durationText);
		TextViewUtils.applyStyle(holder.sizeText);
		holder.timeText2 = (TextView) view.findViewById(R.id.message_outgoing_date);
		holder.contentLayout.getLayoutParams().width = maxBubbleWidth;
		holder.incomingReloadButton = (ImageView) view.findViewById(R.id.reload_button_incoming);
		holder.fileIcon.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Inflates the outgoing file row. The id roles are crossed compared with the incoming row:
	 * outgoing_file_status_image becomes playButton for audio playback and play_button becomes
	 * fileIcon, the type icon that opens the file. No tag is set here, because getViewFileOutgoing
	 * stores the holder.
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
		holder.playButton = (ImageView) view.findViewById(R.id.outgoing_file_status_image);
		holder.fileIcon = (ImageView) view.findViewById(R.id.play_button);
		holder.seekBar = (SeekBar) view.findViewById(R.id.player_seek_bar);
		holder.progressBar = (ProgressBar) view.findViewById(R.id.file_progress_bar);
		holder.timeText = (TextView) view.findViewById(R.id.file_extension);
		holder.durationText = (TextView) view.findViewById(R.id.doc_file_name);
		holder.nameText = (TextView) view.findViewById(R.id.audio_file_name);
		TextViewUtils.applyStyle(holder.durationText);
		TextViewUtils.applyStyle(holder.nameText);
		// sizeText, the message_outgoing_date view, carries the time together with the delivery
		// status drawable.
		holder.sizeText = (TextView) view.findViewById(R.id.message_outgoing_date);
		holder.outgoingReloadButton = (ImageView) view.findViewById(R.id.reload_button_outgoing);
		// A fixed width keeps every outgoing file bubble at maxBubbleWidth, whatever the name
		// length.
		holder.contentLayout.getLayoutParams().width = maxBubbleWidth;
		return view;
	}
	
	/**
	 * Banner tap: finds the current target by message id and scrolls the list to it.
	 */
	View.OnClickListener infoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int index = items.indexOf(unreedmessage);
			synchronized (items) {
				// Scanning from the end and overwriting on each match leaves index at the lowest
				// position whose id equals the target's; with no id match, the indexOf result from
				// above is kept.
				for (int i = items.size() - 1; i >= 0; i--) {
					index = unreedmessage != null && items.get(i).getMsgId().equals(unreedmessage.getMsgId()) ? i : index;
				}
				listFragment.getListView().smoothScrollToPosition(index);
			}
			// The banner hides and the unread list is cleared only when a position was found.
			if (index != -1) {
				view.setVisibility(View.GONE);
				unreaditems.clear();
			}
		}
	};

	/**
	 * LinkClickMovementMethod reports each tap on linkified text here, with the link under the
	 * finger, or null when the tap hit plain text.
	 */
	ViewActionListener mLinkMovementMethodClickListener = new ViewActionListener() {
		@Override
		public void onAction(View view, String link, int position) {
			if (isInSelectedMode()) {
				SelectedIthemsOnClickFunctionality(position, view);
			} else if (link != null) {
				linkClickFunctional(link);
			} else {
				// position is the one captured when the row was bound, read against the current
				// items list.
				ZangiMessage message = items.get(position);
				menuDialogForTextMessage(message.getMsg(), mContext, false, message);
			}
		}
	};
	
	/**
	 * View holders cache child views per row layout. Only the reload button for the row's
	 * direction is assigned.
	 * Views shared by every row type. Each row type's holder is stored as the row view's tag, and
	 * update code casts the tag according to the message's strict type.
	 * rootView is what the selection handlers receive. Both reload buttons live in the base
	 * holder so the shared download and upload helpers can reach them through
	 * BaseMessageHolder.
	 */
	public class BaseMessageHolder {
		/**
		 * Set to the row view on every bind, so the selection handlers created by the fill and
		 * update steps highlight the current row.
		 */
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
		/**
		 * Holds the send time (message_incoming_date), not a name.
		 */
		public TextView nameText;
		/**
		 * Link preview thumbnail (link_thumb); hidden when the text has no previewable link.
		 */
		public ImageView statusIcon;
		/**
		 * Link preview description (link_description).
		 */
		public TextView timeText;
		boolean expanded = false;
	}

	public class TextOutgoingHolder extends BaseMessageHolder {
		public TextView messageText;
		/**
		 * Link preview description; statusIcon below is the preview thumbnail.
		 */
		public TextView linkText;
		public BoundedLinearLayout bubbleLayout;
		public RelativeLayout contentLayout;
		public ImageView statusIcon;
		/**
		 * Time text with the delivery status drawable on its right.
		 */
		public TextView statusText;
		boolean expanded = false;
	}

	public class ImageOutgoingHolder extends BaseMessageHolder {
		/**
		 * Time, or the upload label while uploading, with the status drawable on its right.
		 */
		public TextView statusText;
		public ImageView thumbnailImage;
		public TextView captionText;
		public RelativeLayout bubbleLayout;
		public ArcProgress progress;
		/**
		 * Kept per holder so repeated progress callbacks for the same row reuse one animator;
		 * animateArcProgress returns the instance to store back here.
		 */
		private ObjectAnimator progressAnimator;
	}

	public class ImageIncomingHolder extends BaseMessageHolder {
		public ImageView avatarImage;
		/**
		 * The image itself (file_incoming_image): a tap opens the gallery, a long press starts
		 * selection.
		 */
		public ImageView playIcon;
		public TextView captionText;
		/**
		 * Time, or the download label while downloading.
		 */
		public TextView sizeText;
		public RelativeLayout bubbleLayout;
		/**
		 * Bubble whose background and top margin change with the message's group position.
		 */
		public RelativeLayout bubbleLayout2;
		public ArcProgress progress;
		private ObjectAnimator progressAnimator;
	}

	public class VideoIncomingHolder extends BaseMessageHolder {
		/**
		 * The contact_avatar view, shown only on the first message of an incoming run.
		 */
		public ImageView thumbnail;
		/**
		 * Video preview frame; a tap opens the gallery.
		 */
		public ImageView thumbnailImage;
		/**
		 * Duration as mm:ss, or the file size when no duration is known.
		 */
		public TextView statusText;
		public TextView captionText;
		public RelativeLayout bubbleLayout;
		public RelativeLayout actionLayout;
		public ImageView cancelIcon;
		public ImageView playIcon;
		public ArcProgress progress;
		/**
		 * Time, or the download label while downloading.
		 */
		public TextView sizeText;
		private ObjectAnimator progressAnimator; 
	}

	public class LocationOutgoingHolder extends BaseMessageHolder {
		public ImageView mapImage;
		/**
		 * The message_outgoing_date view: time plus delivery status.
		 */
		public TextView addressText;
		public RelativeLayout contentLayout;
		/**
		 * Geocoded address filled in by detectAdress.
		 */
		public TextView timeText;
		public RelativeLayout bubbleLayout;
	}

	public class FileOutgoingHolder extends BaseMessageHolder {
		public LinearLayout contentLayout;
		public ProgressBar progressBar;
		public SeekBar seekBar;
		public ImageView playButton;
		public ImageView fileIcon;
		public TextView durationText;
		public TextView timeText;
		public TextView nameText;
		public TextView sizeText;
	}

	public class FileIncomingHolder extends BaseMessageHolder {
		public ImageView fileIcon;
		public LinearLayout contentLayout;
		public ProgressBar progressBar;
		public SeekBar seekBar;
		public ImageView statusIcon;
		public ImageView playButton;
		public TextView durationText;
		public TextView timeText;
		public TextView sizeText;
		public TextView timeText2;
	}

    public class StickerOutgoingHolder extends BaseMessageHolder {
        public ImageView stickerImage;
        /**
         * Time under the sticker, with the delivery status drawable.
         */
        public TextView dateText2;
    }

    public class StickerIncomingHolder extends BaseMessageHolder {
        public ImageView avatar;
        public ImageView stickerImage;
        /**
         * Shown by the remote loaders while the sticker downloads.
         */
        public ProgressBar progressBar;
        public TextView timeText;
    }

    public class LocationIncomingHolder extends BaseMessageHolder {
        public ImageView mapImage;
        public ImageView avatar;
        /**
         * Cloud container, made visible when the row is built.
         */
        public RelativeLayout mapContainer;
        public TextView addressText;
        public RelativeLayout bubbleLayout;
        public TextView timeText;
    }

    public class VideoOutgoingHolder extends BaseMessageHolder {
        /**
         * Caption text (outgoing_file_description), hidden when the message has no text.
         */
        public TextView durationText;
        public ImageView thumbnail;
        /**
         * Time, or the compression, upload or sending label, with the status drawable.
         */
        public TextView durationText2;
        public LinearLayout captionLayout;
        public RelativeLayout overlayLayout;
        public ImageView playIcon;
        /**
         * send_cancel_button: a tap outside selection stops the running compression.
         */
        public ImageView statusIcon;
        /**
         * Cancels an upload in progress and marks the message failed.
         */
        public ImageView cancelIcon;
        public ArcProgress progress;
        /**
         * Animator reused across compression and upload progress callbacks.
         */
        private ObjectAnimator animator;
    }

    public class VoiceOutgoingHolder extends BaseMessageHolder {
        /**
         * Voice duration, or the live playback time while this message plays.
         */
        public TextView durationText;
        /**
         * Time with the delivery status drawable.
         */
        public TextView timeText;
        public LinearLayout bubbleLayout;
        public RelativeLayout actionLayout;
        public ImageView playIcon;
        public SeekBar seekBar;
    }

    public class VoiceIncomingHolder extends BaseMessageHolder {
        public TextView durationText;
        public ImageView avatar;
        public ImageView playIcon;
        public LinearLayout bubbleLayout;
        public RelativeLayout bubbleLayout2;
        /**
         * Time of the message (message_incoming_date).
         */
        public TextView durationText2;
        public SeekBar seekBar;
    }

	/**
	 * Context from the constructor; used for resources, time formatting, broadcasts and starting
	 * activities.
	 */
	private Context mContext;
	
	/**
	 * Resources handed to HtmlImageGetter to resolve smiley images.
	 */
	private Resources res;  

	/**
	 * Navigator from the controller; it shows the forward screen.
	 */
	public FragmentNavigator mScreenService;

	/**
	 * The message the new-message banner scrolls to. addItem sets it, and getView hides the banner
	 * once that row is bound.
	 */
	ZangiMessage unreedmessage = null;
	
	/**
	 * Stored by setIsBlocked, which also refreshes the list.
	 */
	private boolean isblocked;
	
	/**
	 * Sent as the User-Agent header when LinkPreviewLoader fetches a page.
	 */
	String UserAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36";
	
	/**
	 * Null when the constructor got no menu view; each selection helper checks for that.
	 */
	private SelectionMenu mMenu4Chat;

	/**
	 * Selects the _left layouts and the left bubble drawables. Only the constructor sets it.
	 */
	private boolean isLeftHanded = false; 

    /**
     * Inflates an incoming text row; nameText receives the time view, and statusIcon and timeText
     * the link preview parts.
     */
    private View buildTextIncomingView(ZangiMessage item, TextIncomingHolder holder, int position) {
        View rootView;
        if(isLeftHanded) {
            rootView = mInflater.inflate(R.layout.message_row_incoming_left, null);
        }
        else {
            rootView = mInflater.inflate(R.layout.message_row_incoming, null);
        }
        holder.dateText = (TextView) rootView.findViewById(R.id.group_text);
        holder.dateContainer = (RelativeLayout) rootView.findViewById(R.id.group_layout);
        holder.bubbleLayout = (BoundedLinearLayout) rootView.findViewById(R.id.incoming_message_layout);
        holder.avatarImage = (ImageView) rootView.findViewById(R.id.contact_avatar);
        holder.messageText = (TextView) rootView.findViewById(R.id.incoming_message);
        holder.nameText = (TextView) rootView.findViewById(R.id.message_incoming_date);
        holder.statusIcon = (ImageView) rootView.findViewById(R.id.link_thumb);
        holder.timeText = (TextView) rootView.findViewById(R.id.link_description);
        holder.contentLayout = (RelativeLayout) rootView.findViewById(R.id.layout_cloud_incoming);
        // The cloud and the text start visible; fillTextIncomingView shows or hides the preview
        // parts later.
        holder.contentLayout.setVisibility(View.VISIBLE);
        holder.messageText.setVisibility(View.VISIBLE);
        return rootView;
    }

    /**
     * Inflates an outgoing text row; statusText carries time and delivery status, linkText and
     * statusIcon the link preview.
     */
    private View buildTextOutgoingView(ZangiMessage item, TextOutgoingHolder holder, int position) {
        View rootView;
        if(isLeftHanded) {
            rootView = mInflater.inflate(R.layout.message_row_outgoing_left, null);
        }
        else {
            rootView = mInflater.inflate(R.layout.message_row_outgoing, null);
        }
        holder.dateText = (TextView) rootView.findViewById(R.id.group_text);
        holder.dateContainer = (RelativeLayout) rootView.findViewById(R.id.group_layout);
        holder.bubbleLayout = (BoundedLinearLayout) rootView.findViewById(R.id.outgoing_message_layout);
        holder.messageText = (TextView) rootView.findViewById(R.id.outgoing_message);
        holder.statusIcon = (ImageView) rootView.findViewById(R.id.link_thumb);
        holder.linkText = (TextView) rootView.findViewById(R.id.link_description);
        holder.contentLayout = (RelativeLayout) rootView.findViewById(R.id.layout_cloud_outgoing);
        holder.statusText = (TextView) rootView.findViewById(R.id.message_outgoing_date);
        holder.contentLayout.setVisibility(View.VISIBLE);
        holder.messageText.setVisibility(View.VISIBLE);
        return rootView;
    }

    /**
     * Inflates an outgoing voice row; the bubble gets the fixed maxBubbleWidth, so every voice row
     * has the same width whatever its duration.
     */
    private View buildVoiceOutgoingView(ZangiMessage item, VoiceOutgoingHolder holder, int position) {
        View rootView;
        if(isLeftHanded) {
            rootView = mInflater.inflate(R.layout.message_row_voice_outgoing_left, null);
        }
        else {
            rootView = mInflater.inflate(R.layout.message_row_voice_outgoing, null);
        }
        holder.dateText = (TextView) rootView.findViewById(R.id.group_text);
        holder.dateContainer = (RelativeLayout) rootView.findViewById(R.id.group_layout);
        holder.bubbleLayout = (LinearLayout) rootView.findViewById(R.id.outgoing_message_layout);
        holder.durationText = (TextView) rootView.findViewById(R.id.outgoing_voice_message);
        holder.playIcon = (ImageView) rootView.findViewById(R.id.outgoing_voice_play_button);
        holder.seekBar = (SeekBar) rootView.findViewById(R.id.player_seek_bar);
        holder.actionLayout = (RelativeLayout) rootView.findViewById(R.id.layout_cloud_outgoing);
        holder.timeText = (TextView) rootView.findViewById(R.id.message_outgoing_date);
        holder.actionLayout.setVisibility(View.VISIBLE);
        holder.durationText.setVisibility(View.VISIBLE);
        holder.bubbleLayout.getLayoutParams().width = this.maxBubbleWidth;
        return rootView;
    }

    /**
     * Inflates an incoming voice row; durationText shows the duration and durationText2 the time,
     * and the bubble has the fixed width.
     */
    private View buildVoiceIncomingView(ZangiMessage item, VoiceIncomingHolder holder, int position) {
        View rootView;
        if(isLeftHanded) {
            rootView = mInflater.inflate(R.layout.message_row_voice_incoming_left, null);
        }
        else {
            rootView = mInflater.inflate(R.layout.message_row_voice_incoming, null);
        }
        holder.dateText = (TextView) rootView.findViewById(R.id.group_text);
        holder.dateContainer = (RelativeLayout) rootView.findViewById(R.id.group_layout);
        holder.bubbleLayout = (LinearLayout) rootView.findViewById(R.id.incoming_message_layout);
        holder.avatar = (ImageView) rootView.findViewById(R.id.contact_avatar);
        holder.playIcon = (ImageView) rootView.findViewById(R.id.voice_play_button);
        holder.durationText = (TextView) rootView.findViewById(R.id.incoming_voice_duration);
        holder.seekBar = (SeekBar) rootView.findViewById(R.id.player_seek_bar);
        holder.durationText2 = (TextView) rootView.findViewById(R.id.message_incoming_date);
        holder.bubbleLayout2 = (RelativeLayout) rootView.findViewById(R.id.layout_cloud_incoming);
        holder.bubbleLayout2.setVisibility(View.VISIBLE);
        holder.durationText.setVisibility(View.VISIBLE);
        holder.bubbleLayout.getLayoutParams().width = this.maxBubbleWidth;
        return rootView;
    }

    /**
     * Inflates an outgoing video row and zeroes the arc, so a new row shows no progress until a
     * callback arrives.
     */
    private View buildVideoOutgoingView(ZangiMessage item, VideoOutgoingHolder holder, int position) {
        View rootView;
        if (isLeftHanded) {
            rootView = mInflater.inflate(R.layout.message_row_video_outgoing_left, null);
        } else {
            rootView = mInflater.inflate(R.layout.message_row_video_outgoing, null);
        }
        holder.overlayLayout = (RelativeLayout) rootView.findViewById(R.id.outgoing_message_file);
        holder.captionLayout = (LinearLayout) rootView.findViewById(R.id.layout_cloud_outgoing_file);
        holder.captionLayout.setVisibility(View.VISIBLE);
        holder.durationText2 = (TextView) rootView.findViewById(R.id.message_outgoing_date);
        holder.dateText = (TextView) rootView.findViewById(R.id.group_text);
        holder.dateContainer = (RelativeLayout) rootView.findViewById(R.id.group_layout);
        holder.durationText = (TextView) rootView.findViewById(R.id.outgoing_file_description);
        holder.progress = (ArcProgress) rootView.findViewById(R.id.arc_progress);
        holder.progress.setProgress(0);
        holder.playIcon = (ImageView) rootView.findViewById(R.id.play_button_in_conversation_outgoing);
        holder.cancelIcon = (ImageView) rootView.findViewById(R.id.cancel_button);
        holder.statusIcon = (ImageView) rootView.findViewById(R.id.send_cancel_button);
        holder.outgoingReloadButton = (ImageView) rootView.findViewById(R.id.reload_button_outgoing);
        holder.thumbnail = (ImageView) rootView.findViewById(R.id.file_outgoing_image);
        rootView.setTag(holder);
        return rootView;
    }

    /**
     * Inflates an incoming video row; thumbnail holds the avatar view and thumbnailImage the
     * preview frame, and the arc starts at 0.
     */
    private View buildVideoIncomingView(ZangiMessage item, VideoIncomingHolder holder, int position) {
        View rootView;
        if(isLeftHanded) {
            rootView = mInflater.inflate(R.layout.message_row_video_incoming_left, null);
        }
        else {
            rootView = mInflater.inflate(R.layout.message_row_video_incoming, null);
        }
        holder.bubbleLayout = (RelativeLayout) rootView.findViewById(R.id.layout_cloud_incoming);
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        holder.actionLayout = (RelativeLayout) rootView.findViewById(R.id.incoming_message);
        holder.sizeText = (TextView) rootView.findViewById(R.id.message_incoming_date);
        holder.thumbnail = (ImageView) rootView.findViewById(R.id.contact_avatar);
        holder.dateText = (TextView) rootView.findViewById(R.id.group_text);
        holder.dateContainer = (RelativeLayout) rootView.findViewById(R.id.group_layout);
        holder.playIcon = (ImageView) rootView.findViewById(R.id.play_button_in_conversation_incomig);
        holder.cancelIcon = (ImageView) rootView.findViewById(R.id.download_video_cancel_button);
        holder.progress = (ArcProgress) rootView.findViewById(R.id.video_download_progress);
        holder.progress.setProgress(0);
        holder.incomingReloadButton = (ImageView) rootView.findViewById(R.id.reload_button_incoming);
        holder.thumbnailImage = (ImageView) rootView.findViewById(R.id.file_incoming_image);
        holder.captionText = (TextView) rootView.findViewById(R.id.description_text);
        holder.statusText = (TextView) rootView.findViewById(R.id.downloadind_video_size);
        rootView.setTag(holder);
        return rootView;
    }

    /**
     * Inflates an outgoing sticker row; the time view is made visible because
     * fillStickerOutgoingView sizes the sticker from its text.
     */
    private View buildStickerOutgoingView(ZangiMessage item, StickerOutgoingHolder holder, int position) {
        View rootView;
        if(isLeftHanded) {
            rootView = mInflater.inflate(R.layout.message_row_sticker_outgoing_left, null);
        }
        else {
            rootView = mInflater.inflate(R.layout.message_row_sticker_outgoing, null);
        }
        holder.stickerImage = (ImageView) rootView.findViewById(R.id.file_outgoing_sticker);
        holder.dateText2 = (TextView) rootView.findViewById(R.id.message_outgoing_date);
        holder.dateText = (TextView) rootView.findViewById(R.id.group_text);
        holder.dateContainer = (RelativeLayout) rootView.findViewById(R.id.group_layout);
        holder.dateText2.setVisibility(View.VISIBLE);
        rootView.setTag(holder);
        return rootView;
    }

    /**
     * Inflates an incoming sticker row with its avatar, reload button and the progress bar used by
     * remote loads.
     */
    private View buildStickerIncomingView(ZangiMessage item, StickerIncomingHolder holder, int position) {
        View rootView;
        if(isLeftHanded) {
            rootView = mInflater.inflate(R.layout.message_row_sticker_incoming_left, null);
        }
        else {
            rootView = mInflater.inflate(R.layout.message_row_sticker_incoming, null);
        }
        holder.dateText = (TextView) rootView.findViewById(R.id.group_text);
        holder.dateContainer = (RelativeLayout) rootView.findViewById(R.id.group_layout);
        holder.timeText = (TextView) rootView.findViewById(R.id.message_incoming_date);
        holder.stickerImage = (ImageView) rootView.findViewById(R.id.file_incoming_sticker);
        holder.progressBar = (ProgressBar) rootView.findViewById(R.id.download_progress);
        holder.avatar = (ImageView) rootView.findViewById(R.id.contact_avatar);
        holder.incomingReloadButton = (ImageView) rootView.findViewById(R.id.reload_button_incoming);
        rootView.setTag(holder);
        return rootView;
    }

    /**
     * Inflates an outgoing location row; timeText takes the address view
     * (outgoing_map_description) and addressText the time view.
     */
    private View buildLocationOutgoingView(ZangiMessage item, LocationOutgoingHolder holder, int position) {
        View rootView;
        if(isLeftHanded) {
            rootView = mInflater.inflate(R.layout.message_row_map_outgoing_left, null);
        }
        else {
            rootView = mInflater.inflate(R.layout.message_row_map_outgoing, null);
        }
        holder.dateText = (TextView) rootView.findViewById(R.id.group_text);
        holder.dateContainer = (RelativeLayout) rootView.findViewById(R.id.group_layout);
        holder.timeText = (TextView) rootView.findViewById(R.id.outgoing_map_description);
        ViewUtils.setRtlTextDirection(holder.timeText);
        holder.bubbleLayout = (RelativeLayout) rootView.findViewById(R.id.outgoing_message_map);
        holder.mapImage = (ImageView) rootView.findViewById(R.id.map_outgoing_image);
        holder.contentLayout = (RelativeLayout) rootView.findViewById(R.id.layout_cloud_outgoing);
        holder.addressText = (TextView) rootView.findViewById(R.id.message_outgoing_date);
        holder.contentLayout.setVisibility(View.VISIBLE);
        rootView.setTag(holder);
        return rootView;
    }

    /**
     * Inflates an incoming location row; addressText holds the geocoded address and timeText the
     * time.
     */
    private View buildLocationIncomingView(ZangiMessage item, LocationIncomingHolder holder, int poistion) {
        View rootView;
        if(isLeftHanded) {
            rootView = mInflater.inflate(R.layout.message_row_map_incoming_left, null);
        }
        else {
            rootView = mInflater.inflate(R.layout.message_row_map_incoming, null);
        }
        holder.mapContainer = (RelativeLayout) rootView.findViewById(R.id.layout_cloud_incoming);
        holder.bubbleLayout = (RelativeLayout) rootView.findViewById(R.id.incoming_message);
        holder.avatar = (ImageView) rootView.findViewById(R.id.contact_avatar);
        holder.addressText = (TextView) rootView.findViewById(R.id.incoming_map_description_text);
        ViewUtils.setRtlTextDirection(holder.addressText);
        holder.mapImage = (ImageView) rootView.findViewById(R.id.map_incoming_image);
        holder.dateText = (TextView) rootView.findViewById(R.id.group_text);
        holder.dateContainer = (RelativeLayout) rootView.findViewById(R.id.group_layout);
        holder.timeText = (TextView) rootView.findViewById(R.id.message_incoming_date);
        holder.mapContainer.setVisibility(View.VISIBLE);
        rootView.setTag(holder);
        return rootView;
    }

    /**
     * Inflates an incoming image row; playIcon takes the image view and sizeText the time, and the
     * arc starts at 0 until download callbacks move it.
     */
    private View buildImageIncomingView(ZangiMessage item, ImageIncomingHolder holder, int position) {
        View rootView;
        if (isLeftHanded) {
            rootView = mInflater.inflate(R.layout.message_row_image_incoming_left, null);
        } else {
            rootView = mInflater.inflate(R.layout.message_row_image_incoming, null);
        }
        holder.avatarImage = (ImageView) rootView.findViewById(R.id.contact_avatar);
        holder.incomingReloadButton = (ImageView) rootView.findViewById(R.id.reload_button_incoming);
        holder.bubbleLayout2 = (RelativeLayout) rootView.findViewById(R.id.incoming_message);
        holder.playIcon = (ImageView) rootView.findViewById(R.id.file_incoming_image);
        holder.captionText = (TextView) rootView.findViewById(R.id.description_text);
        holder.progress = (ArcProgress) rootView.findViewById(R.id.image_download_progress);
        holder.progress.setProgress(0);
        holder.bubbleLayout = (RelativeLayout) rootView.findViewById(R.id.layout_cloud_incoming);
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        holder.sizeText = (TextView) rootView.findViewById(R.id.message_incoming_date);
        holder.dateText = (TextView) rootView.findViewById(R.id.group_text);
        holder.dateContainer = (RelativeLayout) rootView.findViewById(R.id.group_layout);
        rootView.setTag(holder);
        return rootView;
    }

    /**
     * Inflates an outgoing image row; the arc is not touched here, since fillImageOutgoingView
     * hides it on every bind.
     */
    private View buildImageOutgoingView(ZangiMessage item, ImageOutgoingHolder holder, int position) {
        View rootView;
        if (isLeftHanded) {
            rootView = mInflater.inflate(R.layout.message_row_image_outgoing_left, null);
        } else {
            rootView = mInflater.inflate(R.layout.message_row_image_outgoing, null);
        }
        holder.bubbleLayout = (RelativeLayout) rootView.findViewById(R.id.outgoing_message_file);
        holder.dateText = (TextView) rootView.findViewById(R.id.group_text);
        holder.dateContainer = (RelativeLayout) rootView.findViewById(R.id.group_layout);
        holder.progress = (ArcProgress) rootView.findViewById(R.id.image_upload_progress);
        holder.statusText = (TextView) rootView.findViewById(R.id.message_outgoing_date);
        holder.captionText = (TextView) rootView.findViewById(R.id.outgoing_file_description);
        holder.outgoingReloadButton = (ImageView) rootView.findViewById(R.id.reload_button_outgoing);
        holder.thumbnailImage = (ImageView) rootView.findViewById(R.id.file_outgoing_image);
        rootView.setTag(holder);
        return rootView;
    }

    // "none" marks an absent value; null counts as present.
    private boolean checkString(String text) {
        // The fill methods run the link preview only when this returns true. loadImage and
        // LinkPreviewLoader store "none" after a failed fetch, which stops later binds from
        // fetching again.
        return text == null || !text.equals("none");
    }

    private static int countLines(String text) {
        // Counts lines across \r\n, \r and \n endings. split drops trailing empty parts, so
        // "a\r\nb\nc" gives 3, while "a\n" and "" both give 1.
        return text.split("\r\n|\r|\n").length;
    }

    /**
     * Removes a message from the list, then from the screen, then from storage.
     */
    private void deleteMessage(ZangiMessage message) {
        if (message.isFileMessage()) {}
        // Position taken before removal; it is used below to find the visible child and then to
        // rebind the message that moves into this slot.
        int index = items.indexOf(message);
        synchronized (items) {
            // The following message takes over the date header of the removed one.
            if (items.size() >= 2 && index < items.size() - 1 && message.isShowDate()) {
                items.get(index + 1).setShowDate(true);
            }
            items.remove(message);
            // Neighbours change when a row goes, so first-in-group flags are recomputed; e.g.
            // removing the only outgoing message between two incoming ones makes the second
            // incoming message lose its avatar.
            setItemsAvatarsVisibility();
            notifyDataSetChanged();
        }
        // The child index is the list position minus the first visible position; null means the
        // row is off screen and nothing needs hiding.
        View childView = listFragment.getListView()
                .getChildAt(index - listFragment.getListView().getFirstVisiblePosition());
        if (childView != null) {
            childView.setVisibility(View.GONE);
            listFragment.getListView().removeViewInLayout(childView);
        }
        // Rebinds whatever now sits at the old position so it shows the date header handed over
        // above; skipped when the deleted message was the last one.
        if (index < items.size() && index > -1) {
            updateItem(items.get(index));
        }
        // Storage is deleted last, by id, after the list has been updated.
        NotificationController.getInstance2().getStorageService().deleteMessage(message.getMsgId());
    }

    /**
     * Message id to geocoded address, reused when a location row binds again; it is read and
     * written only on the UI thread.
     */
    private final Map<String, String> addressCache = new HashMap<String, String>();

    private void detectAdress(final TextView addressView, final ZangiMessage message) {
        // The tag records which message this view currently shows; a geocoder result that arrives
        // after the view was recycled for another message fails the check below and is dropped.
        addressView.setTag(message.getMsgId());
        String cachedAddress = addressCache.get(message.getMsgId());
        if (cachedAddress != null) {
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(cachedAddress);
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Geocoder geocoder = new Geocoder(ConversationAdapter.this.mContext, Locale.getDefault());
                // The message info holds the coordinates as "latitude*longitude".
                double latitude = Double.parseDouble(message.getMsgInfo().substring(0, message.getMsgInfo().indexOf("*")));
                // Everything after the first "*" is the longitude, e.g. "12.5*-3.25" gives 12.5
                // and -3.25. Info without a "*" makes substring throw on the background thread.
                double longitude = Double.parseDouble(message.getMsgInfo()
                        .substring(message.getMsgInfo().indexOf("*") + 1, message.getMsgInfo().length()));
                List<Address> addresses;
                try {
                    // Geocoder does a blocking lookup, which is why this runs in an AsyncTask; one
                    // result is enough. An IOException leaves the list null and the address
                    // hidden.
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                    addresses = null;
                }
                final List<Address> foundAddresses = addresses;
                // The view is only touched on the UI thread.
                ConversationAdapter.this.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!message.getMsgId().equals(addressView.getTag())) {
                            return;
                        }
                        if (foundAddresses != null && foundAddresses.size() > 0) {
                            Address address = foundAddresses.get(0);
                            StringBuilder builder = new StringBuilder("");
                            String addressLine = address.getAddressLine(0);
                            // Takes the first address line, or the thoroughfare when there is
                            // none; if both are null the builder produces "null ", which the next
                            // check rejects.
                            String addressText = builder.append(addressLine == null ? address.getThoroughfare() : addressLine)
                                    .append(" ").toString();
                            // Only a real address, for a message whose info is longer than one
                            // character, is cached and shown.
                            if (!addressText.equals("null ") && message.getMsgInfo().length() > 1) {
                                addressCache.put(message.getMsgId(), addressText);
                                addressView.setVisibility(View.VISIBLE);
                                addressView.setText(addressText);
                            }
                        }
                    }
                });
                return null;
            }
        }.execute();
    }

    /**
     * Retries a failed incoming file download while online and switches the icon to the loading
     * look. Other statuses are ignored, and being offline shows a toast.
     */
    private void downloadFileMessage(ZangiMessage message, ImageView view, FileExtensionType type) {
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            if (NotificationController.getInstance2().getMediaService().isOnline()) {
                NotificationController.getInstance2().getMessageService().downloadFile((ZangiMessageFile) message);
                ViewUtils.showFileLoading(view, type);
            } else {
                showCustomAlertText(R.string.not_connected_system_error);
            }
        }
    }

    /**
     * Asks before downloading. "Later" has no listener and only closes the dialog; "download"
     * hides the reload button and starts the transfer.
     */
    private void downloadLargeFile(int messageResId, int titleResId, final BaseMessageHolder holder, final ZangiMessage message) {
        DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                holder.incomingReloadButton.setVisibility(View.GONE);
                NotificationController.getInstance2().getMessageService().downloadFile((ZangiMessageFile) message);
            }
        };
        DialogUtils.showConfirmDialog(mContext, titleResId, messageResId, R.string.later_txt, R.string.download_button_txt, null, downloadListener, true);
    }

    /**
     * Starts or restarts an incoming image or video download when the message failed or its file
     * is not valid. The holder must have incomingReloadButton set, as the image and video incoming
     * holders do.
     */
    private void downloadMessage(ZangiMessage message, BaseMessageHolder holder) {
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED || !((ZangiMessageFile) message).isValidFile()) {
            if (NotificationController.getInstance2().getMediaService().isOnline()) {
                // Videos above 20 MB ask for confirmation first on network type 0.
                if (message.getMsgType().equals(ZangiMessage.MessageType.VIDEO)
                        && NotificationController.getInstance2().getMediaService().getNetworkStatus() == 0 && message.getFileSize() > 20971520L) {
                    downloadLargeFile(R.string.large_file_texxt, R.string.titel_zangi, holder, message);
                } else {
                    holder.incomingReloadButton.setVisibility(View.GONE);
                    NotificationController.getInstance2().getMessageService().downloadFile((ZangiMessageFile) message);
                }
            } else {
                showCustomAlertText(R.string.not_connected_system_error);
            }
        }
    }

    /**
     * Retries a failed voice download and resets the button to the play image; offline shows a
     * toast instead.
     */
    private void downloadVoiceMessage(ZangiMessage message, ImageView voiceImage) {
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            if (NotificationController.getInstance2().getMediaService().isOnline()) {
                NotificationController.getInstance2().getMessageService().downloadFile((ZangiMessageFile) message);
                voiceImage.setImageResource(R.drawable.vois_msg_play);
            } else {
                showCustomAlertText(R.string.not_connected_system_error);
            }
        }
    }

    // Loads the file info of every file message on a background thread
    private void fileInfoJsonParseThread(final List<ZangiMessage> messages) {
        // The thread synchronizes on the list it was given, so when that is the items list it
        // holds off addItem, setItems and deleteMessage until every file message has been visited.
        // The update methods read getZangiFileInfo again on the UI thread when rows bind.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (messages) {
                    for (ZangiMessage message : messages) {
                        if (message instanceof ZangiMessageFile) {
                            ((ZangiMessageFile) message).getZangiFileInfo();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Fills an incoming file row: time, avatar and bubble shape by group position, then the day
     * header.
     */
    private void fillFileIncomingView(ZangiMessage message, FileIncomingHolder holder, final int position) {
        holder.timeText2.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
        if (message.isFirstInGroup()) {
            holder.fileIcon.setVisibility(View.VISIBLE);
            // The avatar comes from the conversation's display number, so zangiChat must be set
            // before any incoming row binds.
            avatarInitialLoader.loadImage(zangiChat.getDisplayNumber(), holder.fileIcon, R.drawable.chat_default_avatar);
            if (isLeftHanded) {
                holder.contentLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
            } else {
                holder.contentLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
            // The 5 dp top margin on the first bubble separates runs; later bubbles get 0 so
            // consecutive messages sit close together.
            setBubbleMargin(holder.contentLayout, AppUtils.dpToPxSystem(5));
        } else {
            holder.fileIcon.setVisibility(View.GONE);
            if (isLeftHanded) {
                holder.contentLayout.setBackgroundResource(R.drawable.conversation_bubble_left);
            } else {
                holder.contentLayout.setBackgroundResource(R.drawable.conversation_bubble);
            }
            setBubbleMargin(holder.contentLayout, 0);
        }

        // The day header shows only on messages flagged by setDateVisibility or addItem.
        if (message.isShowDate()) {
            holder.dateContainer.setVisibility(View.VISIBLE);
            holder.dateText.setText(getConversationGroup(message));
        } else {
            holder.dateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fills an outgoing file row: day header, file name text and the tail or plain green bubble by
     * group position.
     */
    private void fillFileOutgoingView(ZangiMessage message, FileOutgoingHolder holder, final int position) {
        if (message.isShowDate()) {
            holder.dateContainer.setVisibility(View.VISIBLE);
            holder.dateText.setText(getConversationGroup(message));
        } else {
            holder.dateContainer.setVisibility(View.GONE);
        }
        holder.durationText.setText(message.getMsg());
        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.contentLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left);
            } else {
                holder.contentLayout.setBackgroundResource(R.drawable.conversation_bubble_tail);
            }
            setBubbleMargin(holder.contentLayout, AppUtils.dpToPxSystem(5));
        } else {
            if (isLeftHanded) {
                holder.contentLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left);
            } else {
                holder.contentLayout.setBackgroundResource(R.drawable.conversation_bubble_green);
            }
            setBubbleMargin(holder.contentLayout, 0);
        }
    }

    /**
     * Fills an incoming image row: time, bubble shape, thumbnail and an optional caption with
     * clickable links.
     */
    private void fillImageIncomingView(ZangiMessage message, ImageIncomingHolder holder, final int position) {

        holder.sizeText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));

        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.bubbleLayout2.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left_photo);
            } else {
                holder.bubbleLayout2.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_photo);
            }
            setBubbleMargin(holder.bubbleLayout2, AppUtils.dpToPxSystem(5));
        } else {
            if (isLeftHanded) {
                holder.bubbleLayout2.setBackgroundResource(R.drawable.conversation_bubble_left_photo);
            } else {
                holder.bubbleLayout2.setBackgroundResource(R.drawable.conversation_bubble_photo);
            }
            setBubbleMargin(holder.bubbleLayout2, 0);
        }
        // The thumbnail is looked up by message id; deletet_file shows until it loads or when none
        // exists.
        thumbnailLoader.loadImage(message.getMsgId(), holder.playIcon, R.drawable.deletet_file);
        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.captionText.setVisibility(View.VISIBLE);
            holder.captionText.setText(message.getMsg());

            // Web URLs are linked first, then digit runs that match patern become tel: links,
            // which linkClickFunctional turns into the number menu.
            Linkify.addLinks(holder.captionText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.captionText, patern, "tel:");
            // The movement method receives the row and position, so a tap on a link or beside it
            // reaches mLinkMovementMethodClickListener with the right message.
            holder.captionText.setMovementMethod(LinkClickMovementMethod.create(holder.rootView, position, mLinkMovementMethodClickListener));
            holder.captionText.setLinksClickable(true);

            // A tap on the caption only goes to the selection handler; opening the image is left
            // to the image view's own listener.
            holder.captionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                }
            });

        } else {
            // Captionless images hide the caption view so a recycled row does not keep an old
            // caption.
            holder.captionText.setVisibility(View.GONE);
        }
    }

    /**
     * Fills an outgoing image row; its caption gets a long-press selection handler, where the
     * incoming caption gets a tap handler.
     */
    private void fillImageOutgoingView(ZangiMessage message, ImageOutgoingHolder holder, final int position) {
        thumbnailLoader.loadImage(
                message.getMsgId(), holder.thumbnailImage, R.drawable.deletet_file);

        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left_photo);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_photo);
            }
            setBubbleMargin(holder.bubbleLayout, AppUtils.dpToPxSystem(5));
        } else {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left_photo);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green_photo);
            }
            setBubbleMargin(holder.bubbleLayout, 0);
        }

        // The arc starts hidden on every bind; upload callbacks show it again while UPLOADING.
        holder.progress.setVisibility(View.GONE);
        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.captionText.setVisibility(View.VISIBLE);
            holder.captionText.setText(message.getMsg());

            Linkify.addLinks(holder.captionText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.captionText, patern, "tel:");
            holder.captionText.setMovementMethod(LinkClickMovementMethod.create(holder.rootView, position, mLinkMovementMethodClickListener));
            holder.captionText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
                }
            });
            holder.captionText.setLinksClickable(true);

        } else {
            holder.captionText.setVisibility(View.GONE);
        }

        // statusText shows the time; updateImageOutgoingView adds the status drawable.
        holder.statusText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
    }

    /**
     * Fills an incoming location row: time, bubble shape, map snapshot and address.
     */
    private void fillLocationIncomingView(ZangiMessage message, LocationIncomingHolder holder, final int position) {
        holder.timeText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left_photo);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_photo);
            }
            setBubbleMargin(holder.bubbleLayout, AppUtils.dpToPxSystem(5));
        } else {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_left_photo);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_photo);
            }
            setBubbleMargin(holder.bubbleLayout, 0);
        }

        // The snapshot file is TEMP_DIR + message id + ".png"; while it is missing, the map
        // placeholder is shown.
        mapImageLoader.loadImage(StorageManager.TEMP_DIR + message.getMsgId() + ".png",
                holder.mapImage, R.drawable.map);
        // Starts the address lookup, or shows the cached address at once.
        detectAdress(holder.addressText, message);
    }

    /**
     * Fills an outgoing location row. The holder names are crossed: addressText shows the time,
     * and timeText receives the geocoded address.
     */
    private void fillLocationOutgoingView(ZangiMessage message, LocationOutgoingHolder holder, final int position) {
        holder.addressText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left_photo);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_photo);
            }
            setBubbleMargin(holder.bubbleLayout, AppUtils.dpToPxSystem(5));
        } else {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left_photo);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green_photo);
            }
            setBubbleMargin(holder.bubbleLayout, 0);
        }
        if (message.isShowDate()) {
            holder.dateContainer.setVisibility(View.VISIBLE);
            holder.dateText.setText(getConversationGroup(message));
        } else {
            holder.dateContainer.setVisibility(View.GONE);
        }

        mapImageLoader.loadImage(StorageManager.TEMP_DIR + message.getMsgId() + ".png",
                holder.mapImage, R.drawable.map);
        detectAdress(holder.timeText, message);
    }

    /**
     * Incoming sticker images are loaded in updateStickerIncomingView; this only sets the time.
     */
    private void fillStickerIncomingView(ZangiMessage message, StickerIncomingHolder holder, final int position) {
        holder.timeText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
        holder.timeText.setVisibility(View.VISIBLE);
    }

    /**
     * Fills an outgoing sticker row: time, minimum width, and the image from the loader chosen by
     * the sticker number.
     */
    private void fillStickerOutgoingView(ZangiMessage message, StickerOutgoingHolder holder, final int position) {

        String date = DateTimeUtils.formatTime(message.getTime(), mContext);
        holder.dateText2.setText(date);

        // The minimum width is the measured time width plus stickerDateLenght, so a narrow sticker
        // still leaves room for the time; e.g. 60 px of time text and 100 px of padding give 160
        // px.
        holder.stickerImage.setMinimumWidth((int) (ViewUtils.measureTextWidth(date, holder.dateText2.getTextSize()) + stickerDateLenght));

        int stickerType = 0;
        // The sticker number comes from getName2 of the sticker path; any failure, including a
        // null path or non-numeric text, leaves 0.
        try {
            stickerType = Integer.valueOf(getZangiStickerService().getStickerCallback(message.getMsgInfo()).getName2());
        } catch (Exception e) {
        }

        // Numbers of 2000 and up go to the remote market loader, 1000 to 1999 to the bundled
        // assets by message info, and 0 to the asset code table, with the default remote loader as
        // the fallback.
        if (stickerType >= 2000) {
            stickerMarketLoader.loadImage(message, holder.stickerImage, R.drawable.sticker_loading);
        } else if (stickerType >= 1000) {
            // Setting the height from the asset before loading gives the row its final height
            // before the image arrives.
            holder.stickerImage.getLayoutParams().height = stickerLoader.readAssetHeight(message.getMsgInfo());
            stickerLoader.loadImage(message.getMsgInfo(), holder.stickerImage, 0);
        } else if (stickerType == 0) {
            String code = message.getMsgInfo();
            // The message info is a sticker code; when the code table knows it, the mapped asset
            // path is loaded locally.
            if (stickerLoader.getStickerCodes().containsKey(code)) {
                String stickerPath = stickerLoader.getStickerCodes().get(code);
                holder.stickerImage.getLayoutParams().height = stickerLoader.readAssetHeight(stickerPath);
                stickerLoader.loadImage(stickerPath, holder.stickerImage, 0);
            } else {
                stickerDefaultAmazonLoader.loadImage(message, holder.stickerImage, R.drawable.sticker_loading);
            }
        }
    }

    /**
     * Fills an incoming text row: time, text with smileys, layout direction, links and the link
     * preview.
     */
    private void fillTextIncomingView(ZangiMessage message, TextIncomingHolder holder, final int position) {
        holder.nameText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));

        // Uses the span precomputed in smiliesMap when the background task has finished; otherwise
        // it parses here rather than waiting for the task.
        if (!smiliesMap.containsKey(message.getMsgId())) {
            String body = message.getMsg();
            StringBuilder out = new StringBuilder();
            // When replaceSmileys returns false, the body is shown as it is, without HTML parsing.
            if (SmileyParser.replaceSmileys(body, out)) {
                Spanned s = Html.fromHtml(out.toString(), new HtmlImageGetter(res, false), null);
                CharSequence charSequence = s;
                setCentredSpan(out, s);
                // A null parse result is shown as an empty string.
                holder.messageText.setText(charSequence == null ? StringUtils.emptyString() : charSequence);
            } else {
                holder.messageText.setText(body);
            }
        } else {
            holder.messageText.setText(smiliesMap.get(message.getMsgId()));
        }
        // Text and time sit side by side when they fit within maxBubbleWidth and are stacked
        // otherwise.
        setOrientation(message, holder.bubbleLayout);
        Linkify.addLinks(holder.messageText, Linkify.WEB_URLS);
        Linkify.addLinks(holder.messageText, patern, "tel:");
        holder.messageText.setMovementMethod(LinkClickMovementMethod.create(holder.rootView, position, mLinkMovementMethodClickListener));
        holder.messageText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });
        holder.messageText.setLinksClickable(true);
        // The preview runs only when the extra is not "none" and the SHOW_LINK_PREVIEW setting,
        // default true, is on.
        if (checkString(message.getExtra())) {
            if (NotificationController.getInstance2().getStorageService().getBoolean("SHOW_LINK_PREVIEW", true)) {
                loadLinkInfo(message, holder.messageText, holder.timeText, holder.statusIcon, holder.bubbleLayout, holder, position);
            }
        } else {
            // Messages already known to have no preview hide both preview parts and give the text
            // the full bubble width.
            holder.statusIcon.setVisibility(View.GONE);
            holder.timeText.setVisibility(View.GONE);
            holder.messageText.setMaxWidth(maxBubbleWidth);
        }
    }

    /**
     * Fills an outgoing text row: tail or green bubble by group position, then the same text, link
     * and preview steps as the incoming row.
     */
    private void fillTextOutgoingView(ZangiMessage message, TextOutgoingHolder holder, final int position) {
        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail);
            }
            setBubbleMargin(holder.bubbleLayout, AppUtils.dpToPxSystem(5));
        } else {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green);
            }
            setBubbleMargin(holder.bubbleLayout, 0);
        }


        if (!smiliesMap.containsKey(message.getMsgId())) {
            String body = message.getMsg();
            StringBuilder out = new StringBuilder();
            if (SmileyParser.replaceSmileys(body, out)) {
                Spanned s = Html.fromHtml(out.toString(), new HtmlImageGetter(res, false), null);
                CharSequence charSequence = s;

                setCentredSpan(out, s);
                holder.messageText.setText(charSequence == null ? StringUtils.emptyString() : charSequence);
            } else {
                holder.messageText.setText(body);
            }
        } else {
            holder.messageText.setText(smiliesMap.get(message.getMsgId()));
        }

        Linkify.addLinks(holder.messageText, Linkify.WEB_URLS);
        Linkify.addLinks(holder.messageText, patern, "tel:");

        holder.messageText.setMovementMethod(LinkClickMovementMethod.create(holder.rootView, position, mLinkMovementMethodClickListener));
        holder.messageText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Logger.log(TAG, "ON_CLICK onLongClick outgoingMessage");
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });

        holder.messageText.setLinksClickable(true);

        // Direction is chosen after the text is set, from the cached width or a fresh measurement.
        setOrientation(message, holder.bubbleLayout);
        if (checkString(message.getExtra())) {
            if (NotificationController.getInstance2().getStorageService().getBoolean("SHOW_LINK_PREVIEW", true)) {
                loadLinkInfo(message, holder.messageText, holder.linkText, holder.statusIcon, holder.bubbleLayout, holder, position);
            }
        } else {
            holder.statusIcon.setVisibility(View.GONE);
            holder.linkText.setVisibility(View.GONE);
            holder.messageText.setMaxWidth(maxBubbleWidth);
        }
    }

    /**
     * Day label for a message; isShowGroup compares these strings, so two messages share a header
     * exactly when their labels are equal.
     */
    private String getConversationGroup(ZangiMessage message) {
        return DateTimeUtils.formatDay(message.getTime());
    }

    /**
     * Resets the arc to 0 and ends the animator; either argument may be null.
     */
    private void finishAnimation(ArcProgress progress, ObjectAnimator animator) {
        if (progress != null) {
            progress.clearAnimation();
            progress.setProgress(0);
        }
        if (animator != null) {
            animator.end();
        }
    }

    /**
     * Hides the cancel, stop-compression and play buttons and zeroes the arc of a failed outgoing
     * video.
     */
    private void hideViewsInStatusFaid(ConversationAdapter.VideoOutgoingHolder holder) {
        holder.cancelIcon.setVisibility(View.GONE);
        holder.statusIcon.setVisibility(View.GONE);
        holder.playIcon.setVisibility(View.GONE);
        holder.progress.setProgress(0);
    }

    /**
     * Width needed for text and time on one line: text width at textSize1 + time width at
     * textSize2 + margin. E.g. 420 + 70 + 106 = 596 px, under a 777 px maxBubbleWidth, so
     * setOrientation chooses horizontal.
     */
    private float getWidth(Spanned s1, Spanned s2, float textSize1, float textSize2, int margin, Context context) {
        return ViewUtils.measureSpannedWidth(s1, textSize1, context) + ViewUtils.measureSpannedWidth(s2, textSize2, context) + margin;
    }

    /**
     * Fills an incoming video row: bubble shape, transfer controls, duration or size, caption and
     * preview frame.
     */
    private void fillVideoIncomingView(ZangiMessage message, final ConversationAdapter.VideoIncomingHolder holder, final int position) {
        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.actionLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left_photo);
            } else {
                holder.actionLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_photo);
            }
            setBubbleMargin(holder.actionLayout, AppUtils.dpToPxSystem(5));
        } else {
            if (isLeftHanded) {
                holder.actionLayout.setBackgroundResource(R.drawable.conversation_bubble_left_photo);
            } else {
                holder.actionLayout.setBackgroundResource(R.drawable.conversation_bubble_photo);
            }
            setBubbleMargin(holder.actionLayout, 0);
        }

        // Progress and cancel start hidden and are shown only while the status is STATUS_NOT_SENT,
        // which also hides the reload button.
        holder.progress.setVisibility(View.GONE);
        holder.cancelIcon.setVisibility(View.GONE);
        if (message.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
            holder.progress.setVisibility(View.VISIBLE);
            holder.cancelIcon.setVisibility(View.VISIBLE);
            holder.incomingReloadButton.setVisibility(View.GONE);
        }

        // A stored duration becomes two-digit minutes, a colon, then two-digit seconds: (125000 /
        // 1000) % 60 = 5 and (125000 / 60000) % 60 = 2 give "02:05". Durations of an hour or more
        // wrap, so 3725000 ms also shows "02:05".
        if (message.getFileDuration() != 0) {
            int minutes = (message.getFileDuration() / 1000) % 60;
            int milliseconds = (message.getFileDuration() / (60 * 1000)) % 60;
            String minutesText = String.format("%02d", minutes);
            String milisecondsText = String.format("%02d", milliseconds);
            holder.statusText.setText(milisecondsText + ":" + minutesText);
        } else {
            int duration = 0;
            ZangiMessageFile zangiFile = (ZangiMessageFile) message;
            // With no stored duration, the file is probed once with MediaPlayer; create returns
            // null when it cannot open the file, which leaves the duration at 0.
            MediaPlayer mp = MediaPlayer.create(mContext, Uri.parse(zangiFile.getFilePath()));
            if (mp != null) {
                duration = mp.getDuration();
                mp.release();
            }

            if (duration != 0) {
                int minutes = (duration / 1000) % 60;
                int milliseconds = (duration / (60 * 1000)) % 60;
                String minutesText = String.format("%02d", minutes);
                String milisecondsText = String.format("%02d", milliseconds);
                holder.statusText.setText(milisecondsText + ":" + minutesText);
                // A probed duration is saved on the message and in storage so later binds skip the
                // probe.
                message.setFileDuration(duration);
                NotificationController.getInstance2().getMessageService().updateMessage(message);
            } else {
                // Without any duration, the size is shown instead: 5500000 / 1000000f = 5.5,
                // formatted as "5.50" followed by the megabait_text string.
                String sizeText = String.format("%.2f %s", message.getFileSize() / 1000000f, mContext.getString(R.string.megabait_text));
                holder.statusText.setText(sizeText);
            }
        }

        // The caption is linkified like the image captions and gets a long-press selection
        // handler.
        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.captionText.setVisibility(View.VISIBLE);
            holder.captionText.setText(message.getMsg());
            Linkify.addLinks(holder.captionText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.captionText, patern, "tel:");
            holder.captionText.setMovementMethod(
                    LinkClickMovementMethod.create(holder.rootView,
                            position, mLinkMovementMethodClickListener));
            holder.captionText.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
                }
            });
            holder.captionText.setLinksClickable(true);
        } else {
            holder.captionText.setVisibility(View.GONE);
        }

        // The preview frame is loaded by message id, with deletet_file as the placeholder.
        thumbnailLoader.loadImage(message.getMsgId(), holder.thumbnailImage, R.drawable.deletet_file);
    }

    /**
     * Fills an outgoing video row. The transfer controls are first reset to their idle look;
     * updateVideoOutgoingView and the progress callbacks then show what the current state needs.
     */
    private void fillVideoOutgoingView(ZangiMessage message, final VideoOutgoingHolder holder, final int position) {
        holder.progress.setVisibility(View.GONE);
        holder.statusIcon.setVisibility(View.GONE);
        holder.cancelIcon.setVisibility(View.GONE);
        holder.playIcon.setVisibility(View.VISIBLE);
        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.overlayLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left_photo);
            } else {
                holder.overlayLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_photo);
            }
            setBubbleMargin(holder.overlayLayout, AppUtils.dpToPxSystem(5));
        } else {
            if (isLeftHanded) {
                holder.overlayLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left_photo);
            } else {
                holder.overlayLayout.setBackgroundResource(R.drawable.conversation_bubble_green_photo);
            }
            setBubbleMargin(holder.overlayLayout, 0);
        }
        thumbnailLoader.loadImage(message.getMsgId(), holder.thumbnail, R.drawable.deletet_file);
        // The caption lives in durationText and is linkified like the other captions.
        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.durationText.setVisibility(View.VISIBLE);
            holder.durationText.setText(message.getMsg());
            Linkify.addLinks(holder.durationText, Linkify.WEB_URLS);

            Linkify.addLinks(holder.durationText, patern, "tel:");
            holder.durationText.setMovementMethod(
                    LinkClickMovementMethod.create(holder.rootView,
                            position, mLinkMovementMethodClickListener));
            holder.durationText.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
                }
            });
            holder.durationText.setLinksClickable(true);
        } else {
            holder.durationText.setVisibility(View.GONE);
        }
    }

    /**
     * Fills an incoming voice row: time, avatar and bubble shape by group position, day header and
     * duration.
     */
    private void fillVoiceIncomingView(ZangiMessage message, final VoiceIncomingHolder holder, final int position) {
        holder.durationText2.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
        if (message.isFirstInGroup()) {
            holder.avatar.setVisibility(View.VISIBLE);
            avatarInitialLoader.loadImage(zangiChat.getDisplayNumber(), holder.avatar, R.drawable.chat_default_avatar);

            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
            setBubbleMargin(holder.bubbleLayout, AppUtils.dpToPxSystem(5));
        } else {
            holder.avatar.setVisibility(View.GONE);
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble);
            }
            setBubbleMargin(holder.bubbleLayout, 0);
        }

        if (message.isShowDate()) {
            holder.dateContainer.setVisibility(View.VISIBLE);
            holder.dateText.setText(getConversationGroup(message));
        } else {
            holder.dateContainer.setVisibility(View.GONE);
        }

        // A one-character duration is taken as seconds under ten, so "7" becomes "0:07"; longer
        // values go through formatVoiceDuration.
        if (message.getMsg().length() == 1) {
            holder.durationText.setText("0:0" + message.getMsg());
        } else {
            holder.durationText.setText(DateTimeUtils.formatVoiceDuration(message.getMsg()));
        }
    }

    /**
     * Fills an outgoing voice row; updateVoiceOutgoingView sets the duration text again and may
     * replace it with the live playback time.
     */
    private void fillVoiceOutgoingView(ZangiMessage message, final VoiceOutgoingHolder holder, final int position) {
        if (message.isShowDate()) {
            holder.dateContainer.setVisibility(View.VISIBLE);
            holder.dateText.setText(getConversationGroup(message));
        } else {
            holder.dateContainer.setVisibility(View.GONE);
        }

        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail);
            }
            setBubbleMargin(holder.bubbleLayout, AppUtils.dpToPxSystem(5));
        } else {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green);
            }
            setBubbleMargin(holder.bubbleLayout, 0);
        }

        if (message.getMsg() != null && message.getMsg().length() == 1) {
            holder.durationText.setText("0:0" + message.getMsg());
        } else {
            holder.durationText.setText(DateTimeUtils.formatVoiceDuration(message.getMsg()));
        }
    }

    /**
     * Opens the forward screen for one message, passing the message object itself as an extra; the
     * menus clear its cached HTML span first.
     */
    private void forwardMessage(ZangiMessage message) {
        Intent i = new Intent();
        i.putExtra(AppConstants.forwardMessageObjectKey, message);
        i.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);
        mScreenService.showFragment(ForwardMessageFragment.class, i, null, false);
    }

    /**
     * Opens the forward screen for several messages, passing only their ids in the order given.
     */
    private void forwardMessages(ArrayList<String> messageIdlist) {
        Intent i = new Intent();
        i.putStringArrayListExtra(AppConstants.forwardMessageObjectIdsListKey, messageIdlist);
        i.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);
        mScreenService.showFragment(ForwardMessageFragment.class, i, null, false);
    }

    /**
     * Shared voice playback manager. One playback path is current at a time, and rows compare it
     * with their message id to choose between the play and pause images.
     */
    protected static VoiceMessageManager getRecordService() {
        NotificationController notificationController = (NotificationController) NotificationController.getInstance2();
        return notificationController.getDataProvider();
    }

    /**
     * Incoming sticker row. A new row is built and tagged with its holder; a recycled row returns
     * its holder from the tag, and the cast relies on ListView passing back only views of the same
     * view type.
     */
    private View getViewStickerIncoming(int position, View convertView, ZangiMessage message) {
        View convview = null;
        StickerIncomingHolder holder;
        if (convertView == null) {
            holder = new StickerIncomingHolder();
            convview = buildStickerIncomingView(message, holder, position);
            convview.setTag(holder);
        } else {
            convview = convertView;
            holder = (StickerIncomingHolder) convertView.getTag();
        }

        // rootView is reset on every bind, so the listeners created below point at this row.
        holder.rootView = convview;
        // Fill sets the content and update sets listeners and status; both run on every bind, new
        // or recycled.
        fillStickerIncomingView(message, holder, position);
        updateStickerIncomingView(message, holder, position);
        return convview;
    }

    /**
     * Outgoing sticker row, with the same build-or-reuse steps.
     */
    private View getViewStickerOutgoing(int position, View convertView, ZangiMessage message) {
        View convview = null;
        StickerOutgoingHolder holder;
        if (convertView == null) {
            holder = new StickerOutgoingHolder();
            convview = buildStickerOutgoingView(message, holder, position);
            convview.setTag(holder);
        } else {
            convview = convertView;
            holder = (StickerOutgoingHolder) convertView.getTag();
        }
        holder.rootView = convview;
        fillStickerOutgoingView(message, holder, position);
        updateStickerOutgoingView(message, holder, position);
        return convview;
    }

    /**
     * Incoming file row; the message must be a ZangiMessageFile for the cast passed to the update
     * step.
     */
    private View getViewFileIncoming(int position, View convertView, ZangiMessage message) {
        View convview = null;
        FileIncomingHolder holder;
        if (convertView == null) {
            holder = new FileIncomingHolder();
            convview = buildFileIncomingView(message, holder, position);
            convview.setTag(holder);
        } else {
            convview = convertView;
            holder = (FileIncomingHolder) convertView.getTag();
        }
        holder.rootView = convview;
        fillFileIncomingView(message, holder, position);
        updateFileIncomingView((ZangiMessageFile) message, holder, position);
        return convview;
    }

    /**
     * Outgoing file row; the update step also needs a ZangiMessageFile.
     */
    private View getViewFileOutgoing(int position, View convertView, ZangiMessage message) {
        View convview = null;
        FileOutgoingHolder holder;
        if (convertView == null) {
            holder = new FileOutgoingHolder();
            convview = buildFileOutgoingView(message, holder, position);
            convview.setTag(holder);
        } else {
            convview = convertView;
            holder = (FileOutgoingHolder) convertView.getTag();
        }
        holder.rootView = convview;
        fillFileOutgoingView(message, holder, position);
        updateFileOutgoingView((ZangiMessageFile) message, holder, position);
        return convview;
    }

    /**
     * Incoming location row, with the same build-or-reuse steps.
     */
    private View getViewLocationIncoming(int position, View convertView, ZangiMessage message) {
        View convview = null;
        LocationIncomingHolder holder;
        if (convertView == null) {
            holder = new LocationIncomingHolder();
            convview = buildLocationIncomingView(message, holder, position);
            convview.setTag(holder);
        } else {
            convview = convertView;
            holder = (LocationIncomingHolder) convertView.getTag();
        }
        holder.rootView = convview;
        fillLocationIncomingView(message, holder, position);
        updateLocationIncomingView(message, holder, position);
        return convview;
    }

    /**
     * Outgoing location row, with the same build-or-reuse steps.
     */
    private View getViewLocationOutgoing(int position, View convertView, ZangiMessage message) {
        View convview = null;
        LocationOutgoingHolder holder;
        if (convertView == null) {
            holder = new LocationOutgoingHolder();
            convview = buildLocationOutgoingView(message, holder, position);
            convview.setTag(holder);
        } else {
            convview = convertView;
            holder = (LocationOutgoingHolder) convertView.getTag();
        }
        holder.rootView = convview;
        fillLocationOutgoingView(message, holder, position);
        updateLocationOutgoingView(message, holder, position);
        return convview;
    }

    /**
     * Incoming video row, with the same build-or-reuse steps.
     */
    private View getViewVideoIncoming(int position, View convertView, ZangiMessage message) {
        View convview = null;
        VideoIncomingHolder holder;

        if (convertView == null) {
            holder = new VideoIncomingHolder();
            convview = buildVideoIncomingView(message, holder, position);
            convview.setTag(holder);
        } else {
            convview = convertView;
            holder = (VideoIncomingHolder) convertView.getTag();
        }

        holder.rootView = convview;
        fillVideoIncomingView(message, holder, position);
        updateVideoIncomingView(message, holder, position);
        return convview;
    }

    /**
     * Outgoing video row, with the same build-or-reuse steps.
     */
    private View getViewVideoOutgoing(int position, View convertView, ZangiMessage message) {
        View convview = null;
        VideoOutgoingHolder holder;
        if (convertView == null) {
            holder = new VideoOutgoingHolder();
            convview = buildVideoOutgoingView(message, holder, position);
            convview.setTag(holder);
        } else {
            convview = convertView;
            holder = (VideoOutgoingHolder) convertView.getTag();
        }

        holder.rootView = convview;
        fillVideoOutgoingView(message, holder, position);
        updateVideoOutgoingView(message, holder, position);
        return convview;
    }

    /**
     * Incoming image row; here the convertView argument itself is reused and returned.
     */
    private View getViewImageIncoming(int position, View convertView, ZangiMessage message) {
        ImageIncomingHolder holder;
        if (convertView == null) {
            holder = new ImageIncomingHolder();
            convertView = buildImageIncomingView(message, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (ImageIncomingHolder) convertView.getTag();
        }
        holder.rootView = convertView;

        fillImageIncomingView(message, holder, position);
        updateImageIncomingView(message, holder, position);
        return convertView;
    }

    /**
     * Outgoing image row, with the same build-or-reuse steps.
     */
    private View getViewImageOutgoing(int position, View convertView, ZangiMessage message) {
        ImageOutgoingHolder holder;
        if (convertView == null) {
            holder = new ImageOutgoingHolder();
            convertView = buildImageOutgoingView(message, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (ImageOutgoingHolder) convertView.getTag();
        }
        holder.rootView = convertView;

        fillImageOutgoingView(message, holder, position);
        updateImageOutgoingView(message, holder, position);
        return convertView;
    }

    /**
     * Incoming text row, with the same build-or-reuse steps.
     */
    private View getViewTextIncoming(int position, View convertView, ZangiMessage message) {
        TextIncomingHolder holder;
        if (convertView == null) {
            holder = new TextIncomingHolder();
            convertView = buildTextIncomingView(message, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (TextIncomingHolder) convertView.getTag();
        }

        holder.rootView = convertView;

        fillTextIncomingView(message, holder, position);
        updateTextIncomingView(message, holder, position);
        return convertView;
    }

    /**
     * Outgoing text row, with the same build-or-reuse steps.
     */
    private View getViewTextOutgoing(int position, View convertView, ZangiMessage message) {
        TextOutgoingHolder holder;
        if (convertView == null) {
            holder = new TextOutgoingHolder();
            convertView = buildTextOutgoingView(message, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (TextOutgoingHolder) convertView.getTag();
        }

        holder.rootView = convertView;
        fillTextOutgoingView(message, holder, position);
        updateTextOutgoingView(message, holder, position);
        return convertView;
    }

    /**
     * Incoming voice row, with the same build-or-reuse steps.
     */
    private View getViewVoiceIncoming(int position, View convertView, ZangiMessage message) {
        VoiceIncomingHolder holder;
        if (convertView == null) {
            holder = new VoiceIncomingHolder();
            convertView = buildVoiceIncomingView(message, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (VoiceIncomingHolder) convertView.getTag();
        }
        holder.rootView = convertView;

        fillVoiceIncomingView(message, holder, position);

        updateVoiceIncomingView(message, holder, position);

        return convertView;
    }

    /**
     * Outgoing voice row, with the same build-or-reuse steps.
     */
    private View getViewVoiceOutgoing(int position, View convertView, ZangiMessage message) {
        VoiceOutgoingHolder holder;
        if (convertView == null) {
            holder = new VoiceOutgoingHolder();
            convertView = buildVoiceOutgoingView(message, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (VoiceOutgoingHolder) convertView.getTag();
        }

        holder.rootView = convertView;

        fillVoiceOutgoingView(message, holder, position);
        updateVoiceOutgoingView(message, holder, position);
        return convertView;
    }

    /**
     * True while at least one message is selected; without a menu it is always false.
     */
    private boolean isInSelectedMode() {
        return mMenu4Chat != null && mMenu4Chat.getSelectedMessages() != null && !mMenu4Chat.getSelectedMessages().isEmpty();
    }

    /**
     * Position 0 always starts a day; any other position shows the header when its day label
     * differs from the previous item in items. E.g. the labels Mon, Mon, Tue give true, false,
     * true.
     */
    private boolean isShowGroup(int position, String group) {
        return position == 0 || items.size() > position - 1 && !getConversationGroup(items.get(position - 1)).equals(group);
    }

    /**
     * Handles a tapped link: http and https addresses open in a viewer activity, tel: numbers open
     * the number menu, and "minutes" links open the free-minutes screen when that feature is on.
     */
    private void linkClickFunctional(String link) {
        if (link.startsWith("http")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else if (link.startsWith("tel:") && link.length() > 12) {
            String number = com.zalrebex.zangi.core.util.PhoneNumberUtils.normalizeNumber(link.substring(link.indexOf(":") + 1, link.length()),
                    com.zalrebex.vauxtalk.NotificationController.getInstance2().getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
            com.zalrebex.zangi.core.util.Logger.d(TAG, "valid number=" + number);
            if (number != null) {
                showMenuDialog(number, mContext);
            } else {
                Toast.makeText(mContext, R.string.invalid_number, Toast.LENGTH_LONG).show();
            }

        } else if (com.zalrebex.zangi.core.util.AppConstants.freeMinutesEnabled && link.startsWith("minutes")) {
            ((com.zalrebex.vauxtalk.NotificationController) com.zalrebex.vauxtalk.NotificationController.getInstance2()).getHelper()
                    .showFragment(com.zalrebex.vauxtalk.screens.settings.free.minutes.FreeMinutesFragment.class);
        }
    }

    /**
     * Text message menu titled with the message text, smileys rendered; positions 0 to 2 are copy,
     * delete and forward in both item arrays.
     */
    private void menuDialogForTextMessage(String text, Context context, boolean showInfo, final ZangiMessage message) {
        AlertDialog.Builder builder = com.zalrebex.vauxtalk.util.DialogUtils.createAlertDialogBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(ZangiMainApplication.getContext());
        String result = com.zalrebex.vauxtalk.util.SmileyParser.replaceSmileys(text);

        builder.setCancelable(true);
        builder.setTitle(result == null ? com.zalrebex.zangi.core.util.StringUtils.empty() : Html.fromHtml(result, new com.zalrebex.vauxtalk.model.HtmlImageGetter(res, false), null));

        CharSequence[] items = showInfo ? new CharSequence[]{ZangiMainApplication.getContext().getString(R.string.copy_title_message), ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title), ZangiMainApplication.getContext().getString(R.string.resend_title)}
                : new CharSequence[]{ZangiMainApplication.getContext().getString(R.string.copy_title_message), ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title)};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        CopyToClipboard("conversation_text", message.getMsg());
                        break;
                    case 1:
                        deleteMessage(message);
                        break;
                    case 2:
                        // Clears the message's cached HTML span before it is passed on for
                        // forwarding.
                        message.setmSpannedHtml(null);
                        forwardMessage(message);
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        com.zalrebex.vauxtalk.util.DialogUtils.styleDialog(alertDialog);
    }

    /**
     * Menu for voice and file messages. The title is the file name for voice, the message text for
     * files and the app title otherwise; positions 0 and 1 are delete and forward.
     */
    private void menuDialogForVoiceAndFileMessage(Context context, boolean showInfo, final ZangiMessage message) {
        String text = null;
        AlertDialog.Builder builder = com.zalrebex.vauxtalk.util.DialogUtils.createAlertDialogBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(ZangiMainApplication.getContext());
        View titleView = inflater.inflate(R.layout.title_bar, null);

        TextView titleText = (TextView) titleView.findViewById(R.id.title_id);

        ZangiMessage.MessageType type = message.getMsgType();
        switch (type) {
            case VOICE:
                ZangiMessageFile file = (ZangiMessageFile) message;
                text = file.getFileName();
                break;
            case FILE:
                text = message.getMsg();
                break;
            default:
                text = context.getResources().getString(R.string.titel_zangi);
        }
        titleText.setText(text);

        builder.setCancelable(true);
        builder.setCustomTitle(titleView);

        CharSequence[] items = showInfo ? new CharSequence[]{ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title), ZangiMainApplication.getContext().getString(R.string.resend_title)}
                : new CharSequence[]{ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title)};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        deleteMessage(message);
                        break;
                    case 1:
                        message.setmSpannedHtml(null);
                        forwardMessage(message);
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        com.zalrebex.vauxtalk.util.DialogUtils.styleDialog(alertDialog);
    }

    /**
     * Sets up the link preview for the first URL in the text: hides it when there is no URL or the
     * first is a phone link, otherwise wires the taps and shows a saved thumbnail or starts
     * fetching one.
     */
    private void loadLinkInfo(final ZangiMessage message, final TextView textView, final TextView linkDescription, final ImageView linkImage, LinearLayout linkPreview, final BaseMessageHolder holder, final int position) {
        System.currentTimeMillis();
        Spannable spannableText = (Spannable) textView.getText();
        // The spans come from the Linkify calls the fill method made just before.
        final URLSpan[] urlSpans = spannableText.getSpans(0, spannableText.length(), URLSpan.class);

        if (urlSpans.length == 0 || urlSpans[0].getURL().startsWith("tel:")) {
            linkImage.setVisibility(View.GONE);
            linkDescription.setVisibility(View.GONE);
            textView.setMaxWidth(maxBubbleWidth);
        } else {
            // Preview taps follow selection mode like the rest of the row, and otherwise open the
            // first URL.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    com.zalrebex.zangi.core.util.Logger.i(TAG, "ON_CLICK onClick linkDescription");
                    if (isInSelectedMode()) {
                        SelectedIthemsOnClickFunctionality(position, holder.rootView);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlSpans[0].getURL()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                }
            };

            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
                }
            };

            linkDescription.setOnClickListener(clickListener);
            linkDescription.setOnLongClickListener(longClickListener);
            linkImage.setOnClickListener(clickListener);
            linkImage.setOnLongClickListener(longClickListener);

            // A vertical layout puts the preview under the text, overriding what setOrientation
            // chose.
            linkPreview.setOrientation(LinearLayout.VERTICAL);

            // loadImage saves thumbnails as LINK_THUMBS_DIR + message id + ".jpg"; an existing
            // file means an earlier fetch succeeded, and the title stored in the extra is shown
            // with it.
            String imgPath = StorageManager.LINK_THUMBS_DIR + message.getMsgId() + ".jpg";
            File file = new File(imgPath);
            if (file.exists()) {
                linkImage.setVisibility(View.VISIBLE);
                linkImageLoader.loadImage(imgPath, linkImage, 0);
                linkDescription.setVisibility(View.VISIBLE);
                // With a preview, the text is narrowed to 200 dp.
                textView.setMaxWidth(com.zalrebex.vauxtalk.util.AppUtils.dpToPxSystem(200));
                linkDescription.setText(message.getExtra());
            } else {
                String imageUrl = urlSpans[0].getURL();
                // A URL ending in .jpg or .png, in any letter case, is downloaded directly as the
                // thumbnail; any other page is fetched and searched for its og:image.
                if (imageUrl.toLowerCase().endsWith(".jpg") || imageUrl.toLowerCase().endsWith(".png")) {
                    loadImage(imageUrl, linkImage, message);
                } else {
                    new LinkPreviewLoader(linkImage, message, textView, linkDescription).execute(new String[]{imageUrl});
                }
            }
        }
    }

    // Marks the first message of every run of incoming or outgoing messages.
    private void setItemsAvatarsVisibility() {
        // last holds the direction of the previous message: -1 before the first, 1 for incoming, 0
        // for outgoing. A message is first in its group when its direction differs, e.g. in, in,
        // out, in gives true, false, true, true.
        synchronized (items) {
            int last = -1;
            for (int i = 0; i < items.size(); i++) {
                ZangiMessage message = items.get(i);

                if (message.isIncoming()) {
                    if (last != 1) {
                        message.setFirstInGroup(true);
                        last = 1;
                    } else {
                        message.setFirstInGroup(false);
                    }
                } else {
                    if (last != 0) {
                        message.setFirstInGroup(true);
                        last = 0;
                    } else {
                        message.setFirstInGroup(false);
                    }
                }
            }
        }
    }

    private void setDateVisibility(List<ZangiMessage> files) {
        // Recomputes every show-date flag from position 0, so a prepended or replaced list gets
        // consistent headers.
        for (int i = 0; i < files.size(); i++) {
            if (isShowGroup(i, getConversationGroup(files.get(i)))) {
                files.get(i).setShowDate(true);
            } else {
                files.get(i).setShowDate(false);
            }
        }
    }

    /**
     * Sets the first-in-group flag of a message taken to be the last item by comparing its
     * direction with the second-to-last; with 0 or 1 items it is first.
     */
    private void setLastItemAvatarVisibility(ZangiMessage message) {
        synchronized (items) {
            if (items.size() <= 1) {
                message.setFirstInGroup(true);
            } else {
                if (message.isIncoming()) {
                    if (items.get(items.size() - 2).isIncoming()) {
                        message.setFirstInGroup(false);
                    } else {
                        message.setFirstInGroup(true);
                    }
                } else {
                    if (items.get(items.size() - 2).isIncoming()) {
                        message.setFirstInGroup(true);
                    } else {
                        message.setFirstInGroup(false);
                    }
                }
            }
        }
    }

    // Lays text and time side by side when they fit into one bubble line.
    private void setOrientation(ZangiMessage message, LinearLayout layout) {
        // Uses the width measured in the background when present; otherwise it measures now from
        // the cached span, or from the plain body when no span exists. E.g. 596 px against 777 px
        // lays out horizontally, while 800 px stacks vertically.
        float width;
        if (dynamicWidthMap.containsKey(message.getMsgId())) {
            width = dynamicWidthMap.get(message.getMsgId()).floatValue();
        } else {
            String time = com.zalrebex.vauxtalk.util.DateTimeUtils.formatTime(message.getTime().longValue(), mContext);
            SpannableString timeText = new SpannableString(time);
            width = getWidth(smiliesMap.containsKey(message.getMsgId()) ? smiliesMap.get(message.getMsgId())
                    : new SpannableString(message.getMsg()), timeText, msg_text_size, date_text_size,
                    additional_dimensions, mContext);
        }
        if (width < maxBubbleWidth) {
            layout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            layout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    private void onMapClickHandler(String latLng) {
        // The info holds "latitude*longitude", e.g. "12.5*-3.25"; a parse failure or a missing
        // part is logged and no map opens.
        try {
            String[] latLongArr = latLng.split("\\*");

            float latitude = Float.parseFloat(latLongArr[0]);
            float longitude = Float.parseFloat(latLongArr[1]);

            Intent intent = new Intent(mContext, ScreenMap.class);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);

            mContext.startActivity(intent);
        } catch (Exception e) {
            com.zalrebex.zangi.core.util.Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Opens the gallery on this message; the chat id travels as message_jid and the message id as
     * message_id.
     */
    private void onPictureClickHandler(String imagePath, String msgId) {
        Intent intent = new Intent(mContext, ApplicationGalleryBrowser.class);
        intent.putExtra("message_jid", imagePath);
        intent.putExtra("message_id", msgId);

        mContext.startActivity(intent);
    }

    // Inserts the message after the last one with an earlier time; if none is earlier, it is put first only when isLastItem is set.
    private synchronized void sortedAdd(List<ZangiMessage> array, ZangiMessage m, boolean isLastItem) {
        // Scanning from the end, times 10, 20, 30 with a new 25 stop at 20 and insert at index 2,
        // giving 10, 20, 25, 30. An equal time goes before the existing ones, and a message older
        // than all is dropped unless isLastItem is set.
        boolean isAdd = false;
        if (array.isEmpty()) {
            array.add(m);
            isAdd = true;
        } else {
            for (int index = array.size() - 1; index >= 0; index--) {
                if (m.getTime() > array.get(index).getTime()) {
                    array.add(index + 1, m);
                    isAdd = true;
                    break;
                }
            }
        }

        if (!isAdd && isLastItem) {
            array.add(0, m);
        }
    }

    /**
     * Sets only the top margin and zeroes the other three, replacing any side margins from the
     * layout; it does nothing on API 16 and below or for parents other than RelativeLayout and
     * LinearLayout.
     */
    private void setBubbleMargin(View v, int margin) {
        if (Build.VERSION.SDK_INT <= 16) return;
        if (v.getLayoutParams() instanceof RelativeLayout.LayoutParams) {

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            lp.setMargins(0, margin, 0, 0);
            v.setLayoutParams(lp);
        } else if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            lp.setMargins(0, margin, 0, 0);
            v.setLayoutParams(lp);
        }
    }

    // Replaces every image span with a vertically centred one.
    private synchronized void setCentredSpan(StringBuilder originalBuilder, Spanned spanned) {
        // A DrawableImageSpan with the same drawable and source is set over each image span's
        // range; the cast requires the Spanned to be a SpannableStringBuilder.
        ImageSpan[] imageSpans = spanned.getSpans(0, originalBuilder.length(), ImageSpan.class);
        for (ImageSpan span : imageSpans) {

            Drawable d = span.getDrawable();
            String imgSrc = span.getSource();
            com.zalrebex.vauxtalk.extended.DrawableImageSpan newSpan = new com.zalrebex.vauxtalk.extended.DrawableImageSpan(d, imgSrc);
            ((SpannableStringBuilder) spanned).setSpan(newSpan, ((SpannableStringBuilder) spanned).getSpanStart(span), ((SpannableStringBuilder) spanned).getSpanEnd(span),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * A disabled button is dimmed to half opacity as well as made unclickable.
     */
    private void setVoiceButtonState(View v, boolean isEnable) {
        if (isEnable) {
            v.setAlpha(1.0f);
            v.setEnabled(true);
        } else {
            v.setAlpha(0.5f);
            v.setEnabled(false);
        }
    }

    /**
     * Creates the selection menu and its four button handlers; with no view it does nothing, which
     * leaves selection off.
     */
    private void initMenu4chat(View view) {
        if (view != null) {
            mMenu4Chat = new SelectionMenu(view);
            mMenu4Chat.setVisibility(View.GONE);
            mMenu4Chat.setCloseListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The refresh after clearing removes the highlight from every row.
                    mMenu4Chat.clearSelection();
                    notifyDataSetChanged();
                }
            });

            mMenu4Chat.setClearListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<ZangiMessage> messages = mMenu4Chat.getSelectedMessages();
                    for (ZangiMessage message : messages) {
                        // Delete removes each selected message from the list, the screen and
                        // storage, then empties the selection.
                        deleteMessage(message);
                    }
                    mMenu4Chat.clearSelection();
                }
            });

            mMenu4Chat.setForwardListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<ZangiMessage> messages = mMenu4Chat.getSelectedMessages();
                    ArrayList<String> ids = new ArrayList<>(messages.size());
                    // Sorting uses ZangiMessage's natural order and reorders the menu's own list
                    // in place.
                    Collections.sort(messages);
                    for (ZangiMessage msg : messages) {
                        ids.add(msg.getMsgId());
                    }
                    forwardMessages(ids);
                }
            });

            mMenu4Chat.setCopyListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String newLine = "\n";
                    String copyMessageText = "";

                    // The peer name comes from the saved contact when there is one, otherwise from
                    // the profile found by the digits of the chat name.
                    ZangiContact contact = com.zalrebex.vauxtalk.NotificationController.getInstance2().getContactService().getContactByNumber(zangiChat.getDisplayNumber());

                    String defaultZipCode = com.zalrebex.vauxtalk.NotificationController.getInstance2().getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");

                    List<ZangiMessage> messages = mMenu4Chat.getSelectedMessages();
                    Collections.sort(messages);

                    String peerName = "";
                    if (contact != null) {
                        peerName = contact.getName();
                    } else {
                        String peerNumber = com.zalrebex.zangi.core.util.PhoneNumberUtils.getNumberDigits(zangiChat.getName(), defaultZipCode);
                        peerName = com.zalrebex.zangi.core.audio.ProfileManager.resolveDisplayName(
                                com.zalrebex.vauxtalk.NotificationController.getInstance2().getProfileService().getProfileByNumber(peerNumber),
                                zangiChat.getName());
                    }

                    for (ZangiMessage msg : messages) {
                        // Each message becomes a line "[time] name:  text", with two spaces after
                        // the colon because the body is prefixed with a space; outgoing lines use
                        // getMyFullName.
                        copyMessageText += msg.isIncoming() ? ("[" + com.zalrebex.vauxtalk.util.DateTimeUtils.formatTime(msg.getTime(), mContext) + "] " + peerName + ": ")
                                : ("[" + com.zalrebex.vauxtalk.util.DateTimeUtils.formatTime(msg.getTime(), mContext) + "] " + getMyFullName() + ": ");
                        copyMessageText += (" " + msg.getMsg()) + newLine;
                    }

                    // The final newline is removed so the clip does not end in an empty line.
                    copyMessageText = com.zalrebex.vauxtalk.util.ViewUtils.removeTrailingChar(copyMessageText, Character.valueOf('\n'));

                    CopyToClipboard("conversation_text", copyMessageText);

                    mMenu4Chat.clearSelection();
                    notifyDataSetChanged();
                }
            });
        }

    }

	/**
	 * Binds an incoming file row's state and listeners. AUDIO files show the seek bar and the play
	 * button (statusIcon) and hide the name text; other types do the reverse.
	 */
	private void updateFileIncomingView(final ZangiMessageFile message,
										final FileIncomingHolder holder, final int position) {
		final FileExtensionType type = ImageUtils
				.getFileExtensionType(message.getZangiFileInfo().getFileType());
		switch (type) {
			case AUDIO:
				holder.seekBar.setVisibility(View.VISIBLE);
				holder.statusIcon.setVisibility(View.VISIBLE);
				holder.durationText.setVisibility(View.GONE);
				break;
			default:
				holder.seekBar.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.GONE);
				holder.durationText.setVisibility(View.VISIBLE);
		}

		holder.sizeText.setText(ImageUtils.formatFileSize(
				message.getFileSize(), false));
		holder.timeText
				.setText(ViewUtils.getFileExtensionLabel(type, message.getZangiFileInfo().getFileType()));
		// One long-press handler is shared by the bubble and the file icon.
		OnLongClickListener longClickListener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return ConversationAdapter.this
						.SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
			}
		};
		holder.contentLayout.setOnLongClickListener(longClickListener);
		holder.playButton.setOnLongClickListener(longClickListener);
		holder.incomingReloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,
							holder.rootView);
				} else {
					downloadFileMessage(message, holder.playButton, type);
				}
			}
		});
		holder.playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,
							holder.rootView);
				} else {
					// Received files are opened from FILES_DIR + file name + "." + file type.
					final String filePath = StorageManager.FILES_DIR
							+ message.getZangiFileInfo().getFileName() + "." + message.getZangiFileInfo().getFileType();
					ImageUtils.openFile(filePath, mActivity);
				}
			}
		});
		holder.contentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,
							holder.rootView);
				} else {
					ConversationAdapter.this.menuDialogForVoiceAndFileMessage(mContext, false, message);
				}
			}
		});
		holder.statusIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,
							holder.rootView);
				} else {
					try {
						// Audio playback starts from the same path and drives this row's seek bar.
						ConversationAdapter.getRecordService().startPlayback(
								StorageManager.FILES_DIR
										+ message.getZangiFileInfo().getFileName() + "."
										+ message.getZangiFileInfo().getFileType(),
								message.getMsgId(), holder.seekBar);
					} catch (IOException e) {
						Logger.e(TAG,e.toString());
					}
				}
			}
		});
		holder.progressBar.setVisibility(View.GONE);
		// A failed download shows the reload button and disables both buttons; otherwise the file
		// icon is enabled and the play button follows the recorder being READY.
		if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
			holder.incomingReloadButton.setVisibility(View.VISIBLE);
			setVoiceButtonState(holder.statusIcon, false);
			setVoiceButtonState(holder.playButton, false);
		} else {
			setVoiceButtonState(holder.playButton, true);
			holder.incomingReloadButton.setVisibility(View.GONE);
			setVoiceButtonState(holder.statusIcon, getRecordService().getRecordState()
					.equals(VoiceMessageManagerImpl.PlaybackState.READY));
			// The pause image appears only on the row whose message id is the current playback
			// path while it plays; other rows show play.
			if (getRecordService().getPlaybackPath().equals(message.getMsgId())) {
				if (getRecordService().getPlaybackState().equals(
						VoiceMessageManagerImpl.PlaybackState.IN_PLAY)) {
					holder.statusIcon.setImageResource(R.drawable.audio_file_msg_pause);
				} else {
					holder.statusIcon.setImageResource(R.drawable.vois_msg_play);
				}
			} else {
				holder.statusIcon.setImageResource(R.drawable.vois_msg_play);
			}
		}
		ViewUtils.setFileIcon(holder.playButton, type);
		if (message.getMsg() != null && message.getMsg().length() == 1) {
			holder.durationText.setText(message.getMsg());
		} else {
			holder.durationText.setText(message.getMsg());
		}
	}

	/**
	 * Applies an incoming file transfer state to its row; updateVideoDownloadItem passes the
	 * progress value in the position argument, which this method does not read.
	 */
	private void updateFileIncomingViewProgress(FileIncomingHolder holder,
			MessagingService.MediaFileState mediaFileState, int position, ZangiMessageFile message) {
		if (holder == null) {
			return;
		}
		switch (mediaFileState) {
			case DOWNLOADED:
				FileExtensionType type = ImageUtils.getFileExtensionType(message.getZangiFileInfo()
						.getFileType());
				ViewUtils.setFileIcon(holder.playButton, type);
				setVoiceButtonState(holder.statusIcon, true);
				setVoiceButtonState(holder.playButton, true);
				holder.progressBar.setVisibility(View.GONE);
				holder.incomingReloadButton.setVisibility(View.GONE);

				break;
			case DOWNLOAD_FAILED:
				// A failed download also sets the file icon's background to the resend image.
				holder.playButton.setBackgroundResource(R.drawable.vois_msg_resend);
				holder.progressBar.setVisibility(View.GONE);
				setVoiceButtonState(holder.statusIcon, false);
				setVoiceButtonState(holder.playButton, false);
				holder.incomingReloadButton.setVisibility(View.VISIBLE);
				break;
			case DOWNLOADING:
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.incomingReloadButton.setVisibility(View.GONE);
				setVoiceButtonState(holder.statusIcon, false);
				setVoiceButtonState(holder.playButton, false);
				type = ImageUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
				ViewUtils.setFileIcon(holder.playButton, type);
				break;
		}
	}

	/**
	 * Binds an outgoing file row: layout by file type, size, listeners, time with status drawable,
	 * and playback state.
	 */
	private void updateFileOutgoingView(final ZangiMessageFile message,
										final FileOutgoingHolder holder, final int position) {
		final FileExtensionType type = ImageUtils
				.getFileExtensionType(message.getZangiFileInfo().getFileType());
		switch (type) {
			case AUDIO:
				holder.seekBar.setVisibility(View.VISIBLE);
				holder.playButton.setVisibility(View.VISIBLE);
				holder.durationText.setVisibility(View.GONE);
				break;
			default:
				holder.seekBar.setVisibility(View.GONE);
				holder.playButton.setVisibility(View.GONE);
				holder.durationText.setVisibility(View.VISIBLE);
		}
		holder.nameText.setText(ImageUtils.formatFileSize(
				message.getFileSize(), false));
		holder.timeText
				.setText(ViewUtils.getFileExtensionLabel(type, message.getZangiFileInfo().getFileType()));
		OnLongClickListener longClickListener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return ConversationAdapter.this
						.SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
			}
		};
		holder.contentLayout.setOnLongClickListener(longClickListener);
		holder.fileIcon.setOnLongClickListener(longClickListener);

		holder.contentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,
							holder.rootView);
				} else {
					ConversationAdapter.this.menuDialogForVoiceAndFileMessage(mContext, false, message);
				}
			}
		});
		holder.outgoingReloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,
							holder.rootView);
				} else {
					uploadFileMessage(message, holder.fileIcon, type);
				}
			}
		});
		holder.fileIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,
							holder.rootView);
				} else {
					ImageUtils.openFile(message.getFilePath(), mActivity);
				}
			}
		});
		holder.playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,
							holder.rootView);
				} else {
					try {
						ConversationAdapter.getRecordService().startPlayback(
								message.getFilePath(), message.getMsgId(), holder.seekBar);
					} catch (IOException e) {
						Logger.e(TAG,e.toString());
					}
				}
			}
		});
		// Status drawable: start with trying; failed and not-sent keep it; a message not marked
		// unread that reached the user shows delivered; an unread one shows trying when sent or
		// sent when the server has it; seen overrides all of these.
		holder.sizeText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
		holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.status_trying, 0);
		if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
			holder.outgoingReloadButton.setVisibility(View.VISIBLE);
			holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.status_trying, 0);
		} else if (message.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
			holder.outgoingReloadButton.setVisibility(View.GONE);
			holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.status_trying, 0);
		} else if(!message.isUnread()){
			holder.outgoingReloadButton.setVisibility(View.GONE);
			if (message.getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED) {
				holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.status_delivered, 0);
			}
		} else {
			holder.outgoingReloadButton.setVisibility(View.GONE);
			if (message.getMsgStatus() == ZangiMessage.STATUS_SENT) {
				holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.status_trying, 0);
			} else if (message.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED) {
				holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.status_sent, 0);
			}
		}
		if(message.isSeen()){
			holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.status_seen, 0);
		}
		holder.progressBar.setVisibility(View.GONE);
		// Playback is enabled only when the recorder is READY, and play or pause images are chosen
		// only for messages that are neither failed nor not sent.
		setVoiceButtonState(holder.playButton,
				getRecordService().getRecordState().equals(
						VoiceMessageManagerImpl.PlaybackState.READY));
		if (message.getMsgStatus() != ZangiMessage.STATUS_FAILED
				&& message.getMsgStatus() != ZangiMessage.STATUS_NOT_SENT) {
			if (getRecordService().getPlaybackPath().equals(message.getMsgId())) {
				if (getRecordService().getPlaybackState().equals(
						VoiceMessageManagerImpl.PlaybackState.IN_PLAY)) {
					holder.playButton.setImageResource(R.drawable.audio_file_msg_pause);
				} else {
					holder.playButton.setImageResource(R.drawable.vois_msg_play);
				}
			} else {
				holder.playButton.setImageResource(R.drawable.vois_msg_play);
			}
		}
		ViewUtils.setFileIcon(holder.fileIcon, type);
		if (message.getMsg() != null && message.getMsg().length() == 1) {
			holder.durationText.setText(message.getMsg());
		} else {
			holder.durationText.setText(message.getMsg());
		}

	}

	/**
	 * Applies an outgoing file upload state: the progress bar while uploading, the reload button
	 * after a failure, and the type icon during and after a successful upload.
	 */
	private void updateFileOutgoingViewProgress(FileOutgoingHolder holder,
			MessagingService.MediaFileState mediaFileState, int position, ZangiMessageFile mess) {
		if (holder == null) {
			return;
		}
		switch (mediaFileState) {
			case UPLOADED:
				holder.progressBar.setVisibility(View.GONE);
				holder.outgoingReloadButton.setVisibility(View.GONE);
				FileExtensionType type = ImageUtils.getFileExtensionType(mess.getZangiFileInfo()
						.getFileType());
				ViewUtils.setFileIcon(holder.fileIcon, type);
				break;
			case UPLOAD_FAILED:
				holder.progressBar.setVisibility(View.GONE);
				holder.outgoingReloadButton.setVisibility(View.VISIBLE);
				break;
			case UPLOADING:
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.outgoingReloadButton.setVisibility(View.GONE);
				type = ImageUtils.getFileExtensionType(mess.getZangiFileInfo().getFileType());
				ViewUtils.setFileIcon(holder.fileIcon, type);
				break;
		}
	}

	/**
	 * Binds listeners, day header, avatar and reload button of an incoming image row.
	 */
	private void updateImageIncomingView(final ZangiMessage messageItem,
			final ImageIncomingHolder holder, final int position) {
		String chatTmp = messageItem.getChat();
		final String chat;
		chat = chatTmp;
		final String messageId = messageItem.getMsgId();
		holder.playIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,
							holder.rootView);
				} else {
					onPictureClickHandler(chat, messageId);
				}
			}
		});
		holder.incomingReloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,
							holder.rootView);
				} else {
					downloadMessage(messageItem, holder);
				}
			}
		});
		holder.playIcon.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return ConversationAdapter.this
						.SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
			}
		});
		if (messageItem.isShowDate()) {
			holder.dateContainer.setVisibility(View.VISIBLE);
			holder.dateText.setText(getConversationGroup(messageItem));
		} else {
			holder.dateContainer.setVisibility(View.GONE);
		}
		if (messageItem.isFirstInGroup()) {
			holder.avatarImage.setVisibility(View.VISIBLE);
			avatarInitialLoader.loadImage(zangiChat.getDisplayNumber(), holder.avatarImage,
					R.drawable.chat_default_avatar);
		} else {
			holder.avatarImage.setVisibility(View.GONE);
		}
		// Reload shows on STATUS_FAILED and hides on other statuses, except STATUS_NOT_SENT, which
		// leaves it as it was; an invalid file then makes it visible regardless.
		if (messageItem.getMsgStatus() != ZangiMessage.STATUS_NOT_SENT) {
			if (messageItem.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
				holder.incomingReloadButton.setVisibility(View.VISIBLE);
			} else {
				if (holder.incomingReloadButton != null) {
					holder.incomingReloadButton.setVisibility(View.GONE);
				}
			}
		}
		if(!((ZangiMessageFile)messageItem).isValidFile()) {
			holder.incomingReloadButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds listeners, day header, reload button and status drawable of an outgoing image row; the
	 * drawable steps match updateFileOutgoingView.
	 */
	private void updateImageOutgoingView(final ZangiMessage messageItem,
			final ImageOutgoingHolder holder, final int position) {
		holder.thumbnailImage.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return ConversationAdapter.this
						.SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
			}
		});
		String chatTmp = messageItem.getChat();
		final String chat;
		chat = chatTmp;
		final String messageId = messageItem.getMsgId();
		holder.thumbnailImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,
							holder.rootView);
				} else {
					onPictureClickHandler(chat, messageId);
				}
			}
		});
		holder.outgoingReloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,
							holder.rootView);
				} else {
					uploadMessage(messageItem, holder);
				}
			}
		});
		if (messageItem.isShowDate()) {
			holder.dateContainer.setVisibility(View.VISIBLE);
			holder.dateText.setText(getConversationGroup(messageItem));
		} else {
			holder.dateContainer.setVisibility(View.GONE);
		}
		holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.status_trying, 0);
		if (messageItem.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
			holder.outgoingReloadButton.setVisibility(View.VISIBLE);
			holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.status_trying, 0);
		} else if (messageItem.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
			holder.outgoingReloadButton.setVisibility(View.GONE);
			holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.status_trying, 0);
		} else if(!messageItem.isUnread()){
			holder.outgoingReloadButton.setVisibility(View.GONE);
			if (messageItem.getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED) {
				holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.status_delivered, 0);
			}
		} else {
			holder.outgoingReloadButton.setVisibility(View.GONE);
			if (messageItem.getMsgStatus() == ZangiMessage.STATUS_SENT) {
				holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.status_trying, 0);
			} else if (messageItem.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED) {
				holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.status_sent, 0);
			}
		}
		if(messageItem.isSeen()){
			holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.status_seen, 0);
		}
	}

	/**
	 * Applies an incoming image download state; updateVideoDownloadItem passes the progress value
	 * in the position argument.
	 */
	private void updateIncomingImageDownloadProgress(ImageIncomingHolder holder,
			MessagingService.MediaFileState mediaFileState, int position, ZangiMessage message) {
		if (holder == null) {
			return;
		}
		switch (mediaFileState) {
			case DOWNLOADED:
				holder.progress.setProgress(position);
				holder.progress.setVisibility(View.GONE);
				// Dropping the cached thumbnail and loading with cache control makes the
				// downloaded image replace the preview shown while downloading.
				ImageLoader.getMemoryCache().remove(message.getMsgId());
				thumbnailLoader.loadImageWithCacheControl(message.getMsgId(),
						holder.playIcon, R.drawable.deletet_file, true);
				// 0xff000000 is opaque black behind the image.
				holder.playIcon.setBackgroundColor(0xff000000);
				holder.sizeText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
				break;
			case DOWNLOAD_FAILED:
				finishAnimation(holder.progress, holder.progressAnimator);
				holder.incomingReloadButton.setVisibility(View.VISIBLE);
				holder.sizeText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
				break;
			case DOWNLOADING:
				holder.progress.setVisibility(View.VISIBLE);
				// The animator is stored back so the next callback continues it.
				holder.progressAnimator = animateArcProgress(holder.progressAnimator,
						holder.progress, position);
				holder.sizeText.setText(R.string.download_txt);
				break;
		}
	}

    /**
     * Binds map taps, which open the map screen or toggle selection, plus the day header and
     * avatar of an incoming location row.
     */
    private void updateLocationIncomingView(final ZangiMessage zangiMessage, final LocationIncomingHolder holder, final int position) {
        holder.mapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    onMapClickHandler(zangiMessage.getMsgInfo());
                }
            }
        });
        holder.mapImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });

        if (zangiMessage.isShowDate()){
            holder.dateContainer.setVisibility(View.VISIBLE);
            holder.dateText.setText(getConversationGroup(zangiMessage));
        }else{
            holder.dateContainer.setVisibility(View.GONE);
        }

        if(zangiMessage.isFirstInGroup()){
            holder.avatar.setVisibility(View.VISIBLE);
            avatarInitialLoader.loadImage(zangiChat.getDisplayNumber(), holder.avatar, R.drawable.chat_default_avatar);
        }else{
            holder.avatar.setVisibility(View.GONE);
        }
    }

    /**
     * Binds map taps and the status drawable on the time view of an outgoing location row.
     */
    private void updateLocationOutgoingView(final ZangiMessage zangiMessage, final LocationOutgoingHolder holder, final int position) {
        holder.mapImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });

        holder.mapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                }else{
                    onMapClickHandler(zangiMessage.getMsgInfo());
                }
            }
        });

        if(!zangiMessage.isUnread()){
            if(zangiMessage.getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED){
                holder.addressText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.status_delivered, 0);
            }
        }else if(zangiMessage.getMsgStatus() == ZangiMessage.STATUS_SENT){
            holder.addressText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.status_trying, 0);
        }else if(zangiMessage.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED){
            holder.addressText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.status_sent, 0);
        }
        if(zangiMessage.isSeen()){
            holder.addressText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.status_seen, 0);
        }
    }

    /**
     * Applies an incoming video download state. On DOWNLOADED the duration shows as mm:ss, e.g.
     * 90500 ms gives "01:30", and the preview is reloaded without its cached copy.
     */
    private void updateIncomingVideoDownloadProgress(final VideoIncomingHolder holder, MessagingService.MediaFileState state, int position, ZangiMessage message) {
        if (holder == null) {
            return;
        }
        switch (state){
            case DOWNLOADING:
                holder.progress.setVisibility(View.VISIBLE);
                holder.cancelIcon.setVisibility(View.VISIBLE);
                holder.playIcon.setVisibility(View.GONE);
                holder.incomingReloadButton.setVisibility(View.GONE);
                holder.progressAnimator = animateArcProgress(holder.progressAnimator, holder.progress, position);
                holder.sizeText.setText(R.string.download_txt);
                break;
            case DOWNLOAD_FAILED:
                finishAnimation(holder.progress, holder.progressAnimator);
                holder.incomingReloadButton.setVisibility(View.VISIBLE);
                holder.sizeText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
                break;
            case DOWNLOADED:
                holder.progress.setVisibility(View.GONE);
                holder.cancelIcon.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.VISIBLE);


                String sec = String.format("%02d", (message.getFileDuration() / 1000) % 60);
                String min = String.format("%02d", (message.getFileDuration() / 60000) % 60);

                holder.statusText.setText(min + ":" + sec);
                holder.sizeText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
                ImageLoader.getMemoryCache().remove(message.getMsgId());
                thumbnailLoader.loadImage(message.getMsgId(), holder.thumbnailImage, R.drawable.deletet_file);
                break;
        }
    }

    /**
     * Rebinds an incoming voice row while it downloads and after it finishes; the last argument,
     * the list index from updateVideoDownloadItem, is passed on as the position. Failure states
     * are not handled here.
     */
    private void updateIncomingVoiceDownloadProgress(final VoiceIncomingHolder holder, MessagingService.MediaFileState state, int position, ZangiMessage message, int type) {
        if (holder == null) {
            return;
        }

        switch (state){
            case DOWNLOADING:
                updateVoiceIncomingView(message, holder, type);
                break;
            case DOWNLOADED:
                updateVoiceIncomingView(message, holder, type);
                break;
        }
    }

    /**
     * Applies an outgoing video upload state: while uploading, cancel and the arc show and the
     * text reads the upload label; a failure ends the animation and shows reload; success restores
     * play and the time.
     */
    private void updateOutgoingVideoUploadProgress(final VideoOutgoingHolder holder, MessagingService.MediaFileState state, int position, ZangiMessage message) {
        if (holder == null) {
            return;
        }

        switch (state){
            case UPLOADING:
                holder.progress.setVisibility(View.VISIBLE);
                holder.cancelIcon.setVisibility(View.VISIBLE);
                holder.outgoingReloadButton.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
                holder.durationText2.setText(R.string.upload_txt);
                holder.animator = animateArcProgress(holder.animator, holder.progress, position);
                break;
            case UPLOAD_FAILED:
                finishAnimation(holder.progress, holder.animator);
                holder.outgoingReloadButton.setVisibility(View.VISIBLE);
                holder.durationText2.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
                break;
            case UPLOADED:
                holder.progress.setVisibility(View.GONE);
                holder.cancelIcon.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.durationText2.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
                break;
        }
    }

    /**
     * Applies an outgoing image upload state: the arc and upload label while uploading, reload and
     * the time after a failure, the time alone after success.
     */
    private void updateOutgoingImageUploadProgress(final ImageOutgoingHolder holder, MessagingService.MediaFileState state, int position, ZangiMessage message) {
        if (holder == null) {
            return;
        }

        switch (state){
            case UPLOADING:
                holder.progress.setVisibility(View.VISIBLE);
                holder.progressAnimator = animateArcProgress(holder.progressAnimator, holder.progress, position);
                holder.outgoingReloadButton.setVisibility(View.GONE);
                holder.statusText.setText(R.string.upload_txt);
                break;
            case UPLOAD_FAILED:
                holder.outgoingReloadButton.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
                holder.statusText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
                break;
            case UPLOADED:
                holder.progress.setVisibility(View.GONE);
                holder.statusText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
                break;
        }
    }

    /**
     * Binds an incoming sticker row: selection handlers, a tap menu chosen by sticker kind,
     * avatar, day header, and the image from the loader chosen by the sticker number.
     */
    private void updateStickerIncomingView(final ZangiMessage message, final StickerIncomingHolder holder, final int position) {

        holder.stickerImage.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });

        holder.stickerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    StickerManager.StickerPath stickerPath = getZangiStickerService().getStickerCallback(message.getMsgInfo());
                    // Stickers whose number parses to 2000 or more get the market menu, with its
                    // download item, when their pack is not installed; all others get the plain
                    // sticker menu.
                    if(stickerPath != null && (stickerPath == null || StringUtils.parseInt(stickerPath.getName2(), 0) >= 2000)){
                        if(getZangiStickerService().isStickerPackInstalled(stickerPath.getImagePath(true))){
                            showMenuDialogForSticker(mContext.getString(R.string.sticker_message), mContext, false, message, holder, true);
                        }else{
                            showMenuDialogForMarketSticker(mContext.getString(R.string.sticker_message), mContext, false, message, holder, true);
                        }
                    }else{
                        showMenuDialogForSticker(mContext.getString(R.string.sticker_message), mContext, false, message, holder, true);
                    }
                }
            }
        });

        if(message.isFirstInGroup()){
            holder.avatar.setVisibility(View.VISIBLE);
            avatarInitialLoader.loadImage(zangiChat.getDisplayNumber(), holder.avatar, R.drawable.chat_default_avatar);
        }else{
            holder.avatar.setVisibility(View.GONE);
        }

        if (message.isShowDate()){
            holder.dateContainer.setVisibility(View.VISIBLE);
            holder.dateText.setText(getConversationGroup(message));
        }else{
            holder.dateContainer.setVisibility(View.GONE);
        }

        // the sticker code decides which loader draws the sticker
        int price = 0;
        try {
            StickerManager.StickerPath stickerPath = getZangiStickerService().getStickerCallback(message.getMsgInfo());
            price = Integer.valueOf(stickerPath.getName2());
        } catch (Exception e) {
            ;
        }

        if (price >= 2000) {
            // Remote loads here pass the row's progress bar, so it shows while the sticker
            // downloads.
            stickerMarketLoader.loadImageWithProgress(holder.progressBar, message, holder.stickerImage, R.drawable.sticker_loading);
        } else if(price >= 1000){
            holder.stickerImage.getLayoutParams().height = stickerLoader.readAssetHeight(message.getMsgInfo());
            stickerLoader.loadImage(message.getMsgInfo(), holder.stickerImage, 0);
        }else if(price == 0){
            String stickerCode = message.getMsgInfo();
            if(stickerLoader.getStickerCodes().containsKey(stickerCode)){
                stickerCode = stickerLoader.getStickerCodes().get(stickerCode);
                holder.stickerImage.getLayoutParams().height = stickerLoader.readAssetHeight(stickerCode);
                stickerLoader.loadImage(stickerCode, holder.stickerImage, 0);
            }else{
                stickerDefaultAmazonLoader.loadImageWithProgress(holder.progressBar, message, holder.stickerImage, R.drawable.sticker_loading);
            }
        }
    }

    /**
     * Binds an outgoing sticker row: selection handlers, the sticker menu, day header and status
     * drawable.
     */
    private void updateStickerOutgoingView(final ZangiMessage message, final StickerOutgoingHolder holder, final int position) {
        holder.stickerImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });

        holder.stickerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    showMenuDialogForSticker(mContext.getString(R.string.sticker_message), mContext, false, message, holder, true);
                }
            }
        });

        if (message.isShowDate()){
            holder.dateContainer.setVisibility(View.VISIBLE);
            holder.dateText.setText(getConversationGroup(message));
        }else {
            holder.dateContainer.setVisibility(View.GONE);
        }

        if(!message.isUnread()){
            if(message.getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED){
                holder.dateText2.
                        setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.status_delivered, 0);
            }
        }else if(message.getMsgStatus() == ZangiMessage.STATUS_SENT){
            holder.dateText2.
                    setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.status_trying, 0);
        }else if(message.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED){
            holder.dateText2.
                    setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.status_sent, 0);
        }

        if(message.isSeen()){
            holder.dateText2
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.status_seen, 0);
        }
    }

    /**
     * Binds an incoming text bubble: a tap opens the text menu or toggles selection, a long press
     * starts selection, then avatar, tail bubble and day header.
     */
    private void updateTextIncomingView(final ZangiMessage message, final TextIncomingHolder holder, final int position) {
        holder.bubbleLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Logger.debug(TAG, "ON_CLICK onLongClick incomingMessageLayout");
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });

        holder.bubbleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "ON_CLICK onClick incomingMessageLayout");
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    menuDialogForTextMessage(message.getMsg(), mContext, false, message);
                }
            }
        });

        if (message.isFirstInGroup()) {
            holder.avatarImage.setVisibility(View.VISIBLE);
            avatarInitialLoader.loadImage(zangiChat.getDisplayNumber(), holder.avatarImage, R.drawable.chat_default_avatar);
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
            }else{
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
            setBubbleMargin(holder.bubbleLayout, AppUtils.dpToPxSystem(5));
        } else {
            holder.avatarImage.setVisibility(View.GONE);
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_left);
            }else{
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble);
            }
            setBubbleMargin(holder.bubbleLayout, 0);
        }
        if (message.isShowDate()) {
            holder.dateContainer.setVisibility(View.VISIBLE);
            holder.dateText.setText(getConversationGroup(message));
        }else{
            holder.dateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Binds an outgoing text bubble: listeners, day header, time and status drawable.
     */
    private void updateTextOutgoingView(final ZangiMessage message, final TextOutgoingHolder holder, final int position) {
        holder.bubbleLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Logger.debug(TAG, "ON_CLICK onLongClick outgoingMessageLayout");
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });

        holder.bubbleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "ON_CLICK onClick outgoingMessageLayout");
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    menuDialogForTextMessage(message.getMsg(), mContext, false, message);
                }
            }
        });

        if (message.isShowDate()){
            holder.dateContainer.setVisibility(View.VISIBLE);
            holder.dateText.setText(getConversationGroup(message));
        }else {
            holder.dateContainer.setVisibility(View.GONE);
        }

        if (message.getMsgStatus() == ZangiMessage.STATUS_SENT) {
            holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
        }
        holder.statusText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
        if (!message.isUnread()) {
            if (message.getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED) {
                holder.statusText.setCompoundDrawablesWithIntrinsicBounds
                        (0, 0, R.drawable.status_delivered, 0);
            }
            if (message.getMsgStatus() == ZangiMessage.STATUS_SENT) {
                holder.statusText.setCompoundDrawablesWithIntrinsicBounds
                        (0, 0, R.drawable.status_trying, 0);
            }
        } else {
            // Messages stamped less than 4000 ms ago also create the shared NamedTimer when it
            // does not exist yet; e.g. a message 1500 ms old takes this branch.
            if ((System.currentTimeMillis() - message.getTime()) < 4000) {

                if (message.getMsgStatus() == ZangiMessage.STATUS_SENT) {
                    holder.statusText.setCompoundDrawablesWithIntrinsicBounds
                            (0, 0, R.drawable.status_trying, 0);
                }
                if (message.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED) {
                    holder.statusText.setCompoundDrawablesWithIntrinsicBounds
                            (0, 0, R.drawable.status_sent, 0);
                }

                if (zangiTimer == null) {
                    zangiTimer = new NamedTimer("Conversation Adapter");
                }
            } else {
                if (message.getMsgStatus() == ZangiMessage.STATUS_SENT) {
                    holder.statusText.setCompoundDrawablesWithIntrinsicBounds
                            (0, 0, R.drawable.status_trying, 0);
                }
                if (message.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED) {
                    holder.statusText.setCompoundDrawablesWithIntrinsicBounds
                            (0, 0, R.drawable.status_sent, 0);
                }
            }
        }
        // Seen overrides any status drawable set above.
        if(message.isSeen()){
            holder.statusText
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.status_seen, 0);
        }
    }

    /**
     * Binds an incoming video row: gallery and reload taps, selection, day header, avatar, time
     * and transfer controls.
     */
    private void updateVideoIncomingView(final ZangiMessage message, final VideoIncomingHolder holder, final int position) {
        final String chat = message.getChat();
        final String msgId = message.getMsgId();

        holder.thumbnailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,holder.rootView);
                else
                    ConversationAdapter.this.onPictureClickHandler(chat, msgId);
            }
        });
        holder.incomingReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInSelectedMode())
                    ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,holder.rootView);
                else
                    ConversationAdapter.this.downloadMessage(message, (BaseMessageHolder) holder);
            }
        });
        holder.thumbnailImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return ConversationAdapter.this.SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });
        if (message.isShowDate() == true) {
            holder.dateContainer.setVisibility(View.VISIBLE);
            holder.dateText.setText(getConversationGroup(message));
        } else holder.dateContainer.setVisibility(View.GONE);

        if (message.isFirstInGroup() == true) {
            holder.thumbnail.setVisibility(View.VISIBLE);
            avatarInitialLoader.loadImage(zangiChat.getDisplayNumber(), holder.thumbnail, R.drawable.chat_default_avatar);
        } else {
            holder.thumbnail.setVisibility(View.GONE);
        }
        holder.sizeText.setText(DateTimeUtils.formatTime(message.getTime().longValue(), mContext));

        // A failed download shows only reload; any other status except STATUS_NOT_SENT shows play
        // and hides the transfer controls.
        if(message.getMsgStatus()!=ZangiMessage.STATUS_NOT_SENT){
            if(message.getMsgStatus()==ZangiMessage.STATUS_FAILED){
                holder.progress.setVisibility(View.GONE);
                holder.cancelIcon.setVisibility(View.GONE);
                holder.incomingReloadButton.setVisibility(View.VISIBLE);
                holder.playIcon.setVisibility(View.GONE);
            }
            else{
                if(holder.incomingReloadButton!=null) {
                    holder.progress.setVisibility(View.GONE);
                    holder.cancelIcon.setVisibility(View.GONE);
                    holder.incomingReloadButton.setVisibility(View.GONE);
                    holder.playIcon.setVisibility(View.VISIBLE);
                }
            }
        }
        // This block runs after the one above and leaves the play icon visible only for
        // STATUS_USER_DELIVERED; every other status hides it.
        if(message.getMsgStatus()!=ZangiMessage.STATUS_USER_DELIVERED) {
            if (message.getMsgStatus() != ZangiMessage.STATUS_FAILED) holder.playIcon.setVisibility(View.GONE);
            else if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
                holder.playIcon.setVisibility(View.GONE);
            } else holder.playIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.playIcon.setVisibility(View.VISIBLE);
        }

        // An invalid file shows reload whatever the status.
        if(!((ZangiMessageFile) message).isValidFile()){
            holder.incomingReloadButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds an outgoing video row: cancel, stop-compression, gallery and reload taps, day header,
     * status text and drawable.
     */
    private void updateVideoOutgoingView(final ZangiMessage message, final VideoOutgoingHolder holder, final int position) {
        final String chat = message.getChat();
        final String msgId = message.getMsgId();

        holder.cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isInSelectedMode())
                    ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,holder.rootView);
                else
                {
                    // Cancelling marks the message failed and saves it before stopping the
                    // transfer, then switches the row to the reload state at once.
                    message.setStatus(ZangiMessage.STATUS_FAILED);
                    NotificationController.getInstance2().getMessagingService().updateMessage(message);
                    NotificationController.getInstance2().getMessageService().cancelTransfer(message.getMsgId());
                    holder.cancelIcon.setVisibility(View.GONE);
                    holder.progress.setVisibility(View.GONE);
                    holder.outgoingReloadButton.setVisibility(View.VISIBLE);
                }
            }
        });

        holder.statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside selection, a tap on statusIcon stops the compressor.
                if (isInSelectedMode())
                    ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,holder.rootView);
                else
                    ImageCompressor.getInstance().stopCompression(null);
            }
        });

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,holder.rootView);
                else
                    ConversationAdapter.this.onPictureClickHandler(chat, msgId);
            }
        });

        holder.outgoingReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,holder.rootView);
                else
                    ConversationAdapter.this.uploadMessage(message, (BaseMessageHolder) holder);
            }
        });

        if (message.isShowDate() == true) {
            holder.dateContainer.setVisibility(View.VISIBLE);
            holder.dateText.setText(getConversationGroup(message));
        } else holder.dateContainer.setVisibility(View.GONE);

        holder.durationText2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);

        // Status text: failed shows the time, not-sent shows the sending label, and delivered or
        // sent states show the time with their drawable.
        if(message.getMsgStatus()==ZangiMessage.STATUS_FAILED){
            holder.outgoingReloadButton.setVisibility(View.VISIBLE);
            hideViewsInStatusFaid(holder);
            holder.durationText2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            holder.durationText2.setText(DateTimeUtils.formatTime(message.getTime().longValue(), mContext));
        }
        else if(message.getMsgStatus()==ZangiMessage.STATUS_NOT_SENT) {
            holder.outgoingReloadButton.setVisibility(View.GONE);
            holder.playIcon.setVisibility(View.VISIBLE);
            holder.durationText2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            holder.durationText2.setText(R.string.video_message_sending_status);
        }else if(!message.isUnread()) {
            holder.outgoingReloadButton.setVisibility(View.GONE);
            holder.playIcon.setVisibility(View.VISIBLE);
            if (message.getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED) {
                holder.durationText2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
                holder.durationText2.setText(DateTimeUtils.formatTime(message.getTime().longValue(), mContext));
            }
            if(message.getMsgStatus()==ZangiMessage.STATUS_COMPRESS){
                holder.durationText2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            }
            holder.outgoingReloadButton.setVisibility(View.GONE);
            holder.playIcon.setVisibility(View.VISIBLE);
        } else {
            holder.outgoingReloadButton.setVisibility(View.GONE);
            holder.playIcon.setVisibility(View.VISIBLE);
            if (message.getMsgStatus() == ZangiMessage.STATUS_SENT) {
                holder.durationText2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
                holder.durationText2.setText(DateTimeUtils.formatTime(message.getTime().longValue(), mContext));
            } else if(message.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED) {
                holder.durationText2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
                holder.durationText2.setText(DateTimeUtils.formatTime(message.getTime().longValue(), mContext));
            }
        }

        // The long-press selection handler is set only when the message is not in STATUS_COMPRESS.
        if(message.getMsgStatus()!=ZangiMessage.STATUS_COMPRESS) {
            holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return ConversationAdapter.this.SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
                }
            });
        }

        // Seen overrides the drawable and shows the time.
        if (message.isSeen()) {
            holder.durationText2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
            holder.durationText2.setText(DateTimeUtils.formatTime(message.getTime().longValue(), mContext));
        }
    }

    // VOICE
    private void updateVoiceIncomingView(final ZangiMessage message, final VoiceIncomingHolder holder, final int position) {
        // Binds an incoming voice row: a bubble tap opens the menu, and long presses on the
        // bubble, button and seek bar start selection.
        holder.bubbleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInSelectedMode())
                    ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,holder.rootView);

                else {
                    ConversationAdapter.this.menuDialogForVoiceAndFileMessage(mContext, false, message);
                }
            }
        });

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return ConversationAdapter.this.SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        };
        holder.bubbleLayout.setOnLongClickListener(longClickListener);
        holder.playIcon.setOnLongClickListener(longClickListener);
        holder.seekBar.setOnLongClickListener(longClickListener);

        // The play button retries a failed download; otherwise it plays FILES_DIR + message id +
        // ".m4a" and drives this row's seek bar.
        holder.playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,holder.rootView);

                else if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
                    ConversationAdapter.this.downloadVoiceMessage(message, holder.playIcon);
                } else {
                    try {
                        File file = new File(StorageManager.FILES_DIR + message.getMsgId() + ".m4a");
                        getRecordService().startPlayback(file.getAbsolutePath(), message.getMsgId(), holder.seekBar);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The button is enabled only when the recorder is READY; STATUS_NOT_SENT disables it, and
        // a failed message shows the resend image.
        setVoiceButtonState(holder.playIcon, getRecordService().getRecordState().equals(VoiceMessageManagerImpl.PlaybackState.READY));

        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            holder.playIcon.setImageResource(R.drawable.vois_msg_resend);
        } else {
            if (message.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
                setVoiceButtonState(holder.playIcon, false);
            } else {
                setVoiceButtonState(holder.playIcon, getRecordService().getRecordState().equals(VoiceMessageManagerImpl.PlaybackState.READY));

                // The row that is playing shows pause and the live playback time; others show play
                // and the stored duration.
                if (getRecordService().getPlaybackPath().equals(message.getMsgId()) && getRecordService().getPlaybackState().equals(VoiceMessageManagerImpl.PlaybackState.IN_PLAY)) {
                    holder.playIcon.setImageResource(R.drawable.audio_file_msg_pause);
                    holder.durationText.setText(getRecordService().getPlaybackTime());
                } else {
                    holder.playIcon.setImageResource(R.drawable.vois_msg_play);
                    if (message.getMsg() != null && message.getMsg().length() == 1) {
                        holder.durationText.setText("0:0" + message.getMsg());
                    } else {
                        holder.durationText.setText(DateTimeUtils.formatVoiceDuration(message.getMsg()));
                    }
                }
            }
        }

    }

    /**
     * Binds an outgoing voice row; the play button retries a failed upload or plays the stored
     * file path, switching to the pause image before playback starts.
     */
    private void updateVoiceOutgoingView(final ZangiMessage message, final VoiceOutgoingHolder holder, final int position) {
        holder.bubbleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInSelectedMode())
                    ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,holder.rootView);
                else {
                    ConversationAdapter.this.menuDialogForVoiceAndFileMessage(mContext, false, message);
                }
            }
        });
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return ConversationAdapter.this.SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        };
        holder.bubbleLayout.setOnLongClickListener(longClickListener);
        holder.playIcon.setOnLongClickListener(longClickListener);
        holder.seekBar.setOnLongClickListener(longClickListener);

        holder.playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    ConversationAdapter.this.SelectedIthemsOnClickFunctionality(position,holder.rootView);

                else if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
                    ConversationAdapter.this.uploadVoiceMessage(message, holder.playIcon);
                } else {
                    String path = ((ZangiMessageFile) message).getFilePath();
                    try {

                        holder.playIcon.setImageResource(R.drawable.audio_file_msg_pause);
                        getRecordService().startPlayback(path, message.getMsgId(), holder.seekBar);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        holder.timeText.setText(DateTimeUtils.formatTime(message.getTime().longValue(), mContext));
        // Status drawable steps as for outgoing files: trying by default, then delivered, trying
        // or sent by state, with seen overriding.
        holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);

        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
        } else {
            if (message.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
                holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            } else {
                if (!message.isUnread()) {
                    if (message.getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED) {
                        holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
                    }
                } else {
                    if (message.getMsgStatus() == ZangiMessage.STATUS_SENT) {
                        holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
                    } else if (message.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED) {
                        holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
                    }
                }
            }
        }

        if (message.isSeen()) {
            holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }
        setVoiceButtonState(holder.playIcon, getRecordService().getRecordState().equals(VoiceMessageManagerImpl.PlaybackState.READY));
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            holder.playIcon.setImageResource(R.drawable.vois_msg_resend);
        } else {
            if (getRecordService().getPlaybackPath().equals(message.getMsgId()) && getRecordService().getPlaybackState().equals(VoiceMessageManagerImpl.PlaybackState.IN_PLAY)) {
                holder.playIcon.setImageResource(R.drawable.audio_file_msg_pause);
                holder.durationText.setText(getRecordService().getPlaybackTime());
            } else {
                holder.playIcon.setImageResource(R.drawable.vois_msg_play);
                if (message.getMsg() != null && message.getMsg().length() == 1) {
                    holder.durationText.setText("0:0" + message.getMsg());
                } else {
                    holder.durationText.setText(DateTimeUtils.formatVoiceDuration(message.getMsg()));
                }
            }
        }


    }

    /**
     * Retries a failed file upload while online and resets the type icon; other statuses are
     * ignored.
     */
    private void uploadFileMessage(ZangiMessage message, ImageView v, FileExtensionType fileExtensionType) {
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            if(NotificationController.getInstance2().getMediaService().isOnline()) {
                NotificationController.getInstance2().getMessageService().retryFileTransfer((ZangiMessageFile) message);
                ViewUtils.setFileIcon(v, fileExtensionType);
            }
            else {
                showCustomAlertText(R.string.not_connected_system_error);
            }
        }
    }

    /**
     * Retries a failed image or video upload while online and hides the reload button.
     */
    private void uploadMessage(ZangiMessage message, BaseMessageHolder v) {
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            if(NotificationController.getInstance2().getMediaService().isOnline()) {
                NotificationController.getInstance2().getMessageService().retryFileTransfer((ZangiMessageFile) message);
                v.outgoingReloadButton.setVisibility(View.GONE);
            }
            else {
                showCustomAlertText(R.string.not_connected_system_error);
            }
        }

    }

    /**
     * Retries a failed voice upload while online and shows the play image.
     */
    private void uploadVoiceMessage(ZangiMessage message, ImageView v) {
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            if(NotificationController.getInstance2().getMediaService().isOnline()) {
                NotificationController.getInstance2().getMessageService().retryFileTransfer((ZangiMessageFile) message);
                v.setImageResource(R.drawable.vois_msg_play);
            }
            else {
                showCustomAlertText(R.string.not_connected_system_error);
            }
        }
    }

    /**
     * Adds one new message in time order, then updates the banner, date header, group flags and
     * scroll position.
     */
    public void addItem(ZangiMessage message) {
        synchronized (items) {
            // binarySearch depends on items being sorted by ZangiMessage's compareTo; a hit means
            // the message is already there, and nothing changes.
            if (items != null && Collections.binarySearch(items, message) >= 0) {
                Logger.debug(TAG, "addItem contains!!!!!!!");
                return;
            }
            // With isLastItem false, a message older than every item is not inserted.
            sortedAdd(items, message, false);
        }
        int lastVisiblePosition = listFragment.getListView().getLastVisiblePosition();
        int firstVisiblePosition = listFragment.getListView().getFirstVisiblePosition();
        int index = items.indexOf(message);
        // An incoming message outside the visible range shows the banner and joins unreaditems;
        // the target becomes the newest unread message when it lands at or below the last visible
        // row, and the oldest otherwise.
        if (message.isIncoming() && !items.isEmpty()
                && (index > lastVisiblePosition || index < firstVisiblePosition)) {
            mInfoMessageViewGroup.setVisibility(View.VISIBLE);
            sortedAdd(unreaditems, message, true);
            if (index >= lastVisiblePosition) {
                unreedmessage = unreaditems.get(unreaditems.size() - 1);
            } else {
                unreedmessage = unreaditems.get(0);
            }
        }
        // The arrow points down when the target is at or below the last visible row, and up
        // otherwise.
        if (items.indexOf(unreedmessage) >= lastVisiblePosition) {
            mInfoMessageViewIcon.setImageResource(R.drawable.unread_msg_down);
        } else {
            mInfoMessageViewIcon.setImageResource(R.drawable.unread_msg_up);
        }
        // Span and width are cached in the background for the next bind.
        CalculateEmojiAndWidth(message);
        // The header flag compares with the item before the last position, which is the new
        // message's neighbour when it was appended at the end.
        if (isShowGroup(items.size() - 1, getConversationGroup(message))) {
            message.setShowDate(true);
        } else {
            message.setShowDate(false);
        }
        setItemsAvatarsVisibility();
        notifyDataSetChanged();
        // An outgoing message scrolls the list to the bottom and points the arrow up.
        if (!message.isIncoming()) {
            listFragment.getListView().setSelection(listFragment.getListView().getCount());
            listFragment.getListView().smoothScrollToPosition(listFragment.getListView().getCount());
            mInfoMessageViewIcon.setImageResource(R.drawable.unread_msg_up);
        }
    }

    /**
     * Prepends a batch, as when older history is loaded, then recomputes group and date flags for
     * the whole list.
     */
    public void addItems(List<ZangiMessage> messages) {
        if (messages != null && messages.size() != 0) {
            itemsSize = messages.size();
            synchronized (items) {
                // addAll(0, ...) puts the batch before every current item, so the time order
                // relies on the batch being older and already sorted.
                items.addAll(0, messages);
            }
            CalculateEmojisAndWidths(messages);
            setItemsAvatarsVisibility();
            fileInfoJsonParseThread(messages);
            setDateVisibility(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ZangiMessage getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getMsgStrictType(true);
    }

    public String getMyFullName() {
        return myFullName;
    }

    /**
     * Finds a message by numeric id; returns items.size(), one past the last position, when none
     * matches.
     */
    public int getPositionById(long id) {
        for (ZangiMessage message : items) {
            if (id == message.getId()) {
                return items.indexOf(message);
            }
        }
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position) + ZangiMessage.MESSAGE_TYPE_STRICT_INCREMENT;
        ZangiMessage item = items.get(position);

        // Binding the banner's target row while the list is not scrolling hides the banner and
        // clears the unread list.
        if (unreedmessage != null  && item.getMsgId().equals(unreedmessage.getMsgId())
                && mInfoMessageViewGroup.getVisibility() == View.VISIBLE && !listFragment.isScrolling()) {
            mInfoMessageViewGroup.setVisibility(View.GONE);
            unreaditems.clear();
        }

            switch (viewType) {
                case ZangiMessage.MESSAGE_TYPE_STRICT_TEXT_INCOMING:
                    convertView = getViewTextIncoming(position, convertView, item);
                    break;
                case ZangiMessage.MESSAGE_TYPE_STRICT_TEXT_OUTGOING:
                    convertView = getViewTextOutgoing(position, convertView, item);
                    break;
                case ZangiMessage.MESSAGE_TYPE_STRICT_IMAGE_INCOMING:
                    convertView = getViewImageIncoming(position, convertView, item);
                    break;
                case ZangiMessage.MESSAGE_TYPE_STRICT_IMAGE_OUTGOING:
                    convertView = getViewImageOutgoing(position, convertView, item);
                    break;
                case ZangiMessage.MESSAGE_TYPE_STRICT_VIDEO_INCOMING:
                    convertView = getViewVideoIncoming(position, convertView, item);
                    break;
                case ZangiMessage.MESSAGE_TYPE_STRICT_VIDEO_OUTGOING:
                    convertView = getViewVideoOutgoing(position, convertView, item);
                    break;
                case ZangiMessage.MESSAGE_TYPE_STRICT_LOCATION_INCOMING:
                    convertView = getViewLocationIncoming(position, convertView, item);
                    break;
                case ZangiMessage.MESSAGE_TYPE_STRICT_LOCATION_OUTGOING:
                    convertView = getViewLocationOutgoing(position, convertView, item);
                    break;
                case ZangiMessage.MESSAGE_TYPE_STRICT_VOICE_INCOMING:
                    convertView = getViewVoiceIncoming(position, convertView, item);
                    break;
                case ZangiMessage.MESSAGE_TYPE_STRICT_VOICE_OUTGOING:
                    convertView = getViewVoiceOutgoing(position, convertView, item);
                    break;
                case ZangiMessage.MESSAGE_TYPE_STRICT_STICKER_INCOMING:
                    convertView = getViewStickerIncoming(position, convertView, item);
                    break;
                case ZangiMessage.MESSAGE_TYPE_STRICT_STICKER_OUTGOING:
                    convertView = getViewStickerOutgoing(position, convertView, item);
                    break;
                case ZangiMessage.MESSAGE_TYPE_STRICT_FILE_INCOMING:
                    convertView = getViewFileIncoming(position, convertView, item);
                    break;
                case ZangiMessage.MESSAGE_TYPE_STRICT_FILE_OUTGOING:
                    convertView = getViewFileOutgoing(position, convertView, item);
                    break;
                // Unknown types fall back to a text row of the matching direction.
                default:
                    if (item.isIncoming()) {
                        convertView = getViewTextIncoming(position, convertView, item);
                    } else {
                        convertView = getViewTextOutgoing(position, convertView, item);
                    }
                    break;
            }
        final View finalConvertView = convertView;

        // Taps and long presses on the row outside its child views only go to the selection
        // handlers.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                   SelectedIthemsOnClickFunctionality(position, finalConvertView);
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, finalConvertView);
            }
        });

        ZangiMessage msg = getItem(position);
        // The highlight follows membership in the selection, so a recycled row loses a highlight
        // it no longer needs.
        if (mMenu4Chat != null && mMenu4Chat.getSelectedMessages().contains(msg)) {
            convertView.setBackgroundColor(black_20_percent_opacity);
        } else {
            convertView.setBackgroundColor(0);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 20;
    }

    protected StickerService getZangiStickerService() {
        return NotificationController.getInstance().getStickerService();
    }

    /**
     * Shows (1) or hides (0) a bubble and its play icon; other values change nothing. Hiding also
     * clears the icon drawable's callback, and playIcon must not be null when bubbleLayout is not.
     */
    public void incrementalHorizontalLoading(int status, RelativeLayout bubbleLayout, ImageView playIcon) {
        if (bubbleLayout != null) {
            switch (status) {
                case 1:
                    bubbleLayout.setVisibility(View.VISIBLE);
                    playIcon.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    bubbleLayout.setVisibility(View.GONE);
                    playIcon.setVisibility(View.GONE);
                    if (playIcon.getDrawable() != null) {
                        playIcon.getDrawable().setCallback(null);
                    }
                    break;
            }
        }
    }

    /**
     * Downloads a link image, saves it as the message's link thumbnail and refreshes the list, or
     * marks the message as having no preview when nothing decodes.
     */
    void loadImage(final String imageUrl, final ImageView imageView, final ZangiMessage message) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return downloadImage((Bitmap[]) params);
            }
            @Override
            protected void onPostExecute(Object result) {
                applyResult((Bitmap) result);
            }
            protected Bitmap downloadImage(Bitmap... urls) {
                Bitmap bitmap = null;
                if (imageUrl != null) {
                    HttpURLConnection connection = null;
                    InputStream input = null;
                    FileOutputStream out = null;
                    try {
                        String url = imageUrl.replace("maxresdefault.jpg","default.jpg");
                        URL imageUrl = new URL(url);
                        connection = (HttpURLConnection) imageUrl.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        input = connection.getInputStream();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // decodeStream returns null for data that is not an image.
                        Bitmap link_img = BitmapFactory.decodeStream(input, null, options);
                        bitmap = link_img;
                        // The response may not be a decodable image
                        if (link_img != null) {
                            File image_path = new File(StorageManager.LINK_THUMBS_DIR);
                            if (!image_path.exists()) {
                                image_path.mkdirs();
                            }
                            File image_file = new File(image_path, message.getMsgId() + ".jpg");
                            out = new FileOutputStream(image_file);
                            // JPEG quality 85; the file name matches the path loadLinkInfo checks.
                            link_img.compress(Bitmap.CompressFormat.JPEG, 85, out);
                            out.flush();
                            out.close();
                        }
                    } catch (IOException e) {
                        // IO errors are printed and leave the bitmap null, which is handled like
                        // an undecodable response.
                        e.printStackTrace();
                    } finally {
                        if (out != null) {
                            try { out.close(); } catch (IOException e) { }
                        }
                        if (input != null) {
                            try { input.close(); } catch (IOException e) { }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
                return bitmap;
            }
            protected void applyResult(Bitmap result) {
                super.onPostExecute(result);
                // Success refreshes the list so loadLinkInfo finds the saved file; failure stores
                // "none" in the extra, so checkString stops further fetches for this message.
                if (result != null) {
                    notifyDataSetChanged();
                } else {
                    message.setExtra("none");
                    NotificationController.getInstance().getChatService().updateMessage(message);
                }
            }
        }.execute(new Bitmap[0]);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setIsBlocked(boolean isblocked) {
        // Refreshes the list after storing the flag.
        this.isblocked = isblocked;
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the list contents; the banner is dismissed when the new list belongs to another
     * chat.
     */
    public void setItems(List<ZangiMessage> items) {
        if (mInfoMessageViewGroup != null && items != null && !items.isEmpty() && unreedmessage != null && items.get(0).getChat() != null
                && !items.get(0).getChat().equals(unreedmessage.getChat())) {
            mInfoMessageViewGroup.setVisibility(View.GONE);
            unreaditems.clear();
        }

        if (items == null) {
            // A null list is treated as empty.
            items = new ArrayList<>();
        }
        synchronized (this.items) {
            // Contents are copied into the existing list object, so the lock used elsewhere stays
            // the same; passing that same list skips the copy.
            if (this.items != items) {
                this.items.clear();
                this.items.addAll(items);
            }
        }
        CalculateEmojisAndWidths(items);
        setItemsAvatarsVisibility();
        fileInfoJsonParseThread(items);
        setDateVisibility(this.items);
        if (mMenu4Chat != null) {
            // Switching lists drops any selection.
            mMenu4Chat.clearSelection();
        }
        notifyDataSetChanged();
    }

    public void setMyFullName(String myFullName) {
        this.myFullName = myFullName;
    }

    public void setZangiChat(SmsConversation zangiChat) {
        // Must be called before incoming rows bind, since they read the display number for
        // avatars.
        this.zangiChat = zangiChat;
    }

    /**
     * Shows a long toast with the custom layout, using the application context so no activity is
     * needed.
     */
    public void showCustomAlert(int message) {
        Context context = ZangiMainApplication.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.toast_layout, null);
        TextView text = (TextView) view.findViewById(R.id.toast_layout_text);
        text.setText(message);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Same toast as showCustomAlert.
     */
    public void showCustomAlertText(int message) {
        Context context = ZangiMainApplication.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.toast_layout, null);
        TextView text = (TextView) view.findViewById(R.id.toast_layout_text);
        text.setText(message);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Menu for a phone number. Entries depend on feature flags, so positions shift: with call-out
     * and video off and callback on, 0 is callback, 1 call, 2 message, 3 add contact and 4 copy.
     */
    public void showMenuDialog(final String address, Context context) {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(context);
        builder.setTitle(address);
        Context context1 = ZangiMainApplication.getContext();
        // Maps a menu position to the string resource of its action
        final Map<Integer, Integer> menuItems = new HashMap<Integer, Integer>();
        int i = 0;
        if (AppConstants.callOutEnabled) {
            menuItems.put(i++, R.string.call_out);
        }
        if (AppConstants.callBackEnabled) {
            menuItems.put(i++, R.string.call_back_from_message);
        }
        menuItems.put(i++, R.string.call_from_message);
        if (AppConstants.videoCallEnabled) {
            menuItems.put(i++, R.string.video_call);
        }
        menuItems.put(i++, R.string.message_from_message);
        menuItems.put(i++, R.string.add_contact_from_message);
        menuItems.put(i++, R.string.copy_title);

        CharSequence items[] = new CharSequence[menuItems.size()];

        for (i = 0; i < menuItems.size(); i++) {
            items[i] = context1.getString(menuItems.get(i));
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The click position is mapped back to its string resource, and the switch acts on
                // that resource.
                int selectedItem = menuItems.get(which);
                switch (selectedItem) {
                    case R.string.copy_title:
                        CopyToClipboard("label", address);
                        break;
                    case R.string.add_contact_from_message:
                        AddContact(address);
                        break;
                    case R.string.message_from_message:
                        StartChat(address);
                        break;
                    case R.string.video_call:
                        // Video call and plain call send the same action and extra key; only the
                        // boolean differs.
                        Call(address, "com.zalrebex.vauxtalk.MAKE_CALL_RECIVER", "com.zalrebex.vauxtalk.VIDEO_CALL", true);
                        break;
                    case R.string.call_out:
                        CallOut(address);
                        break;
                    case R.string.call_back_from_message:
                        CallBack(address);
                        break;
                    case R.string.call_from_message:
                        Call(address, "com.zalrebex.vauxtalk.MAKE_CALL_RECIVER", "com.zalrebex.vauxtalk.VIDEO_CALL", false);
                        break;
                }
            }
        });
        AlertDialog find = builder.create();
        find.setCanceledOnTouchOutside(true);
        DialogUtils.styleDialog(find);
        find.show();
    }

    /**
     * Menu for image and location messages, titled with eventUUID. Unsent ones add a resend item
     * at position 3 that downloads or uploads depending on download, and not-sent messages offer
     * only view and delete.
     */
    public void showMenuDialogForImage(final String eventUUID, Context context, final boolean isUnsentImage, final ZangiMessage message, final BaseMessageHolder holder, final boolean download) {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(context);
        Context context1 = ZangiMainApplication.getContext();
        final View alertView = LayoutInflater.from(context1).inflate(R.layout.title_bar, null);
        TextView text = (TextView) alertView.findViewById(R.id.title_id);
        text.setText(eventUUID);
		builder.setCustomTitle(alertView);

        DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isUnsentImage) {
                    switch (which) {
                        case 0:
                            // View opens the map for locations and the gallery otherwise.
                            if (message.getMsgType() == ZangiMessage.MessageType.LOCATION) {
                                onMapClickHandler(message.getMsgInfo());
                            } else {
                                onPictureClickHandler(message.getChat(), message.getMsgId());
                            }
                            break;
                        case 1:
                            deleteMessage(message);
                            break;
                        case 2:
                            forwardMessage(message);
                            break;
                        case 3:
                            if (download) {
                                downloadMessage(message, holder);
                            } else {
                                uploadMessage(message, holder);
                            }
                            break;
                    }
                } else {
                    switch (which) {
                        case 0:
                            if (message.getMsgType() == ZangiMessage.MessageType.LOCATION) {
                                onMapClickHandler(message.getMsgInfo());
                            } else {
                                onPictureClickHandler(message.getChat(), message.getMsgId());
                            }
                            break;
                        case 1:
                            deleteMessage(message);
                            break;
                        case 2:
                            forwardMessage(message);
                            break;
                    }
                }
            }
		};

        CharSequence items[] = null;
        if (isUnsentImage) {
            items = new CharSequence[] {ZangiMainApplication.getContext().getString(R.string.view_title), ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title), ZangiMainApplication.getContext().getString(R.string.resend_title)};
        } else if(!isUnsentImage && message.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
            items = new CharSequence[] {ZangiMainApplication.getContext().getString(R.string.view_title), ZangiMainApplication.getContext().getString(R.string.delete)};
        } else {
            items = new CharSequence[] {ZangiMainApplication.getContext().getString(R.string.view_title), ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title)};
        }
		builder.setItems(items, myClickListener);
		
		AlertDialog find = builder.create();
		find.setCanceledOnTouchOutside(true);
		find.show();
    }

    /**
     * Menu for a market sticker whose pack is not installed; the download item appears only when
     * stickerDownloadEnabled is set.
     */
    public void showMenuDialogForMarketSticker(final String eventUUID, Context context, boolean isUnsentImage, final ZangiMessage message, final BaseMessageHolder holder, final boolean isIncoming) {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(context);
        final Context context1 = ZangiMainApplication.getContext();
        final View alertView = LayoutInflater.from(context1).inflate(R.layout.title_bar, null);
        TextView text = (TextView) alertView.findViewById(R.id.title_id);
        text.setText(eventUUID);
        builder.setCustomTitle(alertView);

        DialogInterface.OnClickListener myClickListener = null;
        final CharSequence[] items;
        if (AppConstants.stickerDownloadEnabled) {
            items = new CharSequence[] {ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.download_button_txt)};
        } else {
            items = new CharSequence[] {ZangiMainApplication.getContext().getString(R.string.delete)};
        }

        myClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        deleteMessage(message);
                        break;
                    case 1:
                        // The group id is the part of the message info before the first "_", e.g.
                        // "12_5" gives 12; it is saved in config before the market opens, and a
                        // non-numeric part throws NumberFormatException.
                        final String groupMarketId = message.getMsgInfo().split("_")[0];
                        final int id = Integer.valueOf(groupMarketId);
                        NotificationController.getInstance().getConfigService().putInt(AppConstants.stickersGroupIdKey, id);
                        final Intent intent = new Intent(context1, StickerMarketActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context1.startActivity(intent);

                        break;
                }
            }
        };

        builder.setItems(items, myClickListener);

        AlertDialog find = builder.create();
        find.setCanceledOnTouchOutside(true);
        find.show();
    }

    /**
     * Menu for stickers: delete and forward, plus resend when isUnsentImage is set; positions 0
     * and 1 are delete and forward.
     */
    public void showMenuDialogForSticker(final String eventUUID, Context context, boolean isUnsentImage, final ZangiMessage message, final BaseMessageHolder holder, final boolean isIncoming) {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(context);
        Context context1 = ZangiMainApplication.getContext();
        final View alertView = LayoutInflater.from(context1).inflate(R.layout.title_bar, null);
        TextView text = (TextView) alertView.findViewById(R.id.title_id);
        text.setText(eventUUID);
        builder.setCustomTitle(alertView);

        DialogInterface.OnClickListener myClickListener = null;
        final CharSequence[] items;
        if (isUnsentImage) {
            items = new CharSequence[] {ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title), ZangiMainApplication.getContext().getString(R.string.resend_title)};
        } else {
            items = new CharSequence[] {ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title)};
        }
        myClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        deleteMessage(message);
                        break;
                    case 1:
                        forwardMessage(message);
                        break;
                }
            }
        };

        builder.setItems(items, myClickListener);

        AlertDialog find = builder.create();
        find.setCanceledOnTouchOutside(true);
        find.show();
    }

    /**
     * Replaces the stored message with the same id and refreshes its visible row in place; returns
     * its position, or -1 when msg is null or not found.
     */
    public int updateItem(ZangiMessage msg) {
        if (msg != null) {
            synchronized (items) {
                Logger.d(TAG, "!!!!!Update message msg.getMsgId=" + msg.getMsgId());
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.get(i).getMsgId().equals(msg.getMsgId())) {
                        // The new object inherits the layout flags, so the row keeps its header
                        // and avatar.
                        msg.setShowDate(items.get(i).isShowDate());
                        msg.setFirstInGroup(items.get(i).isFirstInGroup());
                        items.set(i, msg);
                        try {
	                        // Most row kinds only rerun their update step; voice and file rows
	                        // rerun fill as well.
	                        View itemView = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
	                        if (itemView != null) {
		                        // strict types 100-113 are incoming/outgoing pairs of text, image, video, location, voice, sticker and file
		                        switch (msg.getMsgStrictType(false)) {
			                        case ZangiMessage.MESSAGE_TYPE_STRICT_TEXT_INCOMING:
				                        updateTextIncomingView(msg, (TextIncomingHolder) itemView.getTag(), i);
				                        break;
			                        case ZangiMessage.MESSAGE_TYPE_STRICT_TEXT_OUTGOING:
				                        updateTextOutgoingView(msg, (TextOutgoingHolder) itemView.getTag(), i);
				                        break;
			                        case ZangiMessage.MESSAGE_TYPE_STRICT_IMAGE_INCOMING:
				                        updateImageIncomingView(msg, (ImageIncomingHolder) itemView.getTag(), i);
				                        break;
			                        case ZangiMessage.MESSAGE_TYPE_STRICT_IMAGE_OUTGOING:
				                        updateImageOutgoingView(msg, (ImageOutgoingHolder) itemView.getTag(), i);
				                        break;
			                        case ZangiMessage.MESSAGE_TYPE_STRICT_VIDEO_INCOMING:
				                        updateVideoIncomingView(msg, (VideoIncomingHolder) itemView.getTag(), i);
				                        break;
			                        case ZangiMessage.MESSAGE_TYPE_STRICT_VIDEO_OUTGOING:
				                        updateVideoOutgoingView(msg, (VideoOutgoingHolder) itemView.getTag(), i);
				                        break;
			                        case ZangiMessage.MESSAGE_TYPE_STRICT_LOCATION_INCOMING:
				                        updateLocationIncomingView(msg, (LocationIncomingHolder) itemView.getTag(), i);
				                        break;
			                        case ZangiMessage.MESSAGE_TYPE_STRICT_LOCATION_OUTGOING:
				                        updateLocationOutgoingView(msg, (LocationOutgoingHolder) itemView.getTag(), i);
				                        break;
			                        case ZangiMessage.MESSAGE_TYPE_STRICT_VOICE_INCOMING:
				                        fillVoiceIncomingView(msg, (VoiceIncomingHolder) itemView.getTag(), i);
				                        updateVoiceIncomingView(msg, (VoiceIncomingHolder) itemView.getTag(), i);
				                        break;
			                        case ZangiMessage.MESSAGE_TYPE_STRICT_VOICE_OUTGOING:
				                        fillVoiceOutgoingView(msg, (VoiceOutgoingHolder) itemView.getTag(), i);
				                        updateVoiceOutgoingView(msg, (VoiceOutgoingHolder) itemView.getTag(), i);
				                        break;
			                        case ZangiMessage.MESSAGE_TYPE_STRICT_STICKER_INCOMING:
				                        updateStickerIncomingView(msg, (StickerIncomingHolder) itemView.getTag(), i);
				                        break;
			                        case ZangiMessage.MESSAGE_TYPE_STRICT_STICKER_OUTGOING:
				                        updateStickerOutgoingView(msg, (StickerOutgoingHolder) itemView.getTag(), i);
				                        break;
			                        case ZangiMessage.MESSAGE_TYPE_STRICT_FILE_INCOMING:
				                        fillFileIncomingView(msg, (FileIncomingHolder) itemView.getTag(), i);
				                        updateFileIncomingView((ZangiMessageFile) msg, (FileIncomingHolder) itemView.getTag(), i);
				                        break;
			                        case ZangiMessage.MESSAGE_TYPE_STRICT_FILE_OUTGOING:
				                        fillFileOutgoingView(msg, (FileOutgoingHolder) itemView.getTag(), i);
				                        updateFileOutgoingView((ZangiMessageFile) msg, (FileOutgoingHolder) itemView.getTag(), i);
				                        break;
		                        }
	                        }
                        } catch (Exception e) {
	                        notifyDataSetChanged();
	                        Logger.e(TAG, "Can't update item =" + msg.toJson(), e);
                        }
                        return i;
                    }
                }
            }
        }
        return -1;
    }

	/**
	 * Refreshes visible voice and file rows so that only the playing one shows pause; failures
	 * fall back to a full refresh.
	 */
	public void updatePlayItems() {
		synchronized (items) {
			Logger.d(TAG, "!!!!!Update all voiceMessages");
			for (int j = items.size() - 1; j >= 0; j--) {
				if (items.get(j).getMsgType().equals(ZangiMessage.MessageType.VOICE)
						|| items.get(j).getMsgType().equals(ZangiMessage.MessageType.FILE)) {
					try {
						View itemView = listFragment.getListView().getChildAt(j - listFragment.getListView().getFirstVisiblePosition());
						if (itemView != null) {
							switch (items.get(j).getMsgStrictType(false)) {
								case ZangiMessage.MESSAGE_TYPE_STRICT_VOICE_INCOMING:
									updateVoiceIncomingView(items.get(j), (VoiceIncomingHolder) itemView.getTag(), j);
									break;

								case ZangiMessage.MESSAGE_TYPE_STRICT_VOICE_OUTGOING:
									updateVoiceOutgoingView(items.get(j), (VoiceOutgoingHolder) itemView.getTag(), j);
									break;

								case ZangiMessage.MESSAGE_TYPE_STRICT_FILE_INCOMING:
									updateFileIncomingView((ZangiMessageFile) items.get(j), (FileIncomingHolder) itemView.getTag(), j);
									break;

								case ZangiMessage.MESSAGE_TYPE_STRICT_FILE_OUTGOING:
									updateFileOutgoingView((ZangiMessageFile) items.get(j), (FileOutgoingHolder) itemView.getTag(), j);
									break;
							}
						}
					} catch (Exception e) {
						notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Applies video compression progress to the visible outgoing video row of a message; rows off
	 * screen are skipped.
	 */
	public void updateVideoCompressionItem(String msgId, MessagingService.MediaFileState state, int progress) {
		synchronized (items) {
			for (int i = items.size() - 1; i >= 0; i--) {
				if (items.get(i).getMsgId().equals(msgId)) {
					Logger.d(TAG, "VIDEO CONVERT   msgId = " + msgId + "  State = " + state.toString() + "  Progress = " + String.valueOf(progress));
					View itemView = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
					if (itemView != null) {
						try {
							VideoOutgoingHolder holder = (VideoOutgoingHolder) itemView.getTag();
							if (holder != null) {
								switch (state) {
									case COMPRESSING:
										holder.progress.setVisibility(View.VISIBLE);
										holder.statusIcon.setVisibility(View.VISIBLE);
										holder.playIcon.setVisibility(View.GONE);
										// progress drives the arc through the holder's shared
										// animator.
										holder.animator = animateArcProgress(holder.animator, holder.progress, progress);
										holder.outgoingReloadButton.setVisibility(View.GONE);
										holder.durationText2.setText(R.string.video_message_compression_status);
										break;

									case COMPRESSED:
										holder.progress.setVisibility(View.GONE);
										holder.statusIcon.setVisibility(View.GONE);
										holder.playIcon.setVisibility(View.VISIBLE);
										break;

									case COMPRESS_FAILED:
										finishAnimation(holder.progress, holder.animator);
										holder.progress.setVisibility(View.GONE);
										holder.statusIcon.setVisibility(View.GONE);
										holder.playIcon.setVisibility(View.VISIBLE);
										// A failed compression deletes the message; the items lock
										// is reentrant for this thread, so deleteMessage can take
										// it again.
										deleteMessage(items.get(i));
										break;
								}
							}
						} catch (Exception e) {
							Logger.d(TAG, e.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * Routes a transfer state and progress to the visible row of a message, choosing the progress
	 * method by strict type.
	 */
	public void updateVideoDownloadItem(String msgId, MessagingService.MediaFileState state, int progress) {
		synchronized (items) {
			for (int i = items.size() - 1; i >= 0; i--) {
				if (items.get(i).getMsgId().equals(msgId)) {
					BitmapMemoryCache memoryCache = ImageLoader.getMemoryCache();
					ZangiMessage item = items.get(i);
					// Incoming media drops its cached thumbnail on every callback, so the next
					// load reads from disk.
					if (memoryCache != null && item.isIncoming()) {
						memoryCache.remove(msgId);
					}
					Logger.d(TAG, "VIDEO CONVERT   msgId = " + msgId + "  Progress = " + String.valueOf(progress));
					View itemView = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
					if (itemView != null) {
						switch (item.getMsgStrictType(false)) {
							case ZangiMessage.MESSAGE_TYPE_STRICT_IMAGE_INCOMING:
								// The instanceof checks skip rows whose recycled view carries
								// another holder type.
								if (itemView.getTag() instanceof ImageIncomingHolder) {
									updateIncomingImageDownloadProgress((ImageIncomingHolder) itemView.getTag(), state, progress, item);
								}
								break;
							case ZangiMessage.MESSAGE_TYPE_STRICT_IMAGE_OUTGOING:
								if (itemView.getTag() instanceof ImageOutgoingHolder) {
									updateOutgoingImageUploadProgress((ImageOutgoingHolder) itemView.getTag(), state, progress, item);
								}
								break;
							case ZangiMessage.MESSAGE_TYPE_STRICT_VIDEO_INCOMING:
								if (itemView.getTag() instanceof VideoIncomingHolder) {
									updateIncomingVideoDownloadProgress((VideoIncomingHolder) itemView.getTag(), state, progress, item);
								}
								break;
							case ZangiMessage.MESSAGE_TYPE_STRICT_VIDEO_OUTGOING:
								if (itemView.getTag() instanceof VideoOutgoingHolder) {
									updateOutgoingVideoUploadProgress((VideoOutgoingHolder) itemView.getTag(), state, progress, item);
								}
								break;
							case ZangiMessage.MESSAGE_TYPE_STRICT_VOICE_INCOMING:
								if (itemView.getTag() instanceof VoiceIncomingHolder) {
									updateIncomingVoiceDownloadProgress((VoiceIncomingHolder) itemView.getTag(), state, progress, item, i);
								}
								break;
							case ZangiMessage.MESSAGE_TYPE_STRICT_FILE_INCOMING:
								if (itemView.getTag() instanceof FileIncomingHolder) {
									updateFileIncomingViewProgress((FileIncomingHolder) itemView.getTag(), state, progress, (ZangiMessageFile) item);
								}
								break;
							case ZangiMessage.MESSAGE_TYPE_STRICT_FILE_OUTGOING:
								if (itemView.getTag() instanceof FileOutgoingHolder) {
									updateFileOutgoingViewProgress((FileOutgoingHolder) itemView.getTag(), state, progress, (ZangiMessageFile) item);
								}
								break;
						}
					}
				}
			}
		}
	}

    /**
     * Fetches a page with Jsoup and reads its title, description and og:image URL; only the
     * message is kept from the constructor arguments.
     */
    private class LinkPreviewLoader extends AsyncTask<String, Void, Void> {
        ZangiMessage message;
        String imageUrl;
        String title;
        String description;

        public LinkPreviewLoader(ImageView preview, ZangiMessage msg, TextView title, TextView description) {
            this.message = msg;
        }

        @Override
        protected Void doInBackground(String... params) {
            long time = System.currentTimeMillis();
            try {
                // Network errors are printed and leave title and imageUrl null.
                Document document = Jsoup.connect(params[0]).userAgent(UserAgent).get();
                title = document.title();
                description = document.select("meta[name=description]").attr("content");
                Elements elements = document.select("meta[property=og:image]");
                if (elements != null && elements.size() > 0) {
                    imageUrl = elements.first().attr("content");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A title is stored as the message extra, which the preview later shows; without a
            // title the extra becomes "none".
            if (title != null) {
                notifyDataSetChanged();
                message.setExtra(title);
	            NotificationController.getInstance2().getMessagingService().updateMessage(message);
            } else {
                message.setExtra("none");
	            NotificationController.getInstance2().getMessagingService().updateMessage(message);
            }
            // A found image URL is handed to loadImage for download; without one the extra becomes
            // "none".
            if (imageUrl != null) {
                loadImage(imageUrl, null, message);
            } else {
                message.setExtra("none");
	            NotificationController.getInstance2().getMessagingService().updateMessage(message);
            }
        }
    }

    /**
     * Selection state and its action bar; the adapter creates it only when a bar view is given.
     */
    private class SelectionMenu {
        private List<ZangiMessage> selectedMessages;
        /**
         * Type ordinals of the selected messages, one per message, kept so the copy button can be
         * hidden when any non-text message is selected.
         */
        private List<Integer> selectedTypes;
        private View view;
        private ImageView closeButton;
        private TextView countText;
        private ImageView copyButton;
        private ImageView forwardButton;
        private ImageView clearButton;

        public SelectionMenu(View v) {
            this.view = v;
            bindViews(v);
            // Clickable, so the bar handles taps on itself.
            view.setClickable(true);
        }

        private void bindViews(View v) {
            closeButton = (ImageView) v.findViewById(R.id.close_menu);
            countText = (TextView) v.findViewById(R.id.count_of_selected_tv);
            copyButton = (ImageView) v.findViewById(R.id.copy_message);
            forwardButton = (ImageView) v.findViewById(R.id.forward_message);
            clearButton = (ImageView) v.findViewById(R.id.clear_message);
            selectedMessages = new ArrayList<>();
            selectedTypes = new ArrayList<>();
        }

        private void updateCount(int deletedSize) {
            // Shows the bar while at least one message is selected and hides it at 0.
            if (deletedSize > 0) {
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
            setCountText("" + deletedSize);
        }

        private void updateCopyVisibility() {
            // Copy is shown only when no selected message has one of these types.
            if (selectedTypes.contains(ZangiMessage.MESSAGE_TYPE_LOCATION) || selectedTypes.contains(ZangiMessage.MESSAGE_TYPE_IMAGE) || selectedTypes.contains(ZangiMessage.MESSAGE_TYPE_VIDEO) ||
                    selectedTypes.contains(ZangiMessage.MESSAGE_TYPE_STICKER) || selectedTypes.contains(ZangiMessage.MESSAGE_TYPE_FILE) || selectedTypes.contains(ZangiMessage.MESSAGE_TYPE_VOICE)) {
                copyButton.setVisibility(View.GONE);
            } else {
                copyButton.setVisibility(View.VISIBLE);
            }
        }

        public List<ZangiMessage> getSelectedMessages() {
            return selectedMessages;
        }

        public void setVisibility(int v) {
            view.setVisibility(v);
        }

        public void setCloseListener(View.OnClickListener l) {
            closeButton.setOnClickListener(l);
        }

        public void removeMessage(ZangiMessage msg) {
            // Removal uses equals, so the object must match one that was added.
            selectedMessages.remove(msg);
            removeType(msg.getMsgTypeOrdinal());
            updateCount(selectedMessages.size());
        }

        public void addType(Integer type) {
            selectedTypes.add(type);
            updateCopyVisibility();
        }

        public void setCountText(String s) {
            countText.setText(s);
        }

        public void clearSelection() {
            // Empties both lists and hides the bar; the count text is left as it was.
            selectedMessages.clear();
            selectedTypes.clear();
            setVisibility(View.GONE);
        }

        public void setCopyListener(View.OnClickListener l) {
            copyButton.setOnClickListener(l);
        }

        public void addMessage(ZangiMessage msg) {
            // Adding does not check for duplicates; callers add only when the message is not
            // already selected.
            selectedMessages.add(msg);
            addType(msg.getMsgTypeOrdinal());
            updateCount(selectedMessages.size());
        }

        public void removeType(Integer type) {
            // An Integer argument selects List.remove(Object), which removes one matching entry
            // rather than the element at that index.
            selectedTypes.remove(type);
            updateCopyVisibility();
        }

        public void setForwardListener(View.OnClickListener l) {
            forwardButton.setOnClickListener(l);
        }

        public void setClearListener(View.OnClickListener l) {
            clearButton.setOnClickListener(l);
        }
    }
}
