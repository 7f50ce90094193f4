package com.zalrebex.vauxtalk.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.extended.ArcProgress;
import com.zalrebex.vauxtalk.extended.BoundedLinearLayout;
import com.zalrebex.vauxtalk.model.HtmlImageGetter;
import com.zalrebex.vauxtalk.screens.image.AssetStickerLoader;
import com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader;
import com.zalrebex.vauxtalk.screens.image.MapImageLoader;
import com.zalrebex.vauxtalk.screens.image.MessageFileThumbLoader;
import com.zalrebex.vauxtalk.screens.image.RemoteStickerLoader;
import com.zalrebex.vauxtalk.screens.image.StickerLoader;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.DateTimeUtils;
import com.zalrebex.vauxtalk.util.LinkClickMovementMethod;
import com.zalrebex.vauxtalk.util.SmileyParser;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.StringUtils;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Adapter that binds conversation messages to row views, with one holder class per message kind
 * and direction. Rows are recycled, so each fill method sets a property in both branches (shown
 * and hidden, tail and plain bubble); a branch that leaves one unset would keep the value from
 * whichever message last used the view.
 */
public class ConversationAdapter extends BaseAdapter {
    private static final String TAG = ConversationAdapter.class.getSimpleName();
    private SmsConversation zangiChat;
    private ContactAvatarLoader avatarInitialLoader = null;
    private int maxBubbleWidth = 0;
    private boolean isLeftHanded = false;
    private Context mContext;
    private Resources res;
    private MapImageLoader mapImageLoader;
    private MessageFileThumbLoader thumbnailLoader;
    private Map<String, Spanned> smiliesMap;

    /**
     * Views that every row layout shares: the date header and the reload buttons. Subclasses add
     * the views that belong to one message kind.
     */
    public class BaseMessageHolder {
        public View rootView;
        public TextView dateText;
        public RelativeLayout dateContainer;
        public ImageView incomingReloadButton;
        public ImageView outgoingReloadButton;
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
        public TextView statusText;
        public BoundedLinearLayout bubbleLayout;
        public RelativeLayout contentLayout;
        public ImageView statusIcon;
        public TextView linkText;
        boolean expanded = false;
    }

    public class VoiceOutgoingHolder extends BaseMessageHolder {
        public TextView durationText;
        public TextView timeText;
        public LinearLayout bubbleLayout;
        public RelativeLayout actionLayout;
        public ImageView playIcon;
        public SeekBar seekBar;
    }

    public class ImageIncomingHolder extends BaseMessageHolder {
        public ImageView avatarImage;
        public ImageView playIcon;
        public TextView captionText;
        public TextView sizeText;
        public RelativeLayout bubbleLayout;
        public RelativeLayout bubbleLayout2;
        public ArcProgress progress;
        private ObjectAnimator progressAnimator;
    }

    public class ImageOutgoingHolder extends BaseMessageHolder {
        public TextView captionText;
        public ImageView thumbnailImage;
        public TextView statusText;
        public RelativeLayout bubbleLayout;
        public ArcProgress progress;
        private ObjectAnimator progressAnimator;
    }

    public class VideoIncomingHolder extends BaseMessageHolder {
        public ImageView thumbnail;
        public ImageView playIcon;
        public TextView captionText;
        public TextView statusText;
        public RelativeLayout bubbleLayout;
        public RelativeLayout actionLayout;
        public ImageView cancelIcon;
        public ImageView thumbnailImage;
        public ArcProgress progress;
        public TextView sizeText;
        private ObjectAnimator progressAnimator;
    }

    public class LocationIncomingHolder extends BaseMessageHolder {
        public ImageView mapImage;
        public ImageView avatar;
        public RelativeLayout mapContainer;
        public TextView timeText;
        public RelativeLayout bubbleLayout;
        public TextView addressText;
    }

    public class LocationOutgoingHolder extends BaseMessageHolder {
        public ImageView mapImage;
        public TextView addressText;
        public RelativeLayout contentLayout;
        public TextView timeText;
        public RelativeLayout bubbleLayout;
    }

    public class StickerIncomingHolder extends BaseMessageHolder {
        public ImageView stickerImage;
        public ImageView avatar;
        public ProgressBar progressBar;
        public TextView timeText;
    }

    public class FileIncomingHolder extends BaseMessageHolder {
        public ImageView fileIcon;
        public LinearLayout contentLayout;
        public ProgressBar progressBar;
        public SeekBar seekBar;
        public ImageView statusIcon;
        public ImageView playButton;
        public TextView timeText;
        public TextView sizeText;
        public TextView durationText;
        public TextView timeText2;
    }

    public class FileOutgoingHolder extends BaseMessageHolder {

        public LinearLayout contentLayout;
        public ProgressBar progressBar;
        public SeekBar seekBar;
        public ImageView fileIcon;
        public ImageView playButton;
        public TextView durationText;
        public TextView timeText;
        public TextView sizeText;
        public TextView nameText;
    }

    public class StickerOutgoingHolder extends BaseMessageHolder {
        public ImageView stickerImage;
        public TextView dateText2;
    }

    private AssetStickerLoader stickerLoader;
    private RemoteStickerLoader stickerMarketLoader;
    private StickerLoader stickerDefaultAmazonLoader;
    /**
     * Extra width added to the measured width of the time label, so the sticker is never narrower
     * than its date line.
     */
    private float stickerDateLenght;
    /**
     * Matches a bare run of 9 to 20 digits, with or without a leading plus, so "+123456789" is
     * linked but an 8-digit number is not. With the "tel:" scheme below, the link target becomes
     * "tel:" plus the matched text.
     */
    Pattern patern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");

    /**
     * Only a message in STATUS_FAILED is retried; for any other status nothing happens. The play
     * icon is set as soon as the download is requested, not when it finishes. With no connection
     * the user gets an alert and no download starts.
     */
    private void downloadVoiceMessage(ZangiMessage message, ImageView voiceImage) {
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            if (NotificationController.getInstance2().getConnectionService().isConnected()) {
                NotificationController.getInstance2().getFileService().downloadFile((ZangiMessageFile) message);
                voiceImage.setImageResource(R.drawable.vois_msg_play);
            } else {
                showCustomAlertText(R.string.not_connected_system_error);
            }
        }
    }

    // Loads the file info of every file message on a background thread
    private void fileInfoJsonParseThread(final List<ZangiMessage> messages) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holds the list's own monitor for the whole walk, so other code that changes this
                // list has to lock the same object or the iteration can fail part way.
                synchronized (messages) {
                    for (ZangiMessage message : messages) {
                        // The return value is dropped; the loop runs only for the work
                        // getZangiFileInfo does on each file message.
                        if (message instanceof ZangiMessageFile) {
                            ((ZangiMessageFile) message).getZangiFileInfo();
                        }
                    }
                }
            }
        }).start();
    }

    private void fillFileIncomingView(ZangiMessage message, FileIncomingHolder holder, final int position) {
        holder.timeText2.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
        // The first message of a group gets the tailed bubble, the avatar and a 5dp margin; later
        // messages get a plain bubble, no avatar and no margin.
        if (message.isFirstInGroup()) {
            holder.fileIcon.setVisibility(View.VISIBLE);
            avatarInitialLoader.loadImage(zangiChat.getDisplayNumber(), holder.fileIcon, R.drawable.chat_default_avatar);
            if (isLeftHanded) {
                holder.contentLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
            } else {
                holder.contentLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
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

        if (message.isShowDate()) {
            holder.dateContainer.setVisibility(View.VISIBLE);
            holder.dateText.setText(getConversationGroup(message));
        } else {
            holder.dateContainer.setVisibility(View.GONE);
        }
    }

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
        thumbnailLoader.loadImage(message.getMsgId(), holder.playIcon, R.drawable.deletet_file);
        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.captionText.setVisibility(View.VISIBLE);
            holder.captionText.setText(message.getMsg());

            // The mask form of addLinks clears the URL spans already on the text, so it has to run
            // before the phone pattern call or the tel links would be removed.
            Linkify.addLinks(holder.captionText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.captionText, patern, "tel:");
            // The movement method is given the row view and position so that a tap on a link can
            // be reported for this row.
            holder.captionText.setMovementMethod(LinkClickMovementMethod.create(holder.rootView, position, mLinkMovementMethodClickListener));
            holder.captionText.setLinksClickable(true);

            holder.captionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the caption outside a link goes to row selection rather than being
                    // swallowed by the link handling.
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                }
            });

        } else {
            holder.captionText.setVisibility(View.GONE);
        }
    }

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

        // Progress is always hidden here, whatever a recycled view showed before.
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
                    // The long click is consumed only if the selection handler says so.
                    return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
                }
            });
            holder.captionText.setLinksClickable(true);

        } else {
            holder.captionText.setVisibility(View.GONE);
        }

        holder.statusText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
    }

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

        // The map snapshot is read from TEMP_DIR plus the message id plus ".png"; an id "abc"
        // gives TEMP_DIR + "abc.png". The map drawable is shown until the file loads or when it is
        // absent.
        mapImageLoader.loadImage(StorageManager.TEMP_DIR + message.getMsgId() + ".png",
                holder.mapImage, R.drawable.map);
        detectAdress(holder.addressText, message);
    }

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

    private void fillStickerIncomingView(ZangiMessage message, StickerIncomingHolder holder, final int position) {
        holder.timeText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
        holder.timeText.setVisibility(View.VISIBLE);
    }

    private void fillStickerOutgoingView(ZangiMessage message, StickerOutgoingHolder holder, final int position) {

        String date = DateTimeUtils.formatTime(message.getTime(), mContext);
        holder.dateText2.setText(date);

        // Example: if the time label measures 40px and stickerDateLenght is 12, the sticker view
        // is at least 52px wide.
        holder.stickerImage.setMinimumWidth((int) (ViewUtils.measureTextWidth(date, holder.dateText2.getTextSize()) + stickerDateLenght));

        int stickerType = 0;
        // Any failure, from the lookup or from parsing the code, leaves stickerType at 0, so the
        // message is handled as a plain sticker code.
        try {
            stickerType = Integer.valueOf(getZangiStickerService().getStickerCallback(message.getMsgInfo()).getCode());
        } catch (Exception e) {
        }

        // Codes of 2000 and up load through the market loader. Codes 1000 to 1999 load from
        // assets, keyed by the message info. Code 0 is looked up in the local code table. Values
        // from 1 to 999 and negative values load nothing.
        if (stickerType >= 2000) {
            stickerMarketLoader.loadImage(message, holder.stickerImage, R.drawable.sticker_loading);
        } else if (stickerType >= 1000) {
            // The height is set from the asset before loading, so the row keeps its size while the
            // image arrives.
            holder.stickerImage.getLayoutParams().height = stickerLoader.readAssetHeight(message.getMsgInfo());
            stickerLoader.loadImage(message.getMsgInfo(), holder.stickerImage, 0);
        } else if (stickerType == 0) {
            String code = message.getMsgInfo();
            // A code that is not in the local table falls back to the default remote loader, which
            // shows the loading drawable until the image is ready.
            if (stickerLoader.getStickerCodes().containsKey(code)) {
                String stickerPath = (String) stickerLoader.getStickerCodes().get(code);
                holder.stickerImage.getLayoutParams().height = stickerLoader.readAssetHeight(stickerPath);
                stickerLoader.loadImage(stickerPath, holder.stickerImage, 0);
            } else {
                stickerDefaultAmazonLoader.loadImage(message, holder.stickerImage, R.drawable.sticker_loading);
            }
        }
    }

    private void fillTextIncomingView(ZangiMessage message, TextIncomingHolder holder, final int position) {
        holder.nameText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));

        // Cached spans for this message id are used as they are. On a miss the body is parsed
        // again; this method only reads the map and never fills it.
        if (!smiliesMap.containsKey(message.getMsgId())) {
            String body = message.getMsg();
            StringBuilder out = new StringBuilder();
            // replaceSmileys returns false when the body has no smileys, and then the plain body
            // is shown without going through HTML parsing.
            if (SmileyParser.replaceSmileys(body, out)) {
                // The image getter turns the smiley image tags written by replaceSmileys into
                // drawables.
                Spanned s = Html.fromHtml(out.toString(), new HtmlImageGetter(res, false), null);
                CharSequence charSequence = s;
                setCentredSpan(out, s);
                // A null result from HTML parsing is shown as an empty string rather than passed
                // to setText.
                holder.messageText.setText(charSequence == null ? StringUtils.emptyString() : charSequence);
            } else {
                holder.messageText.setText(body);
            }
        } else {
            holder.messageText.setText(smiliesMap.get(message.getMsgId()));
        }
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
        // Link previews load only when the message carries extra data and the setting is on. With
        // no extra data, the preview views are hidden and the bubble width is reset to
        // maxBubbleWidth, undoing any change a preview made to a recycled row.
        if (checkString(message.getExtra())) {
            if (NotificationController.getInstance2().getSettings().isLinkPreviewEnabled()) {
                loadLinkInfo(message, holder.messageText, holder.timeText, holder.statusIcon, holder.bubbleLayout, holder, position);
            }
        } else {
            holder.statusIcon.setVisibility(View.GONE);
            holder.timeText.setVisibility(View.GONE);
            holder.messageText.setMaxWidth(maxBubbleWidth);
        }
    }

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


        // Same smiley handling as for incoming text: cached spans win; otherwise parse, with the
        // plain body as the fallback.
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

        // URLs first, for the same reason as the caption: the mask call would clear tel spans
        // added before it.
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

        setOrientation(message, holder.bubbleLayout);
        // Same preview rule as incoming text, except that the outgoing row hides linkText instead
        // of a time view.
        if (checkString(message.getExtra())) {
            if (NotificationController.getInstance2().getSettings().isLinkPreviewEnabled()) {
                loadLinkInfo(message, holder.messageText, holder.linkText, holder.statusIcon, holder.bubbleLayout, holder, position);
            }
        } else {
            holder.statusIcon.setVisibility(View.GONE);
            holder.linkText.setVisibility(View.GONE);
            holder.messageText.setMaxWidth(maxBubbleWidth);
        }
    }

    // Reloads a message by its id and refreshes its row on the UI thread
    private class MessageUpdateTask extends TimerTask {
        ConversationAdapter adapter;
        public String messageId;

        @Override
        public void run() {
            // Runs on a timer thread. A missing activity or id ends the task quietly.
            Activity mainActivity = (Activity) adapter.mContext;
            if (mainActivity == null || messageId == null)
                return;

            // The message is fetched on the timer thread; only the row update is posted to the UI
            // thread, because adapter views may be touched only there.
            final ZangiMessage message = NotificationController.getInstance2().getChatService().getMessageById(messageId);
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.updateItem(message);
                }
            });
        }
    }
}
