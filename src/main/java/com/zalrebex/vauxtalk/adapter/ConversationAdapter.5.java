package com.zalrebex.vauxtalk.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.extended.ArcProgress;
import com.zalrebex.vauxtalk.extended.BoundedLinearLayout;
import com.zalrebex.vauxtalk.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.vauxtalk.screens.sms.ScreenMap;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class ConversationAdapter extends BaseAdapter {

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    private Context mContext;

    private Resources res;

    /**
     * Measured text widths keyed by message id.
     */
    private Map<String, Float> dynamicWidthMap;

    private com.zalrebex.vauxtalk.screens.image.ImageLoader linkImageLoader;

    private List<ZangiMessage> items = new ArrayList<>();

    /**
     * Stays 0 until set; see setOrientation.
     */
    private int maxBubbleWidth = 0;

    private int msg_text_size;

    private int date_text_size;

    private int additional_dimensions;

    /**
     * Smiley-rendered text keyed by message id.
     */
    private Map<String, Spanned> smiliesMap;

    private com.zalrebex.zangi.core.model.sms.SmsConversation zangiChat;

    private class MessageUpdateTask extends TimerTask {

        public String messageId;
        ConversationAdapter adapter;

        @Override
        public void run() {

            // Runs on the timer thread: the message is read here, and only updateItem is posted to
            // the UI thread, where the adapter's views may be changed.
            final Activity currentActivity = (Activity) adapter.mContext;

            // The task does nothing until messageId is set.
            if (currentActivity != null && messageId != null) {
                final ZangiMessage message = com.zalrebex.vauxtalk.NotificationController.getInstance2().getMessageService().getMessage(messageId);
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.updateItem(message);
                    }
                });
            }
        }
    }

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

        public TextView timeText;
        public ImageView statusIcon;

        public TextView nameText;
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

    public class LocationIncomingHolder extends BaseMessageHolder {
        public ImageView avatar;
        public ImageView mapImage;
        public RelativeLayout bubbleLayout;
        public TextView timeText;
        public RelativeLayout mapContainer;
        public TextView addressText;
    }

    public class ImageOutgoingHolder extends BaseMessageHolder {
        public TextView statusText;
        public ImageView thumbnailImage;
        public TextView captionText;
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
        public RelativeLayout bubbleLayout2;
        public ArcProgress progress;

        private ObjectAnimator progressAnimator;
    }

    public class VoiceOutgoingHolder extends BaseMessageHolder {
        public TextView timeText;
        public TextView durationText;
        public LinearLayout bubbleLayout;
        public RelativeLayout actionLayout;

        public ImageView playIcon;
        public SeekBar seekBar;
    }

    public class FileIncomingHolder extends BaseMessageHolder {
        public ImageView avatarImage;
        public LinearLayout contentLayout;
        public ProgressBar progressBar;
        public SeekBar seekBar;

        public ImageView fileIcon;
        public ImageView playButton;
        public TextView sizeText;
        public TextView durationText;
        public TextView timeText;
        public TextView nameText;
    }

    public class FileOutgoingHolder extends BaseMessageHolder {
        public LinearLayout contentLayout;
        public ProgressBar progressBar;
        public SeekBar seekBar;

        public ImageView fileIcon;
        public ImageView playButton;

        public TextView sizeText;

        public TextView durationText;
        public TextView timeText;
        public TextView nameText;
    }

    public class VideoIncomingHolder extends BaseMessageHolder {
        public ImageView avatarImage;
        public ImageView thumbnailImage;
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

    public class StickerOutgoingHolder extends BaseMessageHolder {
        public ImageView stickerImage;
        public TextView dateText2;
    }

    private boolean isInSelectedMode() {
        // True only when a menu exists and at least one message is selected.
        return mMenu4Chat != null && mMenu4Chat.getSelectedMessages() != null && !mMenu4Chat.getSelectedMessages().isEmpty();
    }

    private SelectionMenu mMenu4Chat;

    private boolean isShowGroup(int position, String group) {
        // The first row always shows its date header; any later row shows it only when its group
        // differs from the previous item's group.
        return position == 0 || items.size() > position - 1 && !getConversationGroup(items.get(position - 1)).equals(group);
    }

    private void linkClickFunctional(String link) {
        // Also covers "https" links. The new-task flag is added because mContext is not required
        // to be an Activity here.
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
                    .show(com.zalrebex.vauxtalk.screens.settings.free.minutes.FreeMinutesFragment.class);
        }
    }

    private void menuDialogForTextMessage(String text, Context context, boolean showInfo, final ZangiMessage message) {
        AlertDialog.Builder builder = com.zalrebex.vauxtalk.util.DialogUtils.createBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(ZangiMainApplication.getContext());
        String result = com.zalrebex.vauxtalk.util.SmileyParser.replaceSmileys(text);

        builder.setCancelable(true);
        // A null smiley result gives an empty title instead of an HTML-parsed one.
        builder.setTitle(result == null ? com.zalrebex.zangi.core.util.StringUtils.empty() : Html.fromHtml(result, new com.zalrebex.vauxtalk.model.HtmlImageGetter(res, false), null));

        CharSequence[] items = showInfo ? new CharSequence[]{ZangiMainApplication.getContext().getString(R.string.copy_title_message), ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title), ZangiMainApplication.getContext().getString(R.string.resend_title)}
                : new CharSequence[]{ZangiMainApplication.getContext().getString(R.string.copy_title_message), ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title)};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // These indices must follow the order of the items array: copy, delete, forward.
                // Resend, at index 3, is present only when showInfo is set.
                switch (item) {
                    case 0:
                        CopyToClipboard("conversation_text", message.getMsg());
                        break;
                    case 1:
                        deleteMessage(message);
                        break;
                    case 2:
                        // The cached spanned HTML is cleared before the message is forwarded.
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
        com.zalrebex.vauxtalk.util.DialogUtils.applyStyle(alertDialog);
    }

    private void menuDialogForVoiceAndFileMessage(Context context, boolean showInfo, final ZangiMessage message) {
        String text = null;
        AlertDialog.Builder builder = com.zalrebex.vauxtalk.util.DialogUtils.createBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(ZangiMainApplication.getContext());
        View titleView = inflater.inflate(R.layout.title_bar, null);

        TextView titleText = (TextView) titleView.findViewById(R.id.title_id);

        ZangiMessage.MessageType type = message.getMsgType();
        switch (type) {
            case VOICE:
                // Voice messages are cast to ZangiMessageFile for the file name. File messages use
                // their text, and any other type falls back to the app title.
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
                // Without a copy entry the indices shift: delete is 0 and forward is 1 here.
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
        com.zalrebex.vauxtalk.util.DialogUtils.applyStyle(alertDialog);
    }

    private void loadLinkInfo(final ZangiMessage message, final TextView textView, final TextView linkDescription, final ImageView linkImage, LinearLayout linkPreview, final BaseMessageHolder holder, final int position) {
        System.currentTimeMillis();
        Spannable spannableText = (Spannable) textView.getText();
        final URLSpan[] urlSpans = spannableText.getSpans(0, spannableText.length(), URLSpan.class);

        // Only the first URL span is used. Phone links get no preview, and the text goes back to
        // the full bubble width.
        if (urlSpans.length == 0 || urlSpans[0].getURL().startsWith("tel:")) {
            linkImage.setVisibility(View.GONE);
            linkDescription.setVisibility(View.GONE);
            textView.setMaxWidth(maxBubbleWidth);
        } else {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    com.zalrebex.zangi.core.util.Logger.i(TAG, "ON_CLICK onClick linkDescription");
                    // In selection mode a tap on the preview toggles selection instead of opening
                    // the link.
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

            linkPreview.setOrientation(LinearLayout.VERTICAL);

            // A cached thumbnail for this message id means a preview was already fetched. The text
            // is then narrowed to 200dp and the stored extra is used as the description.
            String imgPath = StorageManager.LINK_THUMBS_DIR + message.getMsgId() + ".jpg";
            File file = new File(imgPath);
            if (file.exists()) {
                linkImage.setVisibility(View.VISIBLE);
                linkImageLoader.loadImage(imgPath, linkImage, 0);
                linkDescription.setVisibility(View.VISIBLE);
                textView.setMaxWidth(com.zalrebex.vauxtalk.util.AppUtils.dpToPx(200));
                linkDescription.setText(message.getExtra());
            } else {
                String imageUrl = urlSpans[0].getURL();
                // URLs ending in .jpg or .png, in any case, are loaded directly as the preview
                // image; all other URLs go through LinkPreviewLoader.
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
        synchronized (items) {
            // -1 means no run yet, so the first message always starts a group; 1 marks an incoming
            // run and 0 an outgoing one. Incoming, incoming, outgoing, incoming gives true, false,
            // true, true.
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

    /**
     * Sets the date flag on every message so a header appears where the group changes.
     */
    private void setDateVisibility(List<ZangiMessage> files) {
        for (int i = 0; i < files.size(); i++) {
            if (isShowGroup(i, getConversationGroup(files.get(i)))) {
                files.get(i).setShowDate(true);
            } else {
                files.get(i).setShowDate(false);
            }
        }
    }

    /**
     * Expects message to be already appended as the last item, since it compares with the entry at
     * size - 2. With one item or none it always starts a group.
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
        float width;
        // A cached width for the message id is used first; otherwise the width is measured from
        // the smiley-rendered text if present, else from the raw message text.
        if (dynamicWidthMap.containsKey(message.getMsgId())) {
            width = dynamicWidthMap.get(message.getMsgId()).floatValue();
        } else {
            String time = com.zalrebex.vauxtalk.util.DateTimeUtils.formatTime(message.getTime().longValue(), mContext);
            SpannableString timeText = new SpannableString(time);
            width = getWidth(smiliesMap.containsKey(message.getMsgId()) ? smiliesMap.get(message.getMsgId())
                    : new SpannableString(message.getMsg()), timeText, msg_text_size, date_text_size,
                    additional_dimensions, mContext);
        }
        // A width equal to maxBubbleWidth still goes vertical. While maxBubbleWidth is 0, no width
        // is below it, so every bubble stays vertical.
        if (width < maxBubbleWidth) {
            layout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            layout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    private void onMapClickHandler(String latLng) {
        try {
            // latLng has the form "lat*lng". The '*' is escaped because split takes a regex. A bad
            // number or a missing part throws, is logged, and no map is opened.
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

    private void onPictureClickHandler(String imagePath, String msgId) {
        Intent intent = new Intent(mContext, ApplicationGalleryBrowser.class);
        // The image path is passed under the key "message_jid".
        intent.putExtra("message_jid", imagePath);
        intent.putExtra("message_id", msgId);

        mContext.startActivity(intent);
    }

    // Inserts the message after the last one with an earlier time; if none is earlier, it is put first only when isLastItem is set.
    private synchronized void sortedAdd(List<ZangiMessage> array, ZangiMessage m, boolean isLastItem) {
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

    private void setBubbleMargin(View v, int margin) {
        // A no-op on API 16 and below. Only the top margin is set; the other three are reset to 0,
        // and other layout param types are left unchanged.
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
        ImageSpan[] imageSpans = spanned.getSpans(0, originalBuilder.length(), ImageSpan.class);
        for (ImageSpan span : imageSpans) {

            Drawable d = span.getDrawable();
            String imgSrc = span.getSource();
            com.zalrebex.vauxtalk.extended.DrawableImageSpan newSpan = new com.zalrebex.vauxtalk.extended.DrawableImageSpan(d, imgSrc);
            ((SpannableStringBuilder) spanned).setSpan(newSpan, ((SpannableStringBuilder) spanned).getSpanStart(span), ((SpannableStringBuilder) spanned).getSpanEnd(span),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    private void setVoiceButtonState(View v, boolean isEnable) {
        if (isEnable) {
            v.setAlpha(1.0f);
            v.setEnabled(true);
        } else {
            // Disabled buttons are shown at half opacity.
            v.setAlpha(0.5f);
            v.setEnabled(false);
        }
    }

    private void initMenu4chat(View view) {
        // With a null view no menu exists, so isInSelectedMode stays false and taps act normally.
        if (view != null) {
            mMenu4Chat = new SelectionMenu(view);
            mMenu4Chat.setVisibility(View.GONE);
            mMenu4Chat.setCloseListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mMenu4Chat.clearSelection();
                    notifyDataSetChanged();
                }
            });

            mMenu4Chat.setClearListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<ZangiMessage> messages = mMenu4Chat.getSelectedMessages();
                    // Deletes each selected message, then drops the selection.
                    for (ZangiMessage message : messages) {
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
                    // Sorted by ZangiMessage's natural order, so the forwarded ids follow that
                    // order.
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

                    ZangiContact contact = com.zalrebex.vauxtalk.NotificationController.getInstance2().getContactService().getContactByNumber(zangiChat.getDisplayNumber());

                    String defaultZipCode = com.zalrebex.vauxtalk.NotificationController.getInstance2().getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");

                    List<ZangiMessage> messages = mMenu4Chat.getSelectedMessages();
                    Collections.sort(messages);

                    String peerName = "";
                    // Without a saved contact, the name comes from the profile for the chat name's
                    // digits, normalised with the configured zip code, with the chat name as
                    // fallback.
                    if (contact != null) {
                        peerName = contact.getName();
                    } else {
                        String peerNumber = com.zalrebex.zangi.core.util.PhoneNumberUtils.getNumberDigits(zangiChat.getName(), defaultZipCode);
                        peerName = com.zalrebex.zangi.core.audio.ProfileManager.resolveDisplayName(
                                com.zalrebex.vauxtalk.NotificationController.getInstance2().getProfileService().getProfile(peerNumber),
                                zangiChat.getName());
                    }

                    for (ZangiMessage msg : messages) {
                        // Each line reads "[time] name:  text", with two spaces after the colon
                        // because the text carries its own leading space. The final newline is
                        // trimmed below.
                        copyMessageText += msg.isIncoming() ? ("[" + com.zalrebex.vauxtalk.util.DateTimeUtils.formatTime(msg.getTime(), mContext) + "] " + peerName + ": ")
                                : ("[" + com.zalrebex.vauxtalk.util.DateTimeUtils.formatTime(msg.getTime(), mContext) + "] " + getMyFullName() + ": ");
                        copyMessageText += (" " + msg.getMsg()) + newLine;
                    }

                    copyMessageText = com.zalrebex.vauxtalk.util.ViewUtils.removeTrailingChar(copyMessageText, Character.valueOf('\n'));

                    CopyToClipboard("conversation_text", copyMessageText);

                    mMenu4Chat.clearSelection();
                    notifyDataSetChanged();
                }
            });
        }

    }

}
