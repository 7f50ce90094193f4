package com.zalrebex.vauxtalk.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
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
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.vauxtalk.screens.image.MessageFileThumbLoader;
import com.zalrebex.vauxtalk.util.DateTimeUtils;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.vauxtalk.voice.impl.VoiceMessageManagerImpl;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import java.io.IOException;
import java.util.TimerTask;

/**
 * List adapter for one conversation's message rows. Each row type has a holder that caches its
 * views, and every bind sets its listeners again, because recycled views keep those of their
 * earlier row.
 */
public class ConversationAdapter extends BaseAdapter {
	private final static String TAG = ConversationAdapter.class.getSimpleName();
	private SmsConversation zangiChat;
	private FragmentActivity mActivity;
	private Context mContext;
	private MessageFileThumbLoader thumbnailLoader;
	private ContactAvatarLoader avatarInitialLoader = null;
	
	/**
	 * Binds an incoming file row. Audio files show a seek bar and play status icon; every other
	 * type shows the duration text.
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

		// In this row sizeText holds the formatted size and timeText the extension label, not a
		// time.
		holder.sizeText.setText(ImageUtils.formatFileSize(
				message.getFileSize(), false));
		holder.timeText
				.setText(ViewUtils.getFileExtensionLabel(type, message.getZangiFileInfo().getFileType()));
		// One listener is shared by the content and the play button so a long press on either
		// starts selection the same way. It captures the position of this bind; rebinding a
		// recycled view replaces it.
		OnLongClickListener longClickListener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return ConversationAdapter.this
						.SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
			}
		};
		holder.contentLayout.setOnLongClickListener(longClickListener);
		holder.playButton.setOnLongClickListener(longClickListener);
		// Every click handler checks selection mode first, so a tap while selecting toggles the
		// row instead of acting on the file.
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
					// Incoming files are opened from FILES_DIR plus name, a dot and type, e.g.
					// name "a1" and type "pdf" give FILES_DIR + "a1.pdf". Playback below builds
					// the same path.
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
						ConversationAdapter.getRecordService().startPlayback(
								StorageManager.FILES_DIR
										+ message.getZangiFileInfo().getFileName() + "."
										+ message.getZangiFileInfo().getFileType(),
								message.getMsgId(), holder.seekBar);
					} catch (IOException e) {
						// A failed playback is only logged; the row is left unchanged.
						Logger.e(TAG,e.toString());
					}
				}
			}
		});
		// Hidden on every bind; the progress bar is shown only through
		// updateFileIncomingViewProgress.
		holder.progressBar.setVisibility(View.GONE);
		if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
			holder.incomingReloadButton.setVisibility(View.VISIBLE);
			setVoiceButtonState(holder.statusIcon, false);
			setVoiceButtonState(holder.playButton, false);
		} else {
			setVoiceButtonState(holder.playButton, true);
			holder.incomingReloadButton.setVisibility(View.GONE);
			// The status icon is enabled only while the record service's record state is READY.
			setVoiceButtonState(holder.statusIcon, getRecordService().getRecordState()
					.equals(VoiceMessageManagerImpl.PlaybackState.READY));
			// The playback path is compared with the message id because startPlayback is given the
			// id as its key. Only the row now in play gets the pause icon; every other row is
			// reset to play, so a recycled view cannot keep a stale pause icon.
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
	 * Applies a download state to an incoming file row. A null holder is ignored, and states not
	 * listed leave the row unchanged.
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
				// A failed download puts the resend background on the play button and disables
				// both buttons until the reload button is used.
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
				// type is declared in the DOWNLOADED case; switch cases share one scope, so it is
				// reused here but must be assigned again, because that case's assignment did not
				// run.
				type = ImageUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
				ViewUtils.setFileIcon(holder.playButton, type);
				break;
		}
	}

	/**
	 * Binds an outgoing file row. Audio files show the seek bar and play button; every other type
	 * shows the duration text.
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
		// In the outgoing row nameText holds the formatted size, and sizeText (below) holds the
		// send time with the status drawable.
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
		holder.sizeText.setText(DateTimeUtils.formatTime(message.getTime(), mContext));
		holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.status_trying, 0);
		// Status icon chain: failed shows the reload button; not sent keeps the trying icon; read
		// messages show delivered only when user-delivered; unread ones show sent once the server
		// has delivered. Any other status keeps the trying icon set just above.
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
		// Seen is checked after the whole status chain, so the seen icon overrides any drawable
		// chosen above; moving this check earlier would let the delivered or sent icon win.
		if(message.isSeen()){
			holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.status_seen, 0);
		}
		holder.progressBar.setVisibility(View.GONE);
		// The play button is enabled only while the record service's record state is READY.
		setVoiceButtonState(holder.playButton,
				getRecordService().getRecordState().equals(
						VoiceMessageManagerImpl.PlaybackState.READY));
		if (message.getMsgStatus() != ZangiMessage.STATUS_FAILED
				&& message.getMsgStatus() != ZangiMessage.STATUS_NOT_SENT) {
			// Same rule as the incoming row: pause only for the message now in play, play for
			// every other one.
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
	 * Applies an upload state to an outgoing file row. A null holder is ignored; a failed upload
	 * leaves the file icon as it was.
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
				// Reuses the type declared in the UPLOADED case, assigned afresh because that
				// assignment did not run on this path.
				type = ImageUtils.getFileExtensionType(mess.getZangiFileInfo().getFileType());
				ViewUtils.setFileIcon(holder.fileIcon, type);
				break;
		}
	}

	/**
	 * Binds an incoming image row: its listeners, date header, avatar and reload button.
	 */
	private void updateImageIncomingView(final ZangiMessage messageItem,
			final ImageIncomingHolder holder, final int position) {
		// Copied into a final local so the click listeners below can capture it.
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
		// Only the first message of a group shows an avatar, loaded by the conversation's display
		// number with the default avatar as fallback.
		if (messageItem.isFirstInGroup()) {
			holder.avatarImage.setVisibility(View.VISIBLE);
			avatarInitialLoader.loadImage(zangiChat.getDisplayNumber(), holder.avatarImage,
					R.drawable.chat_default_avatar);
		} else {
			holder.avatarImage.setVisibility(View.GONE);
		}
		// A not-sent message leaves the reload button's visibility as the recycled view had it;
		// failed shows it; every other status hides it.
		if (messageItem.getMsgStatus() != ZangiMessage.STATUS_NOT_SENT) {
			if (messageItem.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
				holder.incomingReloadButton.setVisibility(View.VISIBLE);
			} else {
				if (holder.incomingReloadButton != null) {
					holder.incomingReloadButton.setVisibility(View.GONE);
				}
			}
		}
		// The cast requires an image message to be a ZangiMessageFile; any other type throws
		// ClassCastException. An invalid file shows the reload button whatever the status.
		if(!((ZangiMessageFile)messageItem).isValidFile()) {
			holder.incomingReloadButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds an outgoing image row: its listeners, date header, reload button and status icon.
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
	 * Applies a download state to an incoming image row; a null holder is ignored.
	 */
	private void updateIncomingImageDownloadProgress(ImageIncomingHolder holder,
			MessagingService.MediaFileState mediaFileState, int position, ZangiMessage message) {
		if (holder == null) {
			return;
		}
		switch (mediaFileState) {
			case DOWNLOADED:
				// The position argument is passed as the arc's progress value here and in
				// animateArcProgress below, not used as a list index.
				holder.progress.setProgress(position);
				holder.progress.setVisibility(View.GONE);
				// The memory cache entry for this id is dropped first, so the downloaded image is
				// loaded again instead of the cached thumbnail being reused.
				ImageLoader.getMemoryCache().remove(message.getMsgId());
				thumbnailLoader.loadImageWithCacheControl(message.getMsgId(),
						holder.playIcon, R.drawable.deletet_file, true);
				// Opaque black (alpha 0xff) behind the loaded image.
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
				// The animator is kept on the holder so a later update can continue it, or end it
				// through finishAnimation when the download fails.
				holder.progressAnimator = animateArcProgress(holder.progressAnimator,
						holder.progress, position);
				holder.sizeText.setText(R.string.download_txt);
				break;
		}
	}

	// Views shared by every message row.
	public class BaseMessageHolder {
		public View rootView;
		public TextView dateText;
		public RelativeLayout dateContainer;
		public ImageView outgoingReloadButton;
		public ImageView incomingReloadButton;
	}

	public class LocationIncomingHolder extends BaseMessageHolder {
		public RelativeLayout bubbleLayout;
		public RelativeLayout mapContainer;
		public ImageView mapImage;
		public TextView addressText;
		public TextView timeText;
		public ImageView avatar;
	}

	public class LocationOutgoingHolder extends BaseMessageHolder {
		public RelativeLayout bubbleLayout;
		public RelativeLayout contentLayout;
		public ImageView mapImage;
		public TextView addressText;
		public TextView timeText;
	}

	public class TextOutgoingHolder extends BaseMessageHolder {
		public RelativeLayout contentLayout;
		public BoundedLinearLayout bubbleLayout;
		public TextView messageText;
		public TextView statusText;
		public TextView linkText;
		public ImageView statusIcon;
		/**
		 * Starts collapsed for each new holder.
		 */
		boolean expanded = false;
	}

	public class TextIncomingHolder extends BaseMessageHolder {
		public RelativeLayout contentLayout;
		public BoundedLinearLayout bubbleLayout;
		public TextView messageText;
		public TextView nameText;
		public TextView timeText;
		public ImageView statusIcon;
		public ImageView avatarImage;
		boolean expanded = false;
	}

	public class StickerOutgoingHolder extends BaseMessageHolder {
		public ImageView stickerImage;
		public TextView dateText2;
	}

	public class StickerIncomingHolder extends BaseMessageHolder {
		public ImageView stickerImage;
		public TextView timeText;
		public ImageView avatar;
		public ProgressBar progressBar;

	}

	public class ImageIncomingHolder extends BaseMessageHolder {
		public RelativeLayout bubbleLayout;
		public RelativeLayout bubbleLayout2;
		public ArcProgress progress;
		public TextView sizeText;
		public TextView captionText;
		public ImageView avatarImage;
		public ImageView playIcon;
		/**
		 * Kept per holder so the running progress animation can be reached again on later updates.
		 */
		private ObjectAnimator progressAnimator;
	}

	public class ImageOutgoingHolder extends BaseMessageHolder {
		public RelativeLayout bubbleLayout;
		public ArcProgress progress;
		public ImageView thumbnailImage;
		public TextView statusText;
		public TextView captionText;
		private ObjectAnimator progressAnimator;
	}

	public class VideoIncomingHolder extends BaseMessageHolder {
		public RelativeLayout bubbleLayout;
		public RelativeLayout actionLayout;
		public ArcProgress progress;
		public ImageView playIcon;
		public TextView sizeText;
		public ImageView thumbnailImage;
		public TextView captionText;
		public ImageView thumbnail;
		public ImageView cancelIcon;
		public TextView statusText;
		private ObjectAnimator progressAnimator;
	}

	// Reloads the message by id and refreshes its row on the UI thread.
	private class MessageUpdateTask extends TimerTask{
		public String messageId;
		/**
		 * Must be set before the task runs; run() dereferences it without a null check.
		 */
		ConversationAdapter adapter;

		@Override
		public void run() {
			// mContext must be an Activity, or this cast throws ClassCastException. A null context
			// or id makes the task return without updating.
			Activity activity = (Activity) adapter.mContext;
			if(activity == null || messageId == null)  return;
			// The message is read on the timer thread; the row is updated through runOnUiThread
			// because views may only be touched on the main thread.
			final ZangiMessage message = NotificationController.getInstance().getContactProvider().getMessageById(messageId);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adapter.updateItem(message);
				}
			});
		}
	}

	public class FileOutgoingHolder extends BaseMessageHolder {
		public LinearLayout contentLayout;
		public ImageView fileIcon;
		public ImageView playButton;
		public TextView nameText;
		public TextView timeText;
		public TextView sizeText;
		public TextView durationText;
		public SeekBar seekBar;
		public ProgressBar progressBar;
	}

	public class FileIncomingHolder extends BaseMessageHolder {
		public LinearLayout contentLayout;
		public ImageView fileIcon;
		public TextView timeText2;
		public TextView timeText;
		public TextView sizeText;
		public TextView durationText;
		public SeekBar seekBar;
		public ImageView statusIcon;
		public ImageView playButton;
		public ProgressBar progressBar;
	}
}
