package com.zalrebex.vauxtalk.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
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
import com.zalrebex.vauxtalk.fragments.ConversationListFragment;
import com.zalrebex.vauxtalk.screens.image.BitmapMemoryCache;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.util.Logger;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ConversationAdapter extends BaseAdapter {

    private static final String TAG = ConversationAdapter.class.getSimpleName();
    String UserAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36";
    private Context mContext;
    private List<ZangiMessage> items = new ArrayList<>();
    private ConversationListFragment listFragment;

    /**
     * Replaces the stored message whose id matches msg and redraws its row if that row is on
     * screen. Returns the adapter position, or -1 when msg is null or no item has its id. Only the
     * match found first from the end is replaced.
     */
    public int updateItem(ZangiMessage msg) {
        if (msg != null) {
            synchronized (items) {
                Logger.d(TAG, "!!!!!Update message msg.getMsgId=" + msg.getMsgId());
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.get(i).getMsgId().equals(msg.getMsgId())) {
                        // The replacement message takes over the grouping flags of the old item,
                        // so the row keeps its date header and its place in the group.
                        msg.setShowDate(items.get(i).isShowDate());
                        msg.setFirstInGroup(items.get(i).isFirstInGroup());
                        items.set(i, msg);
                        try {
	                        // Adapter positions are turned into child indexes by subtracting the
	                        // first visible position. ListView.getChildAt returns null for rows
	                        // that are scrolled off screen, and those rows are left to be bound
	                        // later.
	                        View itemView = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
	                        if (itemView != null) {
		                        // strict types 100-113 are incoming/outgoing pairs of text, image, video, location, voice, sticker and file
		                        switch (msg.getMsgStrictType(false)) {
			                        case 100:
				                        updateTextIncomingView(msg, (TextIncomingHolder) itemView.getTag(), i);
				                        break;
			                        case 101:
				                        updateTextOutgoingView(msg, (TextOutgoingHolder) itemView.getTag(), i);
				                        break;
			                        case 102:
				                        updateImageIncomingView(msg, (ImageIncomingHolder) itemView.getTag(), i);
				                        break;
			                        case 103:
				                        updateImageOutgoingView(msg, (ImageOutgoingHolder) itemView.getTag(), i);
				                        break;
			                        case 104:
				                        updateVideoIncomingView(msg, (VideoIncomingHolder) itemView.getTag(), i);
				                        break;
			                        case 105:
				                        updateVideoOutgoingView(msg, (VideoOutgoingHolder) itemView.getTag(), i);
				                        break;
			                        case 106:
				                        updateLocationIncomingView(msg, (LocationIncomingHolder) itemView.getTag(), i);
				                        break;
			                        case 107:
				                        updateLocationOutgoingView(msg, (LocationOutgoingHolder) itemView.getTag(), i);
				                        break;
			                        case 108:
				                        fillVoiceIncomingView(msg, (VoiceIncomingHolder) itemView.getTag(), i);
				                        // Voice and file rows are filled again before their
				                        // playback state is applied, because the new message
				                        // object can differ in content and not only in state.
				                        updateVoiceIncomingView(msg, (VoiceIncomingHolder) itemView.getTag(), i);
				                        break;
			                        case 109:
				                        fillVoiceOutgoingView(msg, (VoiceOutgoingHolder) itemView.getTag(), i);
				                        updateVoiceOutgoingView(msg, (VoiceOutgoingHolder) itemView.getTag(), i);
				                        break;
			                        case 110:
				                        updateStickerIncomingView(msg, (StickerIncomingHolder) itemView.getTag(), i);
				                        break;
			                        case 111:
				                        updateStickerOutgoingView(msg, (StickerOutgoingHolder) itemView.getTag(), i);
				                        break;
			                        case 112:
				                        fillFileIncomingView(msg, (FileIncomingHolder) itemView.getTag(), i);
				                        updateFileIncomingView((ZangiMessageFile) msg, (FileIncomingHolder) itemView.getTag(), i);
				                        break;
			                        case 113:
				                        fillFileOutgoingView(msg, (FileOutgoingHolder) itemView.getTag(), i);
				                        updateFileOutgoingView((ZangiMessageFile) msg, (FileOutgoingHolder) itemView.getTag(), i);
				                        break;
		                        }
	                        }
                        } catch (Exception e) {
	                        // A holder of the wrong type throws ClassCastException and lands here.
	                        // A full rebind through notifyDataSetChanged stands in for the single
	                        // row redraw.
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
	 * Refreshes playback controls for every visible voice and file row. Unlike updateItem, this
	 * checks all matching items and only applies state. It does not refill content.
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
								case 108:
									updateVoiceIncomingView(items.get(j), (VoiceIncomingHolder) itemView.getTag(), j);
									break;

								case 109:
									updateVoiceOutgoingView(items.get(j), (VoiceOutgoingHolder) itemView.getTag(), j);
									break;

								case 112:
									updateFileIncomingView((ZangiMessageFile) items.get(j), (FileIncomingHolder) itemView.getTag(), j);
									break;

								case 113:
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
	 * Applies video compression progress to outgoing video rows with this id. It does not stop at
	 * the first match. If the row is off screen, nothing is shown and the message stays in items,
	 * even on failure.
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
										// animateArcProgress is given the previous animator and
										// its result is stored, so the holder always keeps a
										// reference to the current one.
										holder.animator = animateArcProgress(holder.animator, holder.progress, progress);
										holder.outgoingReloadButton.setVisibility(View.GONE);
										holder.statusText.setText(R.string.video_message_compression_status);
										break;

									case COMPRESSED:
										holder.progress.setVisibility(View.GONE);
										holder.statusIcon.setVisibility(View.GONE);
										holder.playIcon.setVisibility(View.VISIBLE);
										break;

									case COMPRESS_FAILED:
										// The running arc animation is finished before the
										// progress view is hidden.
										finishAnimation(holder.progress, holder.animator);
										holder.progress.setVisibility(View.GONE);
										holder.statusIcon.setVisibility(View.GONE);
										holder.playIcon.setVisibility(View.VISIBLE);
										// A failed compression deletes the message. This happens
										// while the items lock is held.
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
	 * Routes download or upload progress to the row type of the matching message. The instanceof
	 * checks skip rows whose recycled view holds a different holder, which a cast would otherwise
	 * break.
	 */
	public void updateVideoDownloadItem(String msgId, MessagingService.MediaFileState state, int progress) {
		synchronized (items) {
			for (int i = items.size() - 1; i >= 0; i--) {
				if (items.get(i).getMsgId().equals(msgId)) {
					BitmapMemoryCache memoryCache = ImageLoader.getMemoryCache();
					ZangiMessage item = items.get(i);
					// For incoming messages, the memory cache entry keyed by msgId is dropped so
					// the row loads its image again instead of showing the cached bitmap.
					if (memoryCache != null && item.isIncoming()) {
						memoryCache.remove(msgId);
					}
					Logger.d(TAG, "VIDEO CONVERT   msgId = " + msgId + "  Progress = " + String.valueOf(progress));
					View itemView = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
					if (itemView != null) {
						// Strict types that have no case here, for example 109, 110 and 111, get
						// no progress display.
						switch (item.getMsgStrictType(false)) {
							case 102:
								if (itemView.getTag() instanceof ImageIncomingHolder) {
									updateIncomingImageDownloadProgress((ImageIncomingHolder) itemView.getTag(), state, progress, item);
								}
								break;
							case 103:
								if (itemView.getTag() instanceof ImageOutgoingHolder) {
									updateOutgoingImageUploadProgress((ImageOutgoingHolder) itemView.getTag(), state, progress, item);
								}
								break;
							case 104:
								if (itemView.getTag() instanceof VideoIncomingHolder) {
									updateIncomingVideoDownloadProgress((VideoIncomingHolder) itemView.getTag(), state, progress, item);
								}
								break;
							case 105:
								if (itemView.getTag() instanceof VideoOutgoingHolder) {
									updateOutgoingVideoUploadProgress((VideoOutgoingHolder) itemView.getTag(), state, progress, item);
								}
								break;
							case 108:
								if (itemView.getTag() instanceof VoiceIncomingHolder) {
									updateIncomingVoiceDownloadProgress((VoiceIncomingHolder) itemView.getTag(), state, progress, item, i);
								}
								break;
							case 112:
								if (itemView.getTag() instanceof FileIncomingHolder) {
									updateFileIncomingViewProgress((FileIncomingHolder) itemView.getTag(), state, progress, (ZangiMessageFile) item);
								}
								break;
							case 113:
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
     * Timer callback that reloads one message by id and redraws it. The adapter and messageId
     * fields must be set before the task is scheduled, or the task does nothing.
     */
    private class MessageUpdateTask extends TimerTask {
        ConversationAdapter adapter;
        public String messageId;
         @Override
        public void run() {
            // mContext must be an Activity, because the cast fails for any other Context.
            Activity activity = (Activity) adapter.mContext;
            if (activity != null && messageId != null) {
	            // The lookup runs on the timer thread, while the view update is posted to the UI
	            // thread. getMessageById may return null, and updateItem then returns -1.
	            final ZangiMessage m = NotificationController.getInstance2().getMessagingService().getMessageById(messageId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.updateItem(m);
                    }
                });

            }

        }
    }

    /**
     * Fetches a page title, description and og:image URL for a link. params[0] must be the page
     * URL.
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
                // The page is requested with the desktop browser User-Agent from UserAgent. On
                // IOException, all three fields stay null.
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
            if (title != null) {
                notifyDataSetChanged();
                message.setExtra(title);
	            NotificationController.getInstance2().getMessagingService().updateMessage(message);
            } else {
                message.setExtra("none");
	            NotificationController.getInstance2().getMessagingService().updateMessage(message);
            }
            if (imageUrl != null) {
                loadImage(imageUrl, null, message);
            } else {
                message.setExtra("none");
	            NotificationController.getInstance2().getMessagingService().updateMessage(message);
            }
        }
    }

    private class SelectionMenu {
        private List<ZangiMessage> selectedMessages;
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

        /**
         * The menu is visible only while at least one message is selected. A count of zero hides
         * it.
         */
        private void updateCount(int deletedSize) {
            if (deletedSize > 0) {
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
            setCountText("" + deletedSize);
        }

        /**
         * Copy is hidden as soon as any selected message has a type ordinal from 1 to 6. It is
         * shown for an empty selection or when only other ordinals are selected.
         */
        private void updateCopyVisibility() {
            if (selectedTypes.contains(3) || selectedTypes.contains(1) || selectedTypes.contains(2) ||
                    selectedTypes.contains(5) || selectedTypes.contains(6) || selectedTypes.contains(4)) {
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
            selectedMessages.remove(msg);
            removeType(msg.getMsgTypeOrdinal());
            updateCount(selectedMessages.size());
        }

        /**
         * selectedTypes keeps one entry per selected message, duplicates included, so that
         * removing one message leaves the types of the others in place.
         */
        public void addType(Integer type) {
            selectedTypes.add(type);
            updateCopyVisibility();
        }

        public void setCountText(String s) {
            countText.setText(s);
        }

        /**
         * Hides the menu without resetting the count text. The next addMessage sets the count
         * again.
         */
        public void clearSelection() {
            selectedMessages.clear();
            selectedTypes.clear();
            setVisibility(View.GONE);
        }

        public void setCopyListener(View.OnClickListener l) {
            copyButton.setOnClickListener(l);
        }

        public void addMessage(ZangiMessage msg) {
            selectedMessages.add(msg);
            addType(msg.getMsgTypeOrdinal());
            updateCount(selectedMessages.size());
        }

        public void removeType(Integer type) {
            // Passing an Integer calls List.remove(Object), so one matching value is removed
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

    public class StickerOutgoingHolder extends BaseMessageHolder {
        public ImageView stickerImage;
        public TextView timeText;
    }

	public class FileIncomingHolder extends BaseMessageHolder {
		public ImageView avatar;
		public LinearLayout contentLayout;
		public ProgressBar progressBar;
		public SeekBar seekBar;
		public ImageView fileIcon;
		public ImageView playButton;
		public TextView nameText;
		public TextView sizeText;
		public TextView durationText;
		public TextView timeText;
    }

	public class FileOutgoingHolder extends BaseMessageHolder {
		public LinearLayout contentLayout;
		public ProgressBar progressBar;
		public SeekBar seekBar;
		public ImageView fileIcon;
		public ImageView playButton;
		public TextView nameText;
		public TextView sizeText;
		public TextView durationText;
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
        public RelativeLayout bubbleLayout;
        public TextView timeText;
        public RelativeLayout contentLayout;
    }

    public class LocationIncomingHolder extends BaseMessageHolder {
        public ImageView avatar;
        public ImageView mapImage;
        public RelativeLayout mapContainer;
        public TextView addressText;
        public RelativeLayout bubbleLayout;
        public TextView timeText;
    }

    public class VideoOutgoingHolder extends BaseMessageHolder {
        public TextView durationText;
        public ImageView thumbnail;
        public TextView statusText;
        public LinearLayout captionLayout;
        public RelativeLayout overlayLayout;
        public ImageView playIcon;
        public ImageView statusIcon;
        public ImageView cancelIcon;
        public ArcProgress progress;
        private ObjectAnimator animator;
    }

    public class VideoIncomingHolder extends BaseMessageHolder {
        public ImageView avatar;
        public ImageView thumbnail;
        public TextView sizeText;
        public TextView captionText;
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
        public ImageView thumbnailImage;
        public TextView sizeText;
        public TextView captionText;
        public RelativeLayout bubbleLayout;
        public RelativeLayout actionLayout;
        public ArcProgress progress;
        private ObjectAnimator progressAnimator;

    }

    public class TextOutgoingHolder extends BaseMessageHolder {
        public TextView messageText;
        public TextView timeText;
        public BoundedLinearLayout bubbleLayout;
	    public RelativeLayout contentLayout;
        public ImageView statusIcon;
        public TextView linkText;
	    /**
	     * Per-row expand state. It lives in the holder, so it goes with the recycled view rather
	     * than with the message.
	     */
	    boolean expanded = false;
    }

    public class VoiceOutgoingHolder extends BaseMessageHolder {
        public TextView timeText;
        public TextView durationText;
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
        public RelativeLayout actionLayout;
        public TextView timeText;
        public SeekBar seekBar;
    }

    public class TextIncomingHolder extends BaseMessageHolder {
        public TextView messageText;
        public ImageView avatarImage;
        public BoundedLinearLayout bubbleLayout;
        public RelativeLayout contentLayout;
        public TextView timeText;
        public ImageView statusIcon;
        public TextView nameText;
	    boolean expanded = false;
    }

    /**
     * Views shared by every row type. Each row type's holder is stored as the row view's tag, and
     * update code casts the tag according to the message's strict type.
     */
    public class BaseMessageHolder {
        public View rootView;
        public TextView dateText;
        public RelativeLayout dateContainer;
        public ImageView outgoingReloadButton;
        public ImageView incomingReloadButton;
    }
}
