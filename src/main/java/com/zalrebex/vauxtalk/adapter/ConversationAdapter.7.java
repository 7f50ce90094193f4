package com.zalrebex.vauxtalk.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.extended.ArcProgress;
import com.zalrebex.vauxtalk.extended.BoundedLinearLayout;
import com.zalrebex.vauxtalk.screens.image.AssetStickerLoader;
import com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.vauxtalk.screens.image.MessageFileThumbLoader;
import com.zalrebex.vauxtalk.screens.image.RemoteStickerLoader;
import com.zalrebex.vauxtalk.screens.image.StickerLoader;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.DateTimeUtils;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.audio.StickerManager;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;

/**
 * Adapter for the message rows of one conversation. Each message kind and direction has its own
 * holder type extending BaseMessageHolder.
 */
public class ConversationAdapter extends BaseAdapter{
    private static final String TAG = ConversationAdapter.class.getSimpleName();

    /**
     * Starts as null. The bind methods call it without a null check, so it must be set before any
     * row is bound.
     */
    private ContactAvatarLoader avatarInitialLoader = null;
    private MessageFileThumbLoader thumbnailLoader;

    private boolean isLeftHanded = false;

    private Context mContext;
    private SmsConversation zangiChat;

    //sticker
    private StickerLoader stickerDefaultAmazonLoader;
    private AssetStickerLoader stickerLoader;
    private RemoteStickerLoader stickerMarketLoader;

    /**
     * Created lazily by updateTextOutgoingView for recent unread messages.
     */
    private NamedTimer zangiTimer;

    public class StickerOutgoingHolder extends BaseMessageHolder {
        public TextView dateText2;
        public ImageView stickerImage;
    }

    public class LocationOutgoingHolder extends BaseMessageHolder{
        public RelativeLayout contentLayout;
        public TextView timeText;
        public TextView addressText;
        public ImageView mapImage;
        public RelativeLayout bubbleLayout;
    }

    public class LocationIncomingHolder extends BaseMessageHolder{
        public ImageView mapImage;
        public ImageView avatar;
        public TextView timeText;
        public TextView addressText;
        public RelativeLayout mapContainer;
        public RelativeLayout bubbleLayout;
    }

    public class TextOutgoingHolder extends BaseMessageHolder {
        boolean expanded = false;
        public ImageView statusIcon;
        public TextView linkText;
        public TextView messageText;
        public TextView statusText;
        public RelativeLayout contentLayout;
        public BoundedLinearLayout bubbleLayout;
    }

    public class TextIncomingHolder extends BaseMessageHolder {
        boolean expanded = false;
        public ImageView avatarImage;
        public TextView messageText;
        public TextView timeText;
        public TextView nameText;
        public ImageView statusIcon;
        public BoundedLinearLayout bubbleLayout;
        public RelativeLayout contentLayout;
    }

    public class FileIncomingHolder extends BaseMessageHolder{
        public ImageView fileIcon;
        public SeekBar seekBar;
        public ProgressBar progressBar;
        public LinearLayout contentLayout;
        public TextView timeText;
        public TextView sizeText;
        public TextView timeText2;
        public TextView durationText;
        public ImageView statusIcon;
        public ImageView playButton;
    }

    public class FileOutgoingHolder extends BaseMessageHolder{
        public TextView timeText;
        public ImageView fileIcon;
        public ImageView playButton;
        public SeekBar seekBar;
        public ProgressBar progressBar;
        public LinearLayout contentLayout;
        public TextView sizeText;
        public TextView nameText;
        public TextView durationText;
    }

    public class VoiceIncomingHolder extends BaseMessageHolder{
        public LinearLayout bubbleLayout;
        public ImageView avatar;
        public RelativeLayout bubbleLayout2;
        public TextView durationText;
        public TextView durationText2;
        public SeekBar seekBar;
        public ImageView playIcon;
    }

    public class ImageOutgoingHolder extends BaseMessageHolder {
        public ImageView thumbnailImage;
        public TextView statusText;
        public TextView captionText;
        public RelativeLayout bubbleLayout;
        public ArcProgress progress;
        /**
         * Kept per holder so the upload animation of a recycled row can be continued or stopped.
         */
        private ObjectAnimator progressAnimator;
    }

    public class VideoOutgoingHolder extends BaseMessageHolder {
        public LinearLayout captionLayout;
        public RelativeLayout overlayLayout;
        public TextView durationText;
        public TextView durationText2;
        public ImageView thumbnail;
        public ArcProgress progress;
        public ImageView playIcon;
        public ImageView cancelIcon;
        public ImageView statusIcon;
        /**
         * Kept per holder so the upload animation can be finished when the upload fails.
         */
        private ObjectAnimator animator;
    }

    public class VideoIncomingHolder extends BaseMessageHolder{
        public TextView statusText;
        public TextView captionText;
        public TextView sizeText;
        public ArcProgress progress;
        public ImageView playIcon;
        public ImageView cancelIcon;
        public ImageView thumbnail;
        public ImageView thumbnailImage;
        public RelativeLayout bubbleLayout;
        public RelativeLayout actionLayout;
        private ObjectAnimator progressAnimator;
    }

    public class StickerIncomingHolder extends BaseMessageHolder {
        public TextView timeText;
        public ProgressBar progressBar;
        public ImageView stickerImage;
        public ImageView avatar;
    }

    /**
     * Binds an incoming location row. The listeners are set on every bind because they capture
     * this position and message; a recycled view would otherwise keep the previous row's handlers.
     */
    private void updateLocationIncomingView(final ZangiMessage zangiMessage, final LocationIncomingHolder holder, final int position) {
        holder.mapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // In selection mode a tap toggles the row's selection instead of opening the map.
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
                // The returned flag tells the view whether the long press was consumed.
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });

        // Visibility is set in both branches because recycled views keep the previous row's state.
        if (zangiMessage.isShowDate()){
            holder.dateContainer.setVisibility(View.VISIBLE);
            holder.dateText.setText(getConversationGroup(zangiMessage));
        }else{
            holder.dateContainer.setVisibility(View.GONE);
        }

        // Only the first message of a group shows an avatar. It is loaded for the conversation's
        // display number, not per message.
        if(zangiMessage.isFirstInGroup()){
            holder.avatar.setVisibility(View.VISIBLE);
            avatarInitialLoader.loadImage(zangiChat.getDisplayNumber(), holder.avatar, R.drawable.chat_default_avatar);
        }else{
            holder.avatar.setVisibility(View.GONE);
        }
    }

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

        // Read messages only get the delivered icon. Unread ones show the trying icon while
        // STATUS_SENT and the sent icon once STATUS_SERVER_DELIVERED.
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
        // Checked last so the seen icon overrides any delivery icon set above.
        if(zangiMessage.isSeen()){
            holder.addressText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.status_seen, 0);
        }
    }

    /**
     * Updates an incoming video row for a download state. On success the play icon replaces the
     * progress and cancel icons, and the duration is shown.
     */
    private void updateIncomingVideoDownloadProgress(final VideoIncomingHolder holder, MessagingService.MediaFileState state, int position, ZangiMessage message) {
        // A null holder means there is no row to update, so the state change is dropped.
        if (holder == null) {
            return;
        }
        switch (state){
            case DOWNLOADING:
                holder.progress.setVisibility(View.VISIBLE);
                holder.cancelIcon.setVisibility(View.VISIBLE);
                holder.playIcon.setVisibility(View.GONE);
                holder.incomingReloadButton.setVisibility(View.GONE);
                // The returned animator is stored back on the holder, so a later DOWNLOAD_FAILED
                // finishes the same animator that this call started.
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


                // Splits the duration in milliseconds into zero-padded minutes and seconds. For
                // example, 125000 ms gives 125 % 60 = 5 seconds and 125000 / 60000 = 2 minutes,
                // shown as "02:05". Minutes wrap at 60, so 3660000 ms shows "01:00" and hours are
                // never shown.
                String sec = String.format("%02d", (message.getFileDuration() / 1000) % 60);
                String min = String.format("%02d", (message.getFileDuration() / 60000) % 60);

                holder.statusText.setText(min + ":" + sec);
                holder.sizeText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
                // Drops whatever is cached under this message id from the shared memory cache
                // before the thumbnail of the finished file is loaded again.
                ImageLoader.getMemoryCache().remove(message.getMsgId());
                thumbnailLoader.loadImage(message.getMsgId(), holder.thumbnailImage, R.drawable.deletet_file);
                break;
        }
    }

    private void updateIncomingVoiceDownloadProgress(final VoiceIncomingHolder holder, MessagingService.MediaFileState state, int position, ZangiMessage message, int type) {
        if (holder == null) {
            return;
        }

        // DOWNLOADING and DOWNLOADED both rebuild the whole voice row. Any other state leaves the
        // row unchanged.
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
     * Updates an outgoing video row for an upload state. The cancel icon is shown while uploading
     * and hidden once uploaded.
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
                // Stored on the holder so that UPLOAD_FAILED finishes this same animator.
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
     * Updates an outgoing image row for an upload state. The reload button appears only after a
     * failed upload.
     */
    private void updateOutgoingImageUploadProgress(final ImageOutgoingHolder holder, MessagingService.MediaFileState state, int position, ZangiMessage message) {
        if (holder == null) {
            return;
        }

        switch (state){
            case UPLOADING:
                holder.progress.setVisibility(View.VISIBLE);
                // Stored on the holder so a later call for this row gets the running animator
                // back.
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
     * Binds an incoming sticker row. The sticker code decides both the click menu and which loader
     * draws the image.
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
                    // A null path or a code below 2000 goes straight to the sticker menu. From
                    // 2000 up, the menu depends on whether the pack is installed locally.
                    if(stickerPath != null && (stickerPath == null || Integer.parseInt(stickerPath.getName2()) >= 2000)){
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
        // Any exception here, such as a null path or a code that is not a number, leaves price at
        // 0, so the sticker is then looked up in the local code table.
        try {
            StickerManager.StickerPath stickerPath = getZangiStickerService().getStickerCallback(message.getMsgInfo());
            price = Integer.valueOf(stickerPath.getName2());
        } catch (Exception e) {
            ;
        }

        // Price picks the loader. 2000 and above uses the remote market loader, 1000 to 1999 a
        // bundled asset, and 0 the code table with the default remote loader as fallback. Any
        // other value starts no loader here.
        if (price >= 2000) {
            stickerMarketLoader.loadImageWithProgress(holder.progressBar, message, holder.stickerImage, R.drawable.sticker_loading);
        } else if(price >= 1000){
            // The asset height goes into the layout params before the image loads, so the row is
            // sized for the sticker.
            holder.stickerImage.getLayoutParams().height = stickerLoader.readAssetHeight(message.getMsgInfo());
            stickerLoader.loadImage(message.getMsgInfo(), holder.stickerImage, 0);
        }else if(price == 0){
            String stickerCode = message.getMsgInfo();
            // The table maps the received code to a bundled asset name. Codes not in it are
            // fetched by the default remote loader, which drives the progress bar.
            if(stickerLoader.getStickerCodes().containsKey(stickerCode)){
                stickerCode = (String) stickerLoader.getStickerCodes().get(stickerCode);
                holder.stickerImage.getLayoutParams().height = stickerLoader.readAssetHeight(stickerCode);
                stickerLoader.loadImage(stickerCode, holder.stickerImage, 0);
            }else{
                stickerDefaultAmazonLoader.loadImageWithProgress(holder.progressBar, message, holder.stickerImage, R.drawable.sticker_loading);
            }
        }
    }


    /**
     * Binds an outgoing sticker row. A tap outside selection mode always opens the regular sticker
     * menu.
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

        // The same status rules as outgoing location rows: read messages only get the delivered
        // icon, and unread ones get the trying or sent icon.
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

        // Checked last so the seen icon replaces whichever status icon was set above.
        if(message.isSeen()){
            holder.dateText2
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.status_seen, 0);
        }
    }

    /**
     * Binds an incoming text row. The bubble shape depends on the message's place in its group and
     * on left-handed mode.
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
            // The first message in a group gets the tailed bubble and a 5 dp margin, and the rest
            // get the plain bubble with no margin. Left-handed mode uses the mirrored drawables.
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
     * Binds an outgoing text row. The time text is always set, and its status icon follows the
     * delivery state.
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

        // Set before the time text. The checks below may replace this icon.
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
            // Messages sent less than 4000 ms (4 seconds) ago show the same status icons as older
            // ones. The only difference is that the shared timer is created here on first need.
            // getTime() is compared with the wall clock in milliseconds.
            if ((System.currentTimeMillis() - message.getTime()) < 4000) {

                if (message.getMsgStatus() == ZangiMessage.STATUS_SENT) {
                    holder.statusText.setCompoundDrawablesWithIntrinsicBounds
                            (0, 0, R.drawable.status_trying, 0);
                }
                if (message.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED) {
                    holder.statusText.setCompoundDrawablesWithIntrinsicBounds
                            (0, 0, R.drawable.status_sent, 0);
                }

                // Created once and kept on the adapter; later binds reuse the same timer.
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
        // Applied after every other status check so a seen message always ends with the seen icon.
        if(message.isSeen()){
            holder.statusText
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.status_seen, 0);
        }
    }
}
