package com.zalrebex.vauxtalk.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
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
import com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader;
import com.zalrebex.vauxtalk.screens.image.MessageFileThumbLoader;
import com.zalrebex.vauxtalk.screens.sms.ForwardMessageFragment;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.DateTimeUtils;
import com.zalrebex.vauxtalk.util.LinkClickMovementMethod;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.vauxtalk.voice.FragmentNavigator;
import com.zalrebex.vauxtalk.voice.VoiceMessageManager;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.util.AppConstants;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class ConversationAdapter extends BaseAdapter {

    private Context mContext;
    private SmsConversation zangiChat;
    private MessageFileThumbLoader thumbnailLoader;
    private ContactAvatarLoader avatarInitialLoader = null;
    private boolean isLeftHanded = false;
    public FragmentNavigator mScreenService;
    /**
     * Matches runs of 9 to 20 digits, optionally after a leading '+'. Captions link these with the
     * "tel:" scheme. Shorter digit runs stay plain text.
     */
    Pattern patern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");

    // Reloads a message by id and refreshes its row on the UI thread.
    private class MessageUpdateTask extends TimerTask {
        public String messageId;
        ConversationAdapter adapter;

        @Override
        public void run() {
            Activity activity = (Activity) adapter.mContext;
            // Nothing is posted when no id was set. The looked-up message is passed on even if the
            // lookup found nothing.
            if (activity != null && messageId != null) {
                final ZangiMessage message = NotificationController.getInstance2().getMessageService().getMessageById(messageId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.updateItem(message);
                    }
                });
            }
        }
    }

    /**
     * Views shared by every row layout. Each view is created once per inflated row and reused when
     * the ListView recycles that row.
     */
    public class BaseMessageHolder {
        public View rootView;
        public TextView dateText;
        public RelativeLayout dateContainer;
        public ImageView outgoingReloadButton;
        public ImageView incomingReloadButton;
    }

    public class StickerOutgoingHolder extends BaseMessageHolder {
        public ImageView stickerImage;
        public TextView dateText2;
    }

    public class FileIncomingHolder extends BaseMessageHolder {
        public ImageView fileIcon;
        public LinearLayout contentLayout;
        public ProgressBar progressBar;
        public SeekBar seekBar;
        public ImageView statusIcon;
        public ImageView playButton;
        public TextView timeText;
        public TextView timeText2;
        public TextView durationText;
        public TextView sizeText;
    }

    public class FileOutgoingHolder extends BaseMessageHolder {
        public LinearLayout contentLayout;
        public ProgressBar progressBar;
        public SeekBar seekBar;
        public ImageView fileIcon;
        public ImageView playButton;
        public TextView nameText;
        public TextView durationText;
        public TextView sizeText;
        public TextView timeText;
    }

    public class StickerIncomingHolder extends BaseMessageHolder {
        public ImageView avatar;
        public ImageView stickerImage;
        public ProgressBar progressBar;
        public TextView timeText;
    }

    public class LocationOutgoingHolder extends BaseMessageHolder {
        public ImageView mapImage;
        public TextView addressText;
        public RelativeLayout contentLayout;
        public TextView timeText;
        public RelativeLayout bubbleLayout;
    }

    public class LocationIncomingHolder extends BaseMessageHolder {
        public ImageView mapImage;
        public ImageView avatar;
        public RelativeLayout mapContainer;
        public TextView addressText;
        public RelativeLayout bubbleLayout;
        public TextView timeText;
    }

    public class VideoOutgoingHolder extends BaseMessageHolder {
        public TextView durationText;
        public ImageView thumbnail;
        public TextView durationText2;
        public LinearLayout captionLayout;
        public RelativeLayout overlayLayout;
        public ImageView playIcon;
        public ImageView statusIcon;
        public ImageView cancelIcon;
        public ArcProgress progress;
        private ObjectAnimator animator;
    }

    public class VideoIncomingHolder extends BaseMessageHolder {
        public ImageView thumbnail;
        public ImageView thumbnailImage;
        public TextView captionText;
        public TextView sizeText;
        public RelativeLayout bubbleLayout;
        public RelativeLayout actionLayout;
        public ImageView playIcon;
        public ImageView cancelIcon;
        public ArcProgress progress;
        public TextView statusText;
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

    public class TextOutgoingHolder extends BaseMessageHolder {
        public TextView messageText;
        public TextView linkText;
        public BoundedLinearLayout bubbleLayout;
        public RelativeLayout contentLayout;
        public ImageView statusIcon;
        public TextView statusText;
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

    public class VoiceIncomingHolder extends BaseMessageHolder {
        public TextView durationText;
        public ImageView avatar;
        public ImageView playIcon;
        public LinearLayout bubbleLayout;
        public RelativeLayout bubbleLayout2;
        public TextView durationText2;
        public SeekBar seekBar;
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

    /**
     * Label for the day header above a message, formatted from its timestamp.
     */
    private String getConversationGroup(ZangiMessage message) {
        return DateTimeUtils.formatDay(message.getTime());
    }

    /**
     * Both arguments may be null. The progress is cleared and zeroed before the animator is ended.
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
     * Strips the overlay controls from an outgoing video row and zeroes its progress arc.
     */
    private void hideViewsInStatusFaid(ConversationAdapter.VideoOutgoingHolder holder) {
        holder.cancelIcon.setVisibility(View.GONE);
        holder.statusIcon.setVisibility(View.GONE);
        holder.playIcon.setVisibility(View.GONE);
        holder.progress.setProgress(0);
    }

    /**
     * Width in pixels of two spanned strings laid side by side, each measured at its own text
     * size, plus the margin between them.
     */
    private float getWidth(Spanned s1, Spanned s2, float textSize1, float textSize2, int margin, Context context) {
        return (float) ViewUtils.measureSpannedWidth(s1, textSize1, context) + ViewUtils.measureSpannedWidth(s2, textSize2, context) + margin;
    }

    private void fillVideoIncomingView(ZangiMessage message, final ConversationAdapter.VideoIncomingHolder holder, final int position) {
        // The first message of a group gets the tailed bubble and a 5 dp margin. Other messages
        // get the plain bubble and a zero margin. Both branches must set the margin, because a
        // recycled row may carry the other state.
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

        // Rows are recycled, so progress and cancel are hidden first and shown again only for
        // STATUS_NOT_SENT. Without the reset they would stay visible from a previous message.
        holder.progress.setVisibility(View.GONE);
        holder.cancelIcon.setVisibility(View.GONE);
        if (message.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
            holder.progress.setVisibility(View.VISIBLE);
            holder.cancelIcon.setVisibility(View.VISIBLE);
            holder.incomingReloadButton.setVisibility(View.GONE);
        }

        if (message.getFileDuration() != 0) {
            // The stored duration is in milliseconds. Despite the variable names, the first value
            // is seconds within the minute and the second is whole minutes modulo 60, printed as
            // minutes:seconds. Example: 125000 ms gives 125 % 60 = 5 and 2 % 60 = 2, shown as
            // "02:05". Lengths of an hour or more wrap, so 3,725,000 ms shows "02:05".
            int minutes = (int) ((message.getFileDuration() / 1000) % 60);
            int milliseconds = (int) ((message.getFileDuration() / (60 * 1000)) % 60);
            String minutesText = String.format("%02d", minutes);
            String milisecondsText = String.format("%02d", milliseconds);
            holder.statusText.setText(milisecondsText + ":" + minutesText);
        } else {
            // No stored duration, so probe the file itself. This cast requires every message bound
            // as incoming video to be a ZangiMessageFile.
            int duration = 0;
            ZangiMessageFile zangiFile = (ZangiMessageFile) message;
            MediaPlayer mp = MediaPlayer.create(mContext, Uri.parse(zangiFile.getFilePath()));
            // MediaPlayer.create returns null when the file cannot be opened or prepared. In that
            // case the duration stays 0 and the size text is shown instead.
            if (mp != null) {
                duration = mp.getDuration();
                mp.release();
            }

            if (duration != 0) {
                int minutes = (int) ((duration / 1000) % 60);
                int milliseconds = (int) ((duration / (60 * 1000)) % 60);
                String minutesText = String.format("%02d", minutes);
                String milisecondsText = String.format("%02d", milliseconds);
                holder.statusText.setText(milisecondsText + ":" + minutesText);
                // The probed length is written back and persisted, so later binds of this row take
                // the cheap branch above instead of opening a MediaPlayer again.
                message.setFileDuration(duration);
                NotificationController.getInstance2().getMessageService().updateMessage(message);
            } else {
                // The size is in bytes, divided by 10^6 (decimal megabytes) and shown to two
                // places. Example: 2,500,000 bytes shows "2.50" followed by the unit string.
                String sizeText = String.format("%.2f %s", message.getFileSize() / 1000000f, mContext.getString(R.string.megabait_text));
                holder.statusText.setText(sizeText);
            }
        }

        // A caption is shown only for a non-null, non-empty text. Otherwise it is hidden so a
        // recycled row does not keep the old text.
        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.captionText.setVisibility(View.VISIBLE);
            holder.captionText.setText(message.getMsg());
            // Order matters: the mask form of Linkify.addLinks removes existing URLSpans before
            // adding web links, so the phone-number pass must run after it or its tel: links would
            // be wiped. The same order is kept at the outgoing caption.
            Linkify.addLinks(holder.captionText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.captionText, patern, "tel:");
            holder.captionText.setMovementMethod(
                    LinkClickMovementMethod.create(holder.rootView,
                            position, mLinkMovementMethodClickListener));
            // A long press on the caption goes to the same selection handling as the rest of the
            // row, using the position this row is bound to now.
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

        // The thumbnail is keyed by message id. The deleted-file drawable is the placeholder or
        // fallback image.
        thumbnailLoader.loadImage(message.getMsgId(), holder.thumbnailImage, R.drawable.deletet_file);
    }

    private void fillVideoOutgoingView(ZangiMessage message, final VideoOutgoingHolder holder, final int position) {
        // Reset every overlay control to its default before binding, since this row may have shown
        // another video's transfer state.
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
        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.durationText.setVisibility(View.VISIBLE);
            holder.durationText.setText(message.getMsg());
            // Web links first, then phone links. Swapping these two calls would drop the tel:
            // spans for the reason given on the incoming caption.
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

    private void fillVoiceIncomingView(ZangiMessage message, final VoiceIncomingHolder holder, final int position) {
        holder.durationText2.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
        if (message.isFirstInGroup()) {
            holder.avatar.setVisibility(View.VISIBLE);
            // The avatar is keyed by the conversation's display number, so every incoming row in
            // this chat shows the same contact.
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

        // The day header is shown only on messages flagged to start a new day, and hidden
        // otherwise for recycled rows.
        if (message.isShowDate()) {
            holder.dateContainer.setVisibility(View.VISIBLE);
            holder.dateText.setText(getConversationGroup(message));
        } else {
            holder.dateContainer.setVisibility(View.GONE);
        }

        // The message text holds the voice length in seconds as digits. One digit is zero-padded
        // ("7" shows "0:07"), two digits are shown as is ("42" shows "0:42"). Three or more digits
        // are not split into minutes.
        if (message.getMsg().length() == 1) {
            holder.durationText.setText("0:0" + message.getMsg());
        } else {
            holder.durationText.setText("0:" + message.getMsg());
        }
    }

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

        // Same seconds formatting as the incoming voice row. Here a null text skips the padding
        // branch.
        if (message.getMsg() != null && message.getMsg().length() == 1) {
            holder.durationText.setText("0:0" + message.getMsg());
        } else {
            holder.durationText.setText("0:" + message.getMsg());
        }
    }

    /**
     * Opens the forward screen for one message passed as an object.
     */
    private void forwardMessage(ZangiMessage message) {
        Intent i = new Intent();
        i.putExtra(AppConstants.forwardMessageObjectKey, message);
        i.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);
        mScreenService.showFragment(ForwardMessageFragment.class, i, null, false);
    }

    /**
     * Opens the forward screen for several messages passed by id.
     */
    private void forwardMessages(ArrayList<String> messageIdlist) {
        Intent i = new Intent();
        i.putStringArrayListExtra(AppConstants.forwardMessageObjectIdsListKey, messageIdlist);
        i.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);
        mScreenService.showFragment(ForwardMessageFragment.class, i, null, false);
    }

    /**
     * The cast requires the instance returned by getInstance2 to be a NotificationController.
     */
    protected static VoiceMessageManager getRecordService() {
        NotificationController notificationController = (NotificationController) NotificationController.getInstance2();
        return notificationController.getDataProvider();
    }

    private View getViewStickerIncoming(int position, View convertView, ZangiMessage message) {
        View convview = null;
        StickerIncomingHolder holder;
        // Standard recycling: a new row is built and its holder stored as the tag. A recycled row
        // reuses its tag. The cast assumes convertView was built by this same method, so the view
        // type reported for stickers must differ from every other kind. The other getView* helpers
        // below follow the same rule for their own holder types.
        if (convertView == null) {
            holder = new StickerIncomingHolder();
            convview = buildStickerIncomingView(message, holder, position);
            convview.setTag(holder);
        } else {
            convview = convertView;
            holder = (StickerIncomingHolder) convertView.getTag();
        }

        // rootView is reassigned on every bind, because link and long-click handlers receive it
        // together with the position of the message now shown.
        holder.rootView = convview;
        // Fill sets the static look of the row first, then update applies the message's current
        // status. Every getView* helper keeps this order.
        fillStickerIncomingView(message, holder, position);
        updateStickerIncomingView(message, holder, position);
        return convview;
    }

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
}
