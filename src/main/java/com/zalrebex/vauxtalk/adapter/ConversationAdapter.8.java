package com.zalrebex.vauxtalk.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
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
import com.zalrebex.vauxtalk.util.DateTimeUtils;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.vauxtalk.voice.impl.VoiceMessageManagerImpl;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.media.compress.ImageCompressor;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.io.File;
import java.io.IOException;
import java.util.TimerTask;

public class ConversationAdapter extends BaseAdapter {

    private SmsConversation zangiChat;

    private ContactAvatarLoader avatarInitialLoader = null;

    private Context mContext;

    // Reloads the message by id and refreshes its row on the UI thread
    private class MessageUpdateTask extends TimerTask {
        /**
         * Both messageId and adapter must be set before the task is scheduled. A null messageId
         * makes the run do nothing.
         */
        public String messageId;
        ConversationAdapter adapter;

        @Override
        public void run() {
            // mContext must be an Activity; runOnUiThread is needed because this task does not run
            // on the UI thread.
            final Activity activity = (Activity) adapter.mContext;
            if (activity != null && messageId != null) {
                // The lookup runs on the timer thread, keeping it off the UI thread. Only
                // updateItem, which touches views, is posted to the UI thread.
                final ZangiMessage msg = NotificationController.getInstance2().getMessagingService().getMessageById(messageId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.updateItem(msg);
                    }
                });
            }
        }
    }

    public class StickerOutgoingHolder extends BaseMessageHolder {
        public ImageView stickerImage;
        public TextView timeText;
    }

    public class FileIncomingHolder extends BaseMessageHolder {
        public ImageView avatarImage;
        public LinearLayout bubbleLayout;
        public ProgressBar progressBar;
        public SeekBar seekBar;
        public ImageView fileIcon;
        public ImageView cancelIcon;
        public TextView fileNameText;
        public TextView fileSizeText;
        public TextView timeText;
        public TextView statusText;
    }

    public class FileOutgoingHolder extends BaseMessageHolder {
        public LinearLayout bubbleLayout;
        public ProgressBar progressBar;
        public SeekBar seekBar;
        public ImageView fileIcon;
        public ImageView cancelIcon;
        public TextView fileNameText;
        public TextView fileSizeText;
        public TextView timeText;
        public TextView statusText;
    }

    public class StickerIncomingHolder extends BaseMessageHolder {
        public ImageView avatarImage;
        public ImageView stickerImage;
        public ProgressBar progressBar;
        public TextView timeText;
    }

    public class LocationOutgoingHolder extends BaseMessageHolder {
        public ImageView mapImage;
        public TextView timeText;
        public RelativeLayout bubbleLayout;
        public TextView addressText;
        public RelativeLayout mapLayout;
    }

    public class LocationIncomingHolder extends BaseMessageHolder {
        public ImageView avatarImage;
        public ImageView mapImage;
        public RelativeLayout bubbleLayout;
        public TextView timeText;
        public RelativeLayout mapLayout;
        public TextView addressText;
    }

    public class VideoOutgoingHolder extends BaseMessageHolder {
        public TextView sizeText;
        public ImageView thumbnail;
        public TextView durationText2;
        public LinearLayout bubbleLayout;
        public RelativeLayout thumbnailLayout;
        public ImageView playIcon;
        public ImageView statusIcon;
        public ImageView cancelIcon;
        public ArcProgress progress;
        private ObjectAnimator progressAnimator;
    }

    public class VideoIncomingHolder extends BaseMessageHolder {
        public ImageView thumbnail;
        public ImageView thumbnailImage;
        public TextView durationText;
        public TextView sizeText;
        public RelativeLayout bubbleLayout;
        public RelativeLayout thumbnailLayout;
        public ImageView playIcon;
        public ImageView cancelIcon;
        public ArcProgress progress;
        public TextView captionText;
        private ObjectAnimator progressAnimator;
    }

    public class ImageOutgoingHolder extends BaseMessageHolder {
        public TextView statusText;
        public ImageView thumbnailImage;
        public TextView sizeText;
        public RelativeLayout bubbleLayout;
        public ArcProgress progress;
        private ObjectAnimator progressAnimator;
    }

    public class ImageIncomingHolder extends BaseMessageHolder {
        public ImageView avatarImage;
        public ImageView thumbnailImage;
        public TextView sizeText;
        public TextView timeText;
        public RelativeLayout bubbleLayout;
        public RelativeLayout thumbnailLayout;
        public ArcProgress progress;
        private ObjectAnimator progressAnimator;
    }

    public class TextOutgoingHolder extends BaseMessageHolder {
        public TextView messageText;
        public TextView timeText;
        public BoundedLinearLayout bubbleLayout;
        public RelativeLayout containerLayout;
        public ImageView statusIcon;
        public TextView replyText;
        boolean isExpanded = false;
    }

    public class VoiceOutgoingHolder extends BaseMessageHolder {
        public TextView durationText;
        public TextView timeText;
        public LinearLayout bubbleLayout;
        public RelativeLayout containerLayout;
        public ImageView playIcon;
        public SeekBar seekBar;
    }

    public class VoiceIncomingHolder extends BaseMessageHolder {
        public TextView durationText;
        public ImageView avatarImage;
        public ImageView playIcon;
        public LinearLayout bubbleLayout;
        public RelativeLayout containerLayout;
        public TextView timeText;
        public SeekBar seekBar;
    }

    public class TextIncomingHolder extends BaseMessageHolder {
        public TextView messageText;
        public ImageView avatarImage;
        public BoundedLinearLayout bubbleLayout;
        public RelativeLayout containerLayout;
        public TextView timeText;
        public ImageView statusIcon;
        public TextView replyText;
        boolean isExpanded = false;
    }

    // ROOT-CLASS - common parts for all message types
    public class BaseMessageHolder {
        /**
         * rootView is what the selection handlers receive. Both reload buttons live in the base
         * holder so the shared download and upload helpers can reach them through
         * BaseMessageHolder.
         */
        public View rootView;
        public TextView dateText;
        public RelativeLayout dateContainer;
        public ImageView outgoingReloadButton;
        public ImageView incomingReloadButton;
    }

    /**
     * Binds an incoming video row: click listeners, date header, avatar, time, and which of the
     * progress, cancel, reload and play views show for the message status.
     */
    private void updateVideoIncomingView(final ZangiMessage message, final VideoIncomingHolder holder, final int position) {
        final String chat = message.getChat();
        final String msgId = message.getMsgId();

        // Every listener checks selection mode first. While rows are being selected, a tap toggles
        // the row instead of opening, downloading or uploading.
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
        // The header is shown only for messages flagged by isShowDate. Setting GONE otherwise
        // clears a header left on a reused row.
        if (message.isShowDate() == true) {
            holder.dateContainer.setVisibility(View.VISIBLE);
            holder.dateText.setText(getConversationGroup(message));
        } else holder.dateContainer.setVisibility(View.GONE);

        // The avatar appears only on the first message of a group. It is loaded from the chat's
        // display number, with the default avatar as fallback.
        if (message.isFirstInGroup() == true) {
            holder.thumbnail.setVisibility(View.VISIBLE);
            avatarInitialLoader.loadImage(zangiChat.getDisplayNumber(), holder.thumbnail, R.drawable.chat_default_avatar);
        } else {
            holder.thumbnail.setVisibility(View.GONE);
        }
        holder.sizeText.setText(DateTimeUtils.formatTime(message.getTime().longValue(), mContext));

        // STATUS_NOT_SENT leaves these four views as they were. FAILED shows only the reload
        // button; any other status shows only the play icon.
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
        // Runs after the status block above and decides the final play icon state. The icon stays
        // visible only for STATUS_USER_DELIVERED, so a non-failed status made playable above is
        // hidden again here.
        if(message.getMsgStatus()!=ZangiMessage.STATUS_USER_DELIVERED) {
            if (message.getMsgStatus() != ZangiMessage.STATUS_FAILED) holder.playIcon.setVisibility(View.GONE);
            else if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
                holder.playIcon.setVisibility(View.GONE);
            } else holder.playIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.playIcon.setVisibility(View.VISIBLE);
        }

        // Checked last, so an invalid local file shows the reload button whatever status was
        // applied above. The cast requires every message bound here to be a ZangiMessageFile.
        if(!((ZangiMessageFile) message).isValidFile()){
            holder.incomingReloadButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds an outgoing video row: cancel, status, thumbnail and reload listeners, date header,
     * and the status icon and text shown next to the duration.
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
                    // The status is set to STATUS_FAILED and saved before the transfer is
                    // cancelled. uploadMessage retries only FAILED messages, so this is what lets
                    // the reload button shown below restart the upload.
                    message.setStatus(ZangiMessage.STATUS_FAILED);
                    NotificationController.getInstance2().getMessagingService().updateMessage(message);
                    NotificationController.getInstance2().getFileTransferService().cancelTransfer(message.getMsgId());
                    holder.cancelIcon.setVisibility(View.GONE);
                    holder.progress.setVisibility(View.GONE);
                    holder.outgoingReloadButton.setVisibility(View.VISIBLE);
                }
            }
        });

        holder.statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        // Default icon for any status the branches below don't match. Without it, a reused row
        // view would keep the icon from the message it showed before.
        holder.durationText2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);

        // A failed upload shows the reload button with the trying icon and the message time
        // instead of a sending label.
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
            // Unread branch: STATUS_SENT and STATUS_SERVER_DELIVERED both show the sent icon with
            // the time. Other statuses keep the default set above.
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

        // The long-press selection listener is attached only when the video is not in
        // STATUS_COMPRESS.
        if(message.getMsgStatus()!=ZangiMessage.STATUS_COMPRESS) {
            holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return ConversationAdapter.this.SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
                }
            });
        }

        // Checked last, so the seen icon and time replace whatever status icon the branches above
        // chose.
        if (message.isSeen()) {
            holder.durationText2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
            holder.durationText2.setText(DateTimeUtils.formatTime(message.getTime().longValue(), mContext));
        }
    }

    // VOICE
    private void updateVoiceIncomingView(final ZangiMessage message, final VoiceIncomingHolder holder, final int position) {
        // Binds an incoming voice row: bubble tap opens the voice and file menu, the play icon
        // downloads on failure or plays the local file, and the icon and length follow the
        // playback state.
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

        // One listener is shared by the bubble, play icon and seek bar, so a long press on any of
        // them selects the whole row.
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
                    ConversationAdapter.this.downloadVoiceMessage(message, holder.playIcon);
                } else {
                    try {
                        // Incoming voice files are read from FILES_DIR, named by message id plus
                        // ".m4a". Outgoing ones use the path stored on the file message instead.
                        File file = new File(StorageManager.FILES_DIR + message.getMsgId() + ".m4a");
                        getRecordService().startPlayback(file.getAbsolutePath(), message.getMsgId(), holder.seekBar);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The button is enabled only while the record service's record state equals READY. The
        // check is repeated below for statuses other than FAILED and NOT_SENT.
        setVoiceButtonState(holder.playIcon, getRecordService().getRecordState().equals(VoiceMessageManagerImpl.PlaybackState.READY));

        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            holder.playIcon.setImageResource(R.drawable.vois_msg_resend);
        } else {
            // A voice message still in STATUS_NOT_SENT gets a disabled play button.
            if (message.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
                setVoiceButtonState(holder.playIcon, false);
            } else {
                setVoiceButtonState(holder.playIcon, getRecordService().getRecordState().equals(VoiceMessageManagerImpl.PlaybackState.READY));

                // Pause icon and live playback time appear only on the row whose id matches the
                // playing one. startPlayback is given the message id, and getPlaybackPath is
                // compared against that id. Every other row shows the play icon and its stored
                // length.
                if (getRecordService().getPlaybackPath().equals(message.getMsgId()) && getRecordService().getPlaybackState().equals(VoiceMessageManagerImpl.PlaybackState.IN_PLAY)) {
                    holder.playIcon.setImageResource(R.drawable.audio_file_msg_pause);
                    holder.durationText.setText(getRecordService().getPlaybackTime());
                } else {
                    holder.playIcon.setImageResource(R.drawable.vois_msg_play);
                    // getMsg holds the length in seconds as text. A single digit is zero padded,
                    // so "7" shows as "0:07" and "42" as "0:42".
                    if (message.getMsg() != null && message.getMsg().length() == 1) {
                        holder.durationText.setText("0:0" + message.getMsg());
                    } else {
                        holder.durationText.setText("0:" + message.getMsg());
                    }
                }
            }
        }

    }

    /**
     * Binds an outgoing voice row: menu and play listeners, time with its status icon, and the
     * play or pause icon with its length.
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

                        // The pause icon is set before startPlayback is called, so it is already
                        // showing when playback begins.
                        holder.playIcon.setImageResource(R.drawable.audio_file_msg_pause);
                        getRecordService().startPlayback(path, message.getMsgId(), holder.seekBar);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        holder.timeText.setText(DateTimeUtils.formatTime(message.getTime().longValue(), mContext));
        // Same default as for video rows: any status not matched below keeps the trying icon and
        // does not inherit one from a reused row.
        holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);

        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
        } else {
            if (message.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
                holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            } else {
                // The delivered icon appears only when the message is not unread and has
                // STATUS_USER_DELIVERED. When unread, STATUS_SENT keeps the trying icon and
                // STATUS_SERVER_DELIVERED shows the sent icon.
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
        // A failed outgoing voice message shows the resend icon. Tapping it goes to
        // uploadVoiceMessage instead of playback.
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            holder.playIcon.setImageResource(R.drawable.vois_msg_resend);
        } else {
            if (getRecordService().getPlaybackPath().equals(message.getMsgId()) && getRecordService().getPlaybackState().equals(VoiceMessageManagerImpl.PlaybackState.IN_PLAY)) {
                holder.playIcon.setImageResource(R.drawable.audio_file_msg_pause);
                holder.durationText.setText(getRecordService().getPlaybackTime());
            } else {
                holder.playIcon.setImageResource(R.drawable.vois_msg_play);
                // Same length formatting as incoming voice: "7" becomes "0:07", "42" becomes
                // "0:42".
                if (message.getMsg() != null && message.getMsg().length() == 1) {
                    holder.durationText.setText("0:0" + message.getMsg());
                } else {
                    holder.durationText.setText("0:" + message.getMsg());
                }
            }
        }


    }

    /**
     * Acts only on FAILED messages and requires a ZangiMessageFile. When offline, it shows an
     * alert and leaves the status and icon unchanged. On retry, the file-type icon replaces the
     * failed state.
     */
    private void uploadFileMessage(ZangiMessage message, ImageView v, FileExtensionType fileExtensionType) {
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            if(NotificationController.getInstance2().getConnectionService().isOnline()) {
                NotificationController.getInstance2().getFileTransferService().retryFileTransfer((ZangiMessageFile) message);
                ViewUtils.setFileIcon(v, fileExtensionType);
            }
            else {
                showCustomAlertText(R.string.not_connected_system_error);
            }
        }
    }

    /**
     * Same rule as the other retry helpers: only FAILED messages, only when online. The reload
     * button is hidden as soon as the retry is requested.
     */
    private void uploadMessage(ZangiMessage message, BaseMessageHolder v) {
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            if(NotificationController.getInstance2().getConnectionService().isOnline()) {
                NotificationController.getInstance2().getFileTransferService().retryFileTransfer((ZangiMessageFile) message);
                v.outgoingReloadButton.setVisibility(View.GONE);
            }
            else {
                showCustomAlertText(R.string.not_connected_system_error);
            }
        }

    }

    /**
     * Only FAILED messages are retried, and only when online. After the retry request, the resend
     * icon is swapped back to the play icon.
     */
    private void uploadVoiceMessage(ZangiMessage message, ImageView v) {
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            if(NotificationController.getInstance2().getConnectionService().isOnline()) {
                NotificationController.getInstance2().getFileTransferService().retryFileTransfer((ZangiMessageFile) message);
                v.setImageResource(R.drawable.vois_msg_play);
            }
            else {
                showCustomAlertText(R.string.not_connected_system_error);
            }
        }
    }
}
