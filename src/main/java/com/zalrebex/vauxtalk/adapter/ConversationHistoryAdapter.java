/*
 * Backs a conversation list in which each row shows the last message of an SmsConversation, its
 * time, a delivery-status icon, a display name with avatar, and a badge counting the outgoing
 * messages stored for that conversation's jid. Rows reuse a ConversationStatusViewHolder kept as
 * the view tag. When no contact matches the display number, getView shows a provisional name and
 * starts a ContactLoadTask. The task's result returns on the UI thread through updateItem, which
 * only writes to the holder while the fragment is alive and the row's position is still laid out.
 * The backing list is refilled wholesale by update, or at its head by updateSingleItem.
 */
package com.zalrebex.vauxtalk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.model.HtmlImageGetter;
import com.zalrebex.vauxtalk.screens.conversations.ConversationStatusViewHolder;
import com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader;
import com.zalrebex.vauxtalk.screens.sms.ConversationHistoryFragment;
import com.zalrebex.vauxtalk.util.DateTimeUtils;
import com.zalrebex.vauxtalk.util.SmileyParser;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.audio.ProfileManager;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.zalrebex.zangi.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ConversationHistoryAdapter extends BaseAdapter {
    /**
     * Only assigned in the constructor; update and updateSingleItem clear and refill it, so the
     * adapter never keeps a reference to a caller's list.
     */
    private List<SmsConversation> zangiChats;
    private Drawable defaultAvatar;

    /**
     * Looked up from the singleton on every call; getView uses it once per bound row for the badge
     * count.
     */
    protected StorageService getStorageService() {
    	return NotificationController.getInstance2().getStorageService();
    }
    private ConversationHistoryFragment listFragment;

    public Activity context;

	private Resources res;
	private String zipCode;

    /**
     * The context is cast to Activity, so callers must pass an Activity; getView uses its layout
     * inflater. The zip code read here, with an empty default, is what ContactLoadTask uses to
     * reduce a chat id to a dialable number.
     */
    public ConversationHistoryAdapter(ConversationHistoryFragment listFragment, Context mContext) {
        context = (Activity) mContext;
        zangiChats = new ArrayList<SmsConversation>();
        res = mContext.getResources();
        defaultAvatar = res.getDrawable(R.drawable.chat_default_avatar);
        this.listFragment = listFragment;
        avatarInitialLoader = new ContactAvatarLoader(mContext,R.drawable.chat_default_avatar);
        zipCode = NotificationController.getInstance2().getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
    }

    @Override
    public int getCount() {
        return zangiChats.size();
    }

    @Override
    public Object getItem(int position) {
        return zangiChats.get(position);
    }

    private ContactAvatarLoader avatarInitialLoader = null;

    @Override
    public long getItemId(int position) {
        // Derived from SmsConversation.hashCode, so two conversations with equal hashes report the
        // same id.
        return zangiChats.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        ConversationStatusViewHolder holder;
        if (v == null) {
            v = context.getLayoutInflater().inflate(R.layout.conversation_history_item, null);
            holder = new ConversationStatusViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ConversationStatusViewHolder) v.getTag();
        }

        SmsConversation chat = zangiChats.get(position);
        ZangiMessage message = chat.getLastMessage();
        holder.dataText.setText(DateTimeUtils.formatChatTime(message.getTime(), context));
        switch (message.getMsgTypeOrdinal()) {
            case ZangiMessage.MESSAGE_TYPE_TEXT: {
                String msg = message.getMsg();
                // Long text is shortened before smiley replacement: a 60-character message becomes
                // its first 49 characters followed by "...", 52 characters in all.
                if (msg.length() > 49){
                    msg = msg.substring(0, 49) + "...";
                }
                String smile = SmileyParser.replaceSmileys(msg);
                // The smiley-replaced string is parsed as HTML, with HtmlImageGetter supplying
                // drawables for any img tags; a null result shows the empty text instead.
                holder.lastMessage.setText(smile == null ? StringUtils.getEmptyText() : Html.fromHtml(smile, new HtmlImageGetter(res, true),null));
                break;
            }
            case ZangiMessage.MESSAGE_TYPE_IMAGE: {
                holder.lastMessage.setText(R.string.image_message);
                break;
            }
            case ZangiMessage.MESSAGE_TYPE_LOCATION: {
                holder.lastMessage.setText(R.string.location_message);
                break;
            }
            case ZangiMessage.MESSAGE_TYPE_VOICE: {
                holder.lastMessage.setText(R.string.audio_message);
                break;
            }
            case ZangiMessage.MESSAGE_TYPE_VIDEO: {
                holder.lastMessage.setText(R.string.video_message);
                break;
            }
            case ZangiMessage.MESSAGE_TYPE_FILE: {
                holder.lastMessage.setText(R.string.file_message);
                break;
            }
            case ZangiMessage.MESSAGE_TYPE_STICKER: {
                holder.lastMessage.setText(R.string.sticker_message);
                break;
            }
        }
        showLastMessageStatus(holder, message);

		// Runs on the UI thread for every bind, before the dirty check, although only the
		// non-dirty branch reads the result.
		ZangiContact c = NotificationController.getInstance2().getContactService().getContactByNumber(
				chat.getDisplayNumber());
        // Dirty conversations skip all name lookups and show the raw display number with the app
        // icon; clean ones resolve a contact, or fall back to a profile plus a background lookup.
        if (!chat.isDirty()) {
        	
        	if (c != null) {
        		holder.displayName.setText(c.getName());
        		avatarInitialLoader.loadImage(c, holder.profilePic, R.drawable.chat_default_avatar);
        	} else {
                
                Profile temp = NotificationController.getInstance2().getProfileService().getProfileByName(chat.getDisplayNumber());

                holder.displayName.setText(ProfileManager.resolveDisplayName(temp, chat.getDisplayNumber()));
                // A new task is created on each bind of an unmatched row. SERIAL_EXECUTOR runs
                // these tasks one at a time in submission order. The position passed as the
                // execute argument comes back from doInBackground as the row index for updateItem.
                new ContactLoadTask(chat.getDisplayNumber(), holder, position).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, position);
        		avatarInitialLoader.loadImage(chat.getDisplayNumber(), holder.profilePic, R.drawable.chat_default_avatar);
        	}
        	
        } else {
        	
            holder.displayName.setText(chat.getDisplayNumber());
        	
        	// Clears any background left on a recycled row before the icon bitmap is set.
        	holder.profilePic.setBackgroundResource(0);
        	//zangi_icon
        	Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.zangi_icon);
        	holder.profilePic.setImageBitmap(b);
        }

        int count;
            
        // Queried synchronously per row by jid; for example, 3 stored outgoing messages show a
        // badge of "3", and 0 hides the badge.
        List<ZangiMessage> messages = getStorageService().getOutgoingMessages(zangiChats.get(position).getJid());
        count = messages.size();
        
        String str = Integer.toString(count);

        if (count > 0) {
            holder.badge.setText(str);
            holder.badge.setVisibility(View.VISIBLE);
        } else {
            holder.badge.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Looks up a contact by XMPP id off the UI thread and stores it in the contact service under
     * the chat id. If there is no contact, it strips the chat id to digits using the zip code,
     * then fetches the matching profile and stores it, null or not. The holder and the chat id
     * captured at construction are handed back to updateItem.
     */
    private class ContactLoadTask extends AsyncTask<Integer, Void, Integer> {

		
		private final String chatId;
		private ZangiContact c = null;
		private final ConversationStatusViewHolder holder;
		private Profile p = null;
		private final int position;

		public ContactLoadTask(String string, ConversationStatusViewHolder holder, int position) {
			this.chatId = string;
			this.holder = holder;
			this.position = position;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				c = NotificationController.getInstance2().getContactService().getContactByXmpp(chatId);
				if (c != null) {
					NotificationController.getInstance2().getContactService().putContact(chatId, c);
				} else {
					String number = PhoneNumberUtils.getNumberDigits(chatId, zipCode);
					p = NotificationController.getInstance2().getProfileService().getProfileByNumber(number);
					NotificationController.getInstance2().getProfileService().putProfile(chatId, p);
				}
			} catch (Exception e) {
				Logger.error("ConversationHistoryAdapter",e.getMessage());
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(Integer result) {
			updateItem(result, c, p, holder, chatId);
		}
    	
    }

    
    public void update(List<SmsConversation> list) {
        zangiChats.clear();
        zangiChats.addAll(list);
        notifyDataSetChanged();
    }
    
    /**
     * Only triggers a rebind, which repeats the contact and profile lookups in getView for each
     * visible row.
     */
    public void updateContactNames() {
    	notifyDataSetChanged();
    }

    /**
     * result is an adapter position, mapped to a child index by subtracting the first visible
     * position: position 12 with row 10 first visible gives child 2. A null child means the row is
     * off-screen and nothing is written. A found contact's name fades in over 200 ms from 0.1 to
     * full alpha. Otherwise the name comes from the profile, with the chat id as a fallback
     * argument. Exceptions are logged as warnings.
     */
    public void updateItem(int result,ZangiContact c,Profile p, ConversationStatusViewHolder holder,String chatId) {
        try {
            if (listFragment == null || listFragment.isDestroyed()) {
                return;
            }
            if (listFragment.getListView().getChildAt(
                    result - listFragment.getListView().getFirstVisiblePosition()) == null) {
                return;
            }

            if (c != null) {
                holder.displayName.setText(c.getName());
                Animation anim = new AlphaAnimation(0.1f, 1.0f);
                anim.setDuration(200);
                holder.displayName.setAnimation(anim);
                anim.startNow();
            } else {
                holder.displayName.setText(ProfileManager.resolveDisplayName(p,chatId));
            }
        } catch (Exception e) {
                           Logger.warn("ConversationHistoryAdapter",e.getMessage());
        }
    }

    /**
     * Incoming messages get no icon. For outgoing ones: failed, not uploaded, not downloaded or
     * not sent show "trying". If unread, sent shows "trying" and server-delivered shows "sent".
     * Otherwise user-delivered shows "delivered". Seen then overrides any of these.
     */
    private void showLastMessageStatus(ConversationStatusViewHolder holder, ZangiMessage message) {
        if (!message.isIncoming()) {
            // Cleared first so that a recycled row keeps no old icon when no branch below matches,
            // for example an unread message in user-delivered state.
            holder.statusIcon.setImageResource(0);
            if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED || message.getMsgStatus() == ZangiMessage.STATUS_NOT_UPLOADED || message.getMsgStatus() == ZangiMessage.STATUS_NOT_DOWNLOADED) {
            	holder.statusIcon.setImageResource(R.drawable.status_trying);
            } else if (message.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
            	holder.statusIcon.setImageResource(R.drawable.status_trying);
            } else if (message.isUnread()) {
                if (message.getMsgStatus() == ZangiMessage.STATUS_SENT) {
                	holder.statusIcon.setImageResource(R.drawable.status_trying);
                } else if (message.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED) {
                	holder.statusIcon.setImageResource(R.drawable.status_sent);
                }
            } else if (message.getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED) {
            	holder.statusIcon.setImageResource(R.drawable.status_delivered);
            }
            // Checked after the chain so it wins over every earlier choice; a seen message whose
            // status is failed still shows the seen icon.
            if (message.isSeen()) {
            	holder.statusIcon.setImageResource(R.drawable.status_seen);
            }
        } else {
        	holder.statusIcon.setImageResource(0);
        }
    }

    /**
     * Replaces the entry at index 0 with m and keeps the rest in order: [A, B, C] becomes [m, B,
     * C]. An empty list becomes [m].
     */
    public void updateSingleItem(SmsConversation m) {
        ArrayList<SmsConversation> newArra = new ArrayList<SmsConversation>();
        newArra.add(m);
        for (int i = 1; i < zangiChats.size(); ++i) {
            newArra.add(zangiChats.get(i));
        }
        zangiChats.clear();
        zangiChats.addAll(newArra);
        notifyDataSetChanged();
    }
}
