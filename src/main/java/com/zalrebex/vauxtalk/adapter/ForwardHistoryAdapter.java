package com.zalrebex.vauxtalk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.model.HtmlImageGetter;
import com.zalrebex.vauxtalk.screens.image.AvatarLoader;
import com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.vauxtalk.screens.sms.RecentListFragment;
import com.zalrebex.vauxtalk.util.DateTimeUtils;
import com.zalrebex.vauxtalk.util.SmileyParser;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists conversations to forward to, with a last-message preview, date, name, avatar and unread
 * badge. Names not known locally are looked up in the background and written into the row if it is
 * still visible.
 */
public class ForwardHistoryAdapter extends BaseAdapter {

    /** The context */
    public Activity context;
    /** The zangi chats */
    private List<SmsConversation> zangiChats;

    /** The res */
    private Resources res;

    private Drawable defaultAvatar;

    private AvatarLoader mImageLoader;

    private ContactAvatarLoader avatarInitialLoader = null;

    private RecentListFragment listFragment = null;

    public ForwardHistoryAdapter(RecentListFragment listFragment, Context context) {
        // The context must be an Activity. The cast fails otherwise, and getView inflates rows
        // through its layout inflater.
        this.context = (Activity) context;
        zangiChats = new ArrayList<SmsConversation>();
        res = context.getResources();
        defaultAvatar = res.getDrawable(R.drawable.chat_default_avatar);
        mImageLoader = listFragment.getRecentManager();
        avatarInitialLoader = new ContactAvatarLoader(context, R.drawable.chat_default_avatar);
        this.listFragment = listFragment;

    }

    /**
     * Returns null when the descriptor can't be opened or any exception occurs, so callers must
     * handle null.
     */
    protected Bitmap getContactBitmapImage(Uri person, int scaleWidth, int scaleHeight) {

        Bitmap bm = null;
        try {
            AssetFileDescriptor fd = ZangiApplication.getContext().getContentResolver().openAssetFileDescriptor(person, "r");
            if (fd != null) {
                bm = ImageLoader.decodeSampledBitmapFromFileDescriptor(fd.getFileDescriptor(), scaleWidth, scaleHeight);
            }
        } catch (Exception e) {
        }
        return bm;
    }

    @Override
    public int getCount() {
        return zangiChats.size();
    }

    @Override
    public Object getItem(int position) {
        return zangiChats.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from SmsConversation.hashCode, so conversations with equal hashes share an
        // id.
        return zangiChats.get(position).hashCode();
    }

    /**
     * Gets the storage service.
     *
     * @return the storage service
     */
    protected StorageService getStorageService() {
        return NotificationController.getInstance2().getStorageService();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConversationHolder holder;

        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.conversation_history_item, null);
            holder = new ConversationHolder();
            holder.displayNameView = (TextView) convertView.findViewById(R.id.display_name);
            holder.profilePicView = (ImageView) convertView.findViewById(R.id.profile_pic);
            holder.dateTextView = (TextView) convertView.findViewById(R.id.data_text_id);
            holder.lastMessageView = (TextView)convertView.findViewById(R.id.last_message);
            holder.badgeView = (TextView)convertView.findViewById(R.id.conversation_history_item_badge);

            convertView.setTag(holder);
        } else {
            holder = (ConversationHolder) convertView.getTag();
        }
        SmsConversation sms = zangiChats.get(position);

        ZangiMessage z = sms.getLastMessage();
        // Every conversation needs a last message with a non-null time.
        holder.dateTextView.setText(DateTimeUtils.formatMessageTime(z.getTime().longValue(), context));
        // message type ordinals: 0 text, 1 image, 2 video, 3 location, 4 audio, 5 sticker
        int msgTypeOrdinal = z.getMsgTypeOrdinal();
        if (msgTypeOrdinal == ZangiMessage.MESSAGE_TYPE_IMAGE) {
            holder.lastMessageView.setText(R.string.image_message);
        } else if (msgTypeOrdinal == ZangiMessage.MESSAGE_TYPE_STICKER) {
            holder.lastMessageView.setText(R.string.sticker_message);
        } else if (msgTypeOrdinal == ZangiMessage.MESSAGE_TYPE_VOICE) {
            holder.lastMessageView.setText(R.string.audio_message);
        } else if (msgTypeOrdinal == ZangiMessage.MESSAGE_TYPE_VIDEO) {
            holder.lastMessageView.setText(R.string.video_message);
        } else if (msgTypeOrdinal == ZangiMessage.MESSAGE_TYPE_LOCATION) {
			holder.lastMessageView.setText(R.string.location_message);
		} else if (msgTypeOrdinal == ZangiMessage.MESSAGE_TYPE_TEXT) {
            String s = SmileyParser.replaceSmileys(z.getMsg());
            // A null result from the smiley parser shows an empty string. Otherwise the HTML is
            // rendered with smiley images supplied by HtmlImageGetter.
            holder.lastMessageView.setText(s == null ? StringUtils.getEmptyString() : Html.fromHtml(s, new HtmlImageGetter(res, true), null));
        }
        // The number is shown first and is replaced by the contact name when one is found.
        holder.displayNameView.setText(sms.getDisplayNumber());
        ZangiContact lastContact = NotificationController.getInstance2().getContactService().getContactByNumber(sms.getDisplayNumber());

        if (lastContact != null) {
            holder.displayNameView.setText(lastContact.getName());
            avatarInitialLoader.loadImage(lastContact, holder.profilePicView, R.drawable.chat_default_avatar);
        } else {
            // SERIAL_EXECUTOR runs lookups one at a time in submit order. The position in the
            // params array is what reaches onPostExecute.
            new ContactLoadTask(sms.getDisplayNumber(), holder, position).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Integer[]{position});
            // The avatar is drawn from the number while the name lookup runs.
            avatarInitialLoader.loadImage(sms.getDisplayNumber(), holder.profilePicView, R.drawable.chat_default_avatar);
        }

        // The status is shown as an unread count. Zero or a negative value hides the badge.
        int badge = zangiChats.get(position).getStatus();
        String status = Integer.toString(badge);
        if (badge > 0) {
            holder.badgeView.setText(status);
            holder.badgeView.setVisibility(View.VISIBLE);
        } else {
            holder.badgeView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Replaces the contents with the non-dirty conversations, keeping their order.
     * smsConversations must not be null.
     */
    public void update(List<SmsConversation> smsConversations) {

        zangiChats.clear();

        int size = smsConversations.size();

        for (int i = 0; i < size; i++) {

            if (smsConversations.get(i).isDirty()) {
                continue;
            }

            zangiChats.add(smsConversations.get(i));
        }
        notifyDataSetChanged();
    }

    /**
     * Only re-binds rows so that names resolved since the last bind are shown.
     */
    public void updateContactNames () {
        notifyDataSetChanged();
    }

    static class ConversationHolder {
        TextView displayNameView;
        TextView dateTextView;
        ImageView profilePicView;
        TextView lastMessageView;
        TextView badgeView;
    }

    /**
     * Runs on the UI thread from onPostExecute. The position is turned into a child index by
     * subtracting the first visible position. If the row has scrolled off, getChildAt returns null
     * and nothing changes. A null contact also changes nothing.
     */
    public void updateItem(int position, ZangiContact contact, ConversationHolder holder, String number) {
        if (listFragment == null || listFragment.isDetached()) {
            return;
        }

        View view = listFragment.getListView().getChildAt(position - listFragment.getListView().getFirstVisiblePosition());

        if(listFragment.getListView() != null && listFragment != null && view != null  && contact != null) {
            
        	holder.displayNameView.setText(contact.getName());
            // Fades the new name in from 10% to full opacity over 200 ms.
            Animation anim = new AlphaAnimation(0.1f, 1.0f);
            anim.setDuration(200);
            holder.displayNameView.setAnimation(anim);
            anim.startNow();
        }
    }

    /**
     * A raw AsyncTask: the first param must be the Integer position, which is handed back as the
     * result.
     */
    private class ContactLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return loadContactInBackground((Integer[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            updateItemOnResult((Integer)result);
        }


        private ZangiContact contact = null;
        private final String contactNumber;
        private final ConversationHolder holder;
        private final int position;
        public ContactLoadTask(String number, ConversationHolder holder, int position){
            this.contactNumber = number;
            this.holder = holder;
            this.position = position;
        }

        protected Integer loadContactInBackground(Integer... params) {
            try {
                // A failed lookup is only logged. The position is still returned, so onPostExecute
                // runs with contact still null.
                ZangiContact loadedContact = NotificationController.getInstance2().getContactService().getContactByNumber(contactNumber);

                if (loadedContact != null) {
                    contact = loadedContact;
                    // The loaded contact is passed back to the contact service under the same
                    // number.
                    NotificationController.getInstance2().getContactService().putContact(contactNumber, loadedContact);
                }
            } catch (Exception ex) {
                Logger.error("ForwardHistoryAdapter", ex.getMessage());
            }

            return params[0].intValue();
        }

        protected void updateItemOnResult (Integer position) {
            updateItem(position, contact, holder, contactNumber);
        }
    }
}
