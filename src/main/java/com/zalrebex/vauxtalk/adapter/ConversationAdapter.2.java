package com.zalrebex.vauxtalk.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.zalrebex.vauxtalk.AppServices;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.extended.ArcProgress;
import com.zalrebex.vauxtalk.extended.BoundedLinearLayout;
import com.zalrebex.vauxtalk.fragments.ConversationListFragment;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows are built from one of two layout variants chosen by isLeftHanded. Both variants must define
 * every id looked up below with the same view type. Otherwise findViewById returns null and the
 * setVisibility calls fail, or the cast throws ClassCastException.
 */
public class ConversationAdapter extends BaseAdapter {
    private List<ZangiMessage> items = new ArrayList<>();
    private FragmentActivity mActivity;
    private Context mContext;
    private boolean isLeftHanded = false;
    private LayoutInflater mInflater;
    private int maxBubbleWidth = 0;
    private ConversationListFragment listFragment;

    public class LocationOutgoingHolder extends BaseMessageHolder {
        public TextView addressText;
        public RelativeLayout bubbleLayout;
        public RelativeLayout contentLayout;
        public ImageView mapImage;
        public TextView timeText;

        public LocationOutgoingHolder() {
            super();
        }
    }

    public class LocationIncomingHolder extends BaseMessageHolder {
        public TextView addressText;
        public ImageView avatar;
        public RelativeLayout bubbleLayout;
        public ImageView mapImage;
        public RelativeLayout mapContainer;
        public TextView timeText;

        public LocationIncomingHolder() {
            super();
        }
    }

    public class StickerIncomingHolder extends BaseMessageHolder {
        public ImageView avatar;
        public ProgressBar progressBar;
        public ImageView stickerImage;
        public TextView timeText;

        public StickerIncomingHolder() {
            super();
        }
    }

    public class StickerOutgoingHolder extends BaseMessageHolder {
        public TextView dateText2;
        public ImageView stickerImage;

        public StickerOutgoingHolder() {
            super();
        }
    }

    public class VideoIncomingHolder extends BaseMessageHolder {
        public RelativeLayout actionLayout;
        public RelativeLayout bubbleLayout;
        public TextView captionText;
        public ImageView cancelIcon;
        public ImageView playIcon;
        private ObjectAnimator progressAnimator;
        public TextView sizeText;
        public TextView statusText;
        public ArcProgress progress;
        public ImageView thumbnail;
        public ImageView thumbnailImage;

        public VideoIncomingHolder() {
            super();
        }
    }

    public class VideoOutgoingHolder extends BaseMessageHolder {
        private ObjectAnimator animator;
        public ImageView cancelIcon;
        public LinearLayout captionLayout;
        public TextView durationText;
        public TextView durationText2;
        public RelativeLayout overlayLayout;
        public ImageView playIcon;
        public ArcProgress progress;
        public ImageView statusIcon;
        public ImageView thumbnail;

        public VideoOutgoingHolder() {
            super();
        }
    }

    public class VoiceIncomingHolder extends BaseMessageHolder {
        public ImageView avatar;
        public LinearLayout bubbleLayout;
        public RelativeLayout bubbleLayout2;
        public TextView durationText;
        public TextView durationText2;
        public ImageView playIcon;
        public SeekBar seekBar;

        public VoiceIncomingHolder() {
            super();
        }
    }

    public class VoiceOutgoingHolder extends BaseMessageHolder {
        public RelativeLayout actionLayout;
        public LinearLayout bubbleLayout;
        public TextView durationText;
        public ImageView playIcon;
        public SeekBar seekBar;
        public TextView timeText;

        public VoiceOutgoingHolder() {
            super();
        }
    }

    public class TextIncomingHolder extends BaseMessageHolder {
        public ImageView avatarImage;
        public BoundedLinearLayout bubbleLayout;
        public RelativeLayout contentLayout;
        boolean expanded;
        public TextView messageText;
        public TextView nameText;
        public ImageView statusIcon;
        public TextView timeText;

        public TextIncomingHolder() {
            super();
            this.expanded = false;
        }
    }

    public class TextOutgoingHolder extends BaseMessageHolder {
        public BoundedLinearLayout bubbleLayout;
        public RelativeLayout contentLayout;
        boolean expanded;
        public TextView linkText;
        public TextView messageText;
        public TextView statusText;
        public ImageView statusIcon;

        public TextOutgoingHolder() {
            super();
            this.expanded = false;
        }
    }

    public class ImageIncomingHolder extends BaseMessageHolder {
        public ImageView avatarImage;
        public RelativeLayout bubbleLayout;
        public RelativeLayout bubbleLayout2;
        public TextView captionText;
        public ImageView playIcon;
        public ArcProgress progress;
        private ObjectAnimator progressAnimator;
        public TextView sizeText;

        public ImageIncomingHolder() {
            super();
        }
    }

    public class ImageOutgoingHolder extends BaseMessageHolder {
        public RelativeLayout bubbleLayout;
        public TextView captionText;
        public ArcProgress progress;
        private ObjectAnimator progressAnimator;
        public TextView statusText;
        public ImageView thumbnailImage;

        public ImageOutgoingHolder() {
            super();
        }
    }

    /**
     * Not every builder fills every shared field. incomingReloadButton is set only by the incoming
     * video, sticker and image builders, and outgoingReloadButton only by the outgoing video and
     * image builders. Code that touches a reload button must get a holder from one of those.
     */
    public class BaseMessageHolder {
        public TextView dateText;
        public RelativeLayout dateContainer;

        public ImageView incomingReloadButton;
        public ImageView outgoingReloadButton;
        public View rootView;
    }

    /**
     * Unlike the media builders, this one does not store the holder as the root view's tag.
     */
    private View buildTextIncomingView(ZangiMessage item, TextIncomingHolder holder, int position) {
        View rootView;
        if(isLeftHanded) {
            // Inflating with a null parent drops the layout_* attributes of the layout's root
            // view. Child views such as the bubble keep theirs.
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
        holder.contentLayout.setVisibility(View.VISIBLE);
        holder.messageText.setVisibility(View.VISIBLE);
        return rootView;
    }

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
     * The voice row's bubble width is forced to maxBubbleWidth before the row is attached, so the
     * first layout pass already uses it. maxBubbleWidth starts at 0, and a row built before it is
     * assigned gets a zero-width bubble. Like the text builders, this leaves the holder off the
     * view's tag.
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
        // getLayoutParams() is non-null here because bubbleLayout is a child inside the inflated
        // layout, not its root.
        holder.bubbleLayout.getLayoutParams().width = this.maxBubbleWidth;
        return rootView;
    }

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
     * Builds the outgoing video row and tags it with the holder. The arc progress is reset to 0 so
     * a fresh row never starts with a partly filled ring.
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
     * Builds the incoming video row. Progress starts at 0, and incomingReloadButton is filled so
     * downloadMessage can hide it.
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
     * Builds the incoming sticker row. This is one of the three builders that set
     * incomingReloadButton.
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
     * Builds the incoming location row. The address text stays as laid out until detectAdress
     * finds an address and makes it visible.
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
     * Builds the incoming image row. playIcon is bound to file_incoming_image, and progress is
     * reset to 0.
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
        return text == null || !text.equals("none");
    }

    /**
     * Splits on CRLF, CR or LF, trying CRLF first so "a\r\nb" counts 2 lines, not 3. String.split
     * drops trailing empty parts: "a\n\n" gives 1, and "" also gives 1. A null text throws
     * NullPointerException.
     */
    private static int countLines(String text) {
        return text.split("\r\n|\r|\n").length;
    }

    /**
     * Steps run in a fixed order: list update under the lock, then removal of the visible row,
     * then a refresh of the follower, then deletion in the messaging service.
     */
    private void deleteMessage(ZangiMessage message) {
        if (message.isFileMessage()) {}
        // The index is taken before the removal, so afterwards items.get(index) is the message
        // that followed the deleted one.
        int index = items.indexOf(message);
        synchronized (items) {
            // The following message takes over the date header of the removed one.
            if (items.size() >= 2 && index < items.size() - 1 && message.isShowDate()) {
                items.get(index + 1).setShowDate(true);
            }
            items.remove(message);
            // Avatar visibility depends on neighbouring messages, so it is recomputed after the
            // list changes and before the adapter is notified.
            setItemsAvatarsVisibility();
            notifyDataSetChanged();
        }
        // Converts the adapter index to a child index among the visible rows. For a row scrolled
        // out of view, getChildAt returns null and the block is skipped.
        View childView = listFragment.getListView()
                .getChildAt(index - listFragment.getListView().getFirstVisiblePosition());
        if (childView != null) {
            childView.setVisibility(View.GONE);
            listFragment.getListView().removeViewInLayout(childView);
        }
        // Re-binds the message that moved into the removed slot so its date header and avatar
        // reflect the new neighbours. This is skipped when the removed message was last or was not
        // found (index -1).
        if (index < items.size() && index > -1) {
            updateItem(items.get(index));
        }
        AppServices.getInstance().getMessagingService().deleteMessage(message.getMsgId());
    }

    /**
     * Reverse-geocodes the message coordinates off the main thread, because
     * Geocoder.getFromLocation blocks on a lookup. The result is written to addressView on the UI
     * thread. When no usable address is found, the view's visibility and text stay untouched.
     */
    private void detectAdress(final TextView addressView, final ZangiMessage message) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Geocoder geocoder = new Geocoder(ConversationAdapter.this.mContext, Locale.getDefault());
                // The message info holds the coordinates as "latitude*longitude".
                double latitude = Double.parseDouble(message.getMsgInfo().substring(0, message.getMsgInfo().indexOf("*")));
                double longitude = Double.parseDouble(message.getMsgInfo()
                        .substring(message.getMsgInfo().indexOf("*") + 1, message.getMsgInfo().length()));
                List<Address> addresses;
                try {
                    // Only the first match is requested. An IOException is treated like an empty
                    // result: nothing is shown.
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                    addresses = null;
                }
                final List<Address> foundAddresses = addresses;
                // TextView may only be changed on the main thread, so the result is posted to the
                // activity.
                ConversationAdapter.this.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (foundAddresses != null && foundAddresses.size() > 0) {
                            Address address = foundAddresses.get(0);
                            StringBuilder builder = new StringBuilder("");
                            String addressLine = address.getAddressLine(0);
                            // The first address line is preferred, with the thoroughfare as
                            // fallback. StringBuilder appends a null as the text "null", which is
                            // why a trailing space is added and the result is compared against
                            // "null " below.
                            String addressText = builder.append(addressLine == null ? address.getThoroughfare() : addressLine)
                                    .append(" ").toString();
                            if (!addressText.equals("null ") && message.getMsgInfo().length() > 1) {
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
     * Acts only on messages in STATUS_FAILED; any other status is a no-op. The message must be a
     * ZangiMessageFile, or the cast throws ClassCastException. Offline, only an alert is shown and
     * nothing is queued.
     */
    private void downloadFileMessage(ZangiMessage message, ImageView view, FileExtensionType type) {
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            if (AppServices.getInstance().getConnectionService().isOnline()) {
                AppServices.getInstance().getFileTransferService().downloadFile((ZangiMessageFile) message);
                ViewUtils.showFileLoading(view, type);
            } else {
                showCustomAlertText(R.string.not_connected_system_error);
            }
        }
    }

    /**
     * The two resource ids are passed to DialogUtils in title, message order, the reverse of this
     * method's parameter order. "Later" has a null listener, so dismissing leaves the reload
     * button visible and starts nothing.
     */
    private void downloadLargeFile(int messageResId, int titleResId, final BaseMessageHolder holder, final ZangiMessage message) {
        DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The reload button is hidden before the download starts, so a second tap cannot
                // queue the same file twice. holder.incomingReloadButton must be non-null.
                holder.incomingReloadButton.setVisibility(View.GONE);
                AppServices.getInstance().getFileTransferService().downloadFile((ZangiMessageFile) message);
            }
        };
        DialogUtils.showAlertDialog(mContext, titleResId, messageResId, R.string.later_txt, R.string.download_button_txt, null, downloadListener, true);
    }

    private void downloadMessage(ZangiMessage message, BaseMessageHolder holder) {
        // A failed message short-circuits the ||, so isValidFile is checked only for other
        // statuses. Either way the message must be a ZangiMessageFile.
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED || !((ZangiMessageFile) message).isValidFile()) {
            if (AppServices.getInstance().getConnectionService().isOnline()) {
                // Videos above 20 MB ask for confirmation first on network type 0.
                if (message.getMsgType().equals(ZangiMessage.MessageType.VIDEO)
                        && AppServices.getInstance().getNetworkService().getNetworkType() == 0 && message.getFileSize() > 20971520L) {
                    downloadLargeFile(R.string.large_file_texxt, R.string.titel_zangi, holder, message);
                } else {
                    // Same order as the dialog path: hide the reload button, then start the
                    // download.
                    holder.incomingReloadButton.setVisibility(View.GONE);
                    AppServices.getInstance().getFileTransferService().downloadFile((ZangiMessageFile) message);
                }
            } else {
                showCustomAlertText(R.string.not_connected_system_error);
            }
        }
    }
}
