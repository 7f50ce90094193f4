package com.zalrebex.vauxtalk.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.StickerMarketActivity;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.extended.ArcProgress;
import com.zalrebex.vauxtalk.fragment.ConversationListFragment;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.service.StickerService;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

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
import java.util.Map;

public class ConversationAdapter extends BaseAdapter {

    private List<ZangiMessage> items = new ArrayList<>();
    private String myFullName;
    private String displayName;
    private boolean isblocked;
    private List<ZangiMessage> unreaditems = new ArrayList<>();
    private SmsConversation zangiChat;
    ZangiMessage unreedmessage = null;
    private SelectionMenu mMenu4Chat;
    int itemsSize = 0;
    private int black_20_percent_opacity;
    private ImageView mInfoMessageViewIcon;
    private LinearLayout mInfoMessageViewGroup;
    private ConversationListFragment listFragment;

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    public class BaseMessageHolder {
        public View rootView;
        public TextView dateText;
        public RelativeLayout dateContainer;
        public ImageView incomingReloadButton;
        public ImageView outgoingReloadButton;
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
        public TextView statusText;
        public ImageView thumbnailImage;
        public TextView captionText;
        public RelativeLayout bubbleLayout;
        public ArcProgress progress;
        private ObjectAnimator progressAnimator;
    }
    public class LocationIncomingHolder extends BaseMessageHolder {
        public ImageView mapImage;
        public ImageView avatar;
        public RelativeLayout mapContainer;
        public TextView addressText;
        public RelativeLayout bubbleLayout;
        public TextView timeText;
    }
    public class LocationOutgoingHolder extends BaseMessageHolder {
        public ImageView mapImage;
        public TextView addressText;
        public RelativeLayout bubbleLayout;
        public TextView timeText;
        public RelativeLayout contentLayout;
    }
    public class FileIncomingHolder extends BaseMessageHolder {
        public ImageView fileIcon;
        public LinearLayout contentLayout;
        public ProgressBar progressBar;
        public SeekBar seekBar;
        public ImageView playButton;
        public ImageView statusIcon;
        public TextView nameText;
        public TextView sizeText;
        public TextView timeText;
        public TextView durationText;
    }

    public class FileOutgoingHolder extends BaseMessageHolder {
        public LinearLayout contentLayout;
        public ProgressBar progressBar;
        public SeekBar seekBar;
        public ImageView fileIcon;
        public ImageView playButton;
        public TextView nameText;
        public TextView sizeText;
        public TextView timeText;
        public TextView durationText;
    }

    public void addItem(ZangiMessage message) {
        synchronized (items) {
            if (items != null && Collections.binarySearch(items, message) >= 0) {
                Logger.debug(TAG, "addItem contains!!!!!!!");
                return;
            }
            sortedAdd(items, message, false);
        }
        int lastVisiblePosition = listFragment.getListView().getLastVisiblePosition();
        int firstVisiblePosition = listFragment.getListView().getFirstVisiblePosition();
        int index = items.indexOf(message);
        if (message.isIncoming() && !items.isEmpty()
                && (index < lastVisiblePosition || index > firstVisiblePosition)) {
            mInfoMessageViewGroup.setVisibility(View.VISIBLE);
            sortedAdd(unreaditems, message, true);
            if (index >= lastVisiblePosition) {
                unreedmessage = unreaditems.get(unreaditems.size() - 1);
            } else {
                unreedmessage = unreaditems.get(0);
            }
        }
        if (items.indexOf(unreedmessage) >= lastVisiblePosition) {
            mInfoMessageViewIcon.setImageResource(R.drawable.unread_msg_down);
        } else {
            mInfoMessageViewIcon.setImageResource(R.drawable.unread_msg_up);
        }
        CalculateEmojiAndWidth(message);
        if (isShowGroup(items.size() - 1, getConversationGroup(message))) {
            message.setShowDate(true);
        } else {
            message.setShowDate(false);
        }
        setItemsAvatarsVisibility();
        notifyDataSetChanged();
        if (!message.isIncoming()) {
            listFragment.getListView().setSelection(listFragment.getListView().getCount());
            listFragment.getListView().smoothScrollToPosition(listFragment.getListView().getCount());
            mInfoMessageViewIcon.setImageResource(R.drawable.unread_msg_up);
        }
    }

    public void addItems(List<ZangiMessage> messages) {
        if (messages != null && messages.size() != 0) {
            itemsSize = messages.size();
            synchronized (items) {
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
        final int viewType = getItemViewType(position) + 100;
        ZangiMessage item = items.get(position);

        if (unreedmessage != null  && item.getMsgId().equals(unreedmessage.getMsgId())
                && mInfoMessageViewGroup.getVisibility() == View.VISIBLE && !listFragment.isScrolling()) {
            mInfoMessageViewGroup.setVisibility(View.GONE);
            unreaditems.clear();
        }

            switch (viewType) {
                case 100:
                    convertView = getViewTextIncoming(position, convertView, item);
                    break;
                case 101:
                    convertView = getViewTextOutgoing(position, convertView, item);
                    break;
                case 102:
                    convertView = getViewImageIncoming(position, convertView, item);
                    break;
                case 103:
                    convertView = getViewImageOutgoing(position, convertView, item);
                    break;
                case 104:
                    convertView = getViewVideoIncoming(position, convertView, item);
                    break;
                case 105:
                    convertView = getViewVideoOutgoing(position, convertView, item);
                    break;
                case 106:
                    convertView = getViewLocationIncoming(position, convertView, item);
                    break;
                case 107:
                    convertView = getViewLocationOutgoing(position, convertView, item);
                    break;
                case 108:
                    convertView = getViewVoiceIncoming(position, convertView, item);
                    break;
                case 109:
                    convertView = getViewVoiceOutgoing(position, convertView, item);
                    break;
                case 110:
                    convertView = getViewStickerIncoming(position, convertView, item);
                    break;
                case 111:
                    convertView = getViewStickerOutgoing(position, convertView, item);
                    break;
                case 112:
                    convertView = getViewFileIncoming(position, convertView, item);
                    break;
                case 113:
                    convertView = getViewFileOutgoing(position, convertView, item);
                    break;
                default:
                    if (item.isIncoming()) {
                        convertView = getViewTextIncoming(position, convertView, item);
                    } else {
                        convertView = getViewTextOutgoing(position, convertView, item);
                    }
                    break;
            }
        final View finalConvertView = convertView;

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
        if (mMenu4Chat != null && mMenu4Chat.getSelectedMessages().contains(msg)) {
            convertView.setBackgroundColor(black_20_percent_opacity);
        } else {
            convertView.setBackgroundColor(0);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 19;
    }

    protected StickerService getZangiStickerService() {
        return NotificationController.getInstance().getStickerService();
    }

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
                    try {
                        String url = imageUrl.replace("maxresdefault.jpg","default.jpg");
                        URL imageUrl = new URL(url);
                        HttpURLConnection connection;
                        connection = (HttpURLConnection) imageUrl.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream input;
                        input = connection.getInputStream();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        Bitmap link_img = BitmapFactory.decodeStream(input, null, options);
                        bitmap = link_img;
                        // The response may not be a decodable image
                        if (link_img != null) {
                            File image_path = new File(StorageManager.LINK_THUMBS_DIR);
                            if (!image_path.exists()) {
                                image_path.mkdirs();
                            }
                            File image_file = new File(image_path, message.getMsgId() + ".jpg");
                            FileOutputStream out = new FileOutputStream(image_file);
                            link_img.compress(Bitmap.CompressFormat.JPEG, 85, out);
                            out.flush();
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return bitmap;
            }
            protected void applyResult(Bitmap result) {
                super.onPostExecute(result);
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
        this.isblocked = isblocked;
        this.notifyDataSetChanged();
    }

    public void setItems(List<ZangiMessage> items) {
        if (mInfoMessageViewGroup != null && items != null && !items.isEmpty() && unreedmessage != null && items.get(0).getChat() != null
                && !items.get(0).getChat().equals(unreedmessage.getChat())) {
            mInfoMessageViewGroup.setVisibility(View.GONE);
            unreaditems.clear();
        }

        if (items == null) {
            items = new ArrayList<>();
        }
        synchronized (this.items) {
            this.items = items;
        }
        CalculateEmojisAndWidths(items);
        setItemsAvatarsVisibility();
        fileInfoJsonParseThread(items);
        setDateVisibility(this.items);
        if (mMenu4Chat != null) {
            mMenu4Chat.clearSelection();
        }
        notifyDataSetChanged();
    }

    public void setMyFullName(String myFullName) {
        this.myFullName = myFullName;
    }

    public void setZangiChat(SmsConversation zangiChat) {
        this.zangiChat = zangiChat;
    }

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

    public void showMenuDialog(final String address, Context context) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);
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

    public void showMenuDialogForImage(final String eventUUID, Context context, final boolean isUnsentImage, final ZangiMessage message, final BaseMessageHolder holder, final boolean download) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);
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

    public void showMenuDialogForMarketSticker(final String eventUUID, Context context, boolean isUnsentImage, final ZangiMessage message, final BaseMessageHolder holder, final boolean isIncoming) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);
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

    public void showMenuDialogForSticker(final String eventUUID, Context context, boolean isUnsentImage, final ZangiMessage message, final BaseMessageHolder holder, final boolean isIncoming) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);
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
}
