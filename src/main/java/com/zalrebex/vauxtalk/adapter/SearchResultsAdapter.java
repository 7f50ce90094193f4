/*
 * Shows search results as a mixed list of section headers, conversations, contacts and messages,
 * where each row's view type comes from the item's TypedItem type value. setData swaps in a new
 * result list along with the query to highlight. onCreateViewHolder picks a layout by type, and
 * onBindViewHolder hands each row to the bind method for its kind. Conversation and message rows
 * first resolve the sender name from cached contacts or profiles. When no contact is found, a
 * ContactLoadTask runs the lookup on the serial background executor and then calls
 * updateMessageSender, which writes the name only if the holder still shows the same position.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.listeners.ViewClickListener;
import com.zalrebex.vauxtalk.model.HtmlImageGetter;
import com.zalrebex.vauxtalk.screens.conversations.ConversationStatusViewHolder;
import com.zalrebex.vauxtalk.screens.conversations.ConversationViewHolder;
import com.zalrebex.vauxtalk.screens.conversations.SectionViewHolder;
import com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader;
import com.zalrebex.vauxtalk.screens.image.ContactViewHolder;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.DateTimeUtils;
import com.zalrebex.vauxtalk.util.SmileyParser;
import com.zalrebex.zangi.core.audio.ProfileManager;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.util.TypedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for search results: conversations, contacts and messages,
 * grouped under section headers.
 */
public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = SearchResultsAdapter.class.getCanonicalName();

    /**
     * Mixed row objects. Every element must implement TypedItem, because getItemViewType casts to
     * it. It must also be the class its type value implies, because onBindViewHolder casts on that
     * basis.
     */
    private List<Object> items = new ArrayList<>();
    private Context context;
    /**
     * Zip code from the config service, empty by default. ContactLoadTask uses it to reduce a
     * number key to the digits it looks a profile up by.
     */
    private String identityZipCode;
    private ContactAvatarLoader avatarLoader = null;
    private ViewClickListener itemListener;
    /**
     * These view type values must equal the values returned by the items' TypedItem types, since
     * onCreateViewHolder and onBindViewHolder switch on them.
     */
    private final int TYPE_CHATS_HEADER = 0;
    private final int TYPE_CONVERSATION = 1;
    private final int TYPE_OTHER_HEADER = 2;
    private final int TYPE_RESERVED_3 = 3;
    private final int TYPE_CONTACT = 4;
    private final int TYPE_MESSAGES_HEADER = 5;
    private final int TYPE_MESSAGE = 6;
    private final int TYPE_RESERVED_7 = 7;
    private final int TYPE_RESERVED_8 = 8;
    /**
     * Query from the last setData call; every highlighted name and text in a row is matched
     * against it.
     */
    private String highlightQuery;

    public SearchResultsAdapter(Context context, ViewClickListener listener) {
        this.context = context;
        setItemListener(listener);
        avatarLoader = new ContactAvatarLoader(context, R.drawable.chat_default_avatar);
        // Read once at construction, so a later change to the stored zip code is not seen by this
        // adapter.
        identityZipCode = NotificationController.getInstance().getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * ContactLoadTask calls this on completion with the position the task was started for.
     * Exceptions are logged rather than thrown, so a failed update leaves the row's current name
     * in place.
     */
    public void updateMessageSender(int position, ZangiContact contact, Profile profile, ConversationViewHolder holder, String key) {
        try {
            if (holder.itemView == null) {
                return;
            }

            // Holders are recycled while the lookup runs. If this holder now shows another row,
            // writing the name would put the wrong sender there, so the result is dropped.
            if (holder.getLayoutPosition() != position) {
                return;
            }

            // A found contact's name wins. Otherwise resolveDisplayName picks the shown name from
            // the profile, which may be null, and the raw key.
            String displayName = contact != null ? contact.getName() : ProfileManager.resolveDisplayName(profile, key);
            AppUtils.setHighlightedText(holder.displayName, displayName, highlightQuery, TextView.BufferType.SPANNABLE);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void setItemListener(ViewClickListener listener) {
        this.itemListener = listener;
    }

    /**
     * Replaces the first row with the given conversation and keeps the rest in order: for example,
     * [A, B, C] becomes [chat, B, C], and an empty list becomes [chat]. Each kept item is cast to
     * SmsConversation, so the list must hold only conversations when this is called.
     */
    public void updateConversation(SmsConversation chat) {
        List<SmsConversation> newItems = new ArrayList<>();
        newItems.add(chat);
        for (int i = 1; i < items.size(); i++) {
            newItems.add((SmsConversation) items.get(i));
        }
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Stores the given list itself rather than a copy, so changes the caller later makes to it
     * show on the next refresh. The string s becomes the highlight query.
     */
    public void setData(List<Object> data, String s) {
        this.items = data;
        this.highlightQuery = s;
        notifyDataSetChanged();
    }

    /**
     * A message row shows the time, a body summary and a sender name taken from the message's chat
     * id with its domain stripped.
     */
    private void bindMessageItem(ConversationViewHolder holder, int position, ZangiMessage message) {
        String messageTime = DateTimeUtils.formatMessageTime(message.getTime(), context);
        holder.dataText.setText(messageTime);

        bindMessageBody(holder, message, message.getMsgTypeOrdinal());

        String messageSender = PhoneNumberUtils.stripHawkDomain(message.getChat());
        // The sender "vauxtalk", in any letter case, is shown as is, with no contact or profile
        // lookup.
        if (messageSender.equalsIgnoreCase("vauxtalk")) {
            holder.displayName.setText(messageSender);
        } else {
            ZangiContact contact = NotificationController.getInstance().getContactService().getContactByNumber(messageSender);
            if (contact != null) {
                holder.displayName.setText(contact.getName());
            } else {
                Profile profile = NotificationController.getInstance().getProfileService().getProfileByName(messageSender);
                String displayName = ProfileManager.resolveDisplayName(profile, messageSender);
                holder.displayName.setText(displayName);

                int messagePosition = position;
                // The profile-based name is shown at once. This task may replace it when the
                // lookup for this position finishes.
                new ContactLoadTask(messageSender, holder, messagePosition).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, messagePosition);

            }
        }
    }

    /**
     * Builds a one-line preview of a message. Text runs through the smiley parser and
     * Html.fromHtml with image spans and is then highlighted; other message types show a fixed
     * string resource. Conversation rows also pass their holder here, so
     * ConversationStatusViewHolder must extend ConversationViewHolder.
     */
    private void bindMessageBody(ConversationViewHolder holder, ZangiMessage message, int messageTypeOrdinal) {
        switch (messageTypeOrdinal) {
            case ZangiMessage.MESSAGE_TYPE_TEXT: // text
                String htmlText = SmileyParser.replaceSmileys(message.getMsg());
                CharSequence sponnable = null;
                if (htmlText == null) {
                    sponnable = StringUtils.getEmptyString();
                } else {
                    sponnable = Html.fromHtml(htmlText, new HtmlImageGetter(context.getResources(), true), null);
                }

                AppUtils.setHighlightedText(holder.lastMessage, sponnable, highlightQuery, TextView.BufferType.SPANNABLE);
                break;
            case ZangiMessage.MESSAGE_TYPE_IMAGE: // image
                holder.lastMessage.setText(R.string.image_message);
                break;
            case ZangiMessage.MESSAGE_TYPE_LOCATION: // location
                holder.lastMessage.setText(R.string.location_message);
                break;
            case ZangiMessage.MESSAGE_TYPE_STICKER: // sticker
                holder.lastMessage.setText(R.string.sticker_message);
                break;
            case ZangiMessage.MESSAGE_TYPE_VIDEO: // video
                holder.lastMessage.setText(R.string.video_message);
                break;
            case ZangiMessage.MESSAGE_TYPE_VOICE: // voice
                holder.lastMessage.setText(R.string.voice_message);
                break;
            case ZangiMessage.MESSAGE_TYPE_FILE: // file
                // File messages are cast to ZangiMessageFile. Audio files get the audio label, and
                // any other extension type gets the generic file label.
                ZangiMessageFile fileMessage = (ZangiMessageFile) message;
                ZangiFileInfo fileInfo = fileMessage.getZangiFileInfo();
                if (fileInfo != null) {
                    FileExtensionType extensionType = ImageUtils.getFileExtensionType(fileInfo.getFileType());
                    switch (extensionType) {
                        case AUDIO:
                            holder.lastMessage.setText(R.string.audio_message);
                            break;
                        default:
                            holder.lastMessage.setText(R.string.file_message);
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A conversation row shows the last message's time, preview and status icon, the contact or
     * profile name with its avatar, and the unread badge.
     */
    private void bindConversationItem(ConversationStatusViewHolder holder, int position, SmsConversation conversation) {
        ZangiMessage message = conversation.getLastMessage();

        String messageTime = DateTimeUtils.formatMessageTime(message.getTime(), context);
        holder.dataText.setText(messageTime);

        bindMessageBody(holder, message, message.getMsgTypeOrdinal());
        bindConversationStatus(holder, message);

        String displayName = null;
        Bitmap avatarBitmap = null;

        // A dirty conversation skips all lookups and shows its display number with the app icon.
        // Otherwise the contact service is checked first.
        if (!conversation.isDirty()) {
            ZangiContact contact = NotificationController.getInstance().getContactService().getContactByNumber(conversation.getDisplayNumber());
            if (contact != null) {
                displayName = contact.getName();
                avatarLoader.loadImage(contact, holder.profilePic, R.drawable.chat_default_avatar);
                // The found contact is also stored on the conversation object.
                conversation.setContact(contact);
            } else {
                Profile profile = NotificationController.getInstance().getProfileService().getProfileByName(conversation.getDisplayNumber());
                displayName = ProfileManager.resolveDisplayName(profile, conversation.getDisplayNumber());
                // With no contact, the profile name shows now and a background lookup may refresh
                // it; the avatar is loaded by number instead of by contact.
                new ContactLoadTask(conversation.getDisplayNumber(), holder, position).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, position);

                avatarLoader.loadImage(conversation.getDisplayNumber(), holder.profilePic, R.drawable.chat_default_avatar);
            }
        } else {
            displayName = conversation.getDisplayNumber();
            // Clears any background left from a previous bind before the icon bitmap is set.
            holder.profilePic.setBackgroundResource(0);
            avatarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.zangi_icon);
            holder.profilePic.setImageBitmap(avatarBitmap);
        }

        AppUtils.setHighlightedText(holder.displayName, displayName, highlightQuery, TextView.BufferType.SPANNABLE);

        // Counts the unseen incoming messages of this jid. A count of 0 hides the
        // badge instead of showing "0".
        int unreadCount = NotificationController.getInstance().getChatService().getUnseenIncoming(conversation.getJid()).size();
        String unreadString = Integer.toString(unreadCount);
        if (unreadCount > 0) {
            holder.badge.setText(unreadString);
            holder.badge.setVisibility(View.VISIBLE);
        } else {
            holder.badge.setVisibility(View.GONE);
        }
    }

    /**
     * Outgoing only. A failed or unsent message shows "trying". A read message shows "delivered"
     * only for STATUS_USER_DELIVERED. An unread message shows "trying" when sent and "sent" when
     * server-delivered. Seen overrides all of these. Other statuses show no icon.
     * Incoming rows clear the icon.
     */
    private void bindConversationStatus(ConversationStatusViewHolder holder, ZangiMessage message) {
        if (!message.isIncoming()) {
            // Cleared first because several status branches set no icon, and a recycled holder
            // would otherwise keep the previous row's icon.
            holder.statusIcon.setImageResource(0);
            if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
                holder.statusIcon.setImageResource(R.drawable.status_trying);
            } else if (message.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
                holder.statusIcon.setImageResource(R.drawable.status_trying);
            } else if (!message.isUnread()) {
                if (message.getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED) {
                    holder.statusIcon.setImageResource(R.drawable.status_delivered);
                }
            } else {
                if (message.getMsgStatus() == ZangiMessage.STATUS_SENT) {
                    holder.statusIcon.setImageResource(R.drawable.status_trying);
                } else if (message.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED) {
                    holder.statusIcon.setImageResource(R.drawable.status_sent);
                }
            }

            if (message.isSeen()) {
                holder.statusIcon.setImageResource(R.drawable.status_seen);
            }
        } else {
            holder.statusIcon.setImageResource(0);
        }
    }

    /**
     * Contacts without an extId skip the loader and get the default avatar directly. The zangi
     * icon shows only for contacts where isZangi is true.
     */
    private void bindContactItem(ZangiContact contact, ContactViewHolder holder, int position) {
        if (contact.getExtId() != null) {
            avatarLoader.loadImage(contact, holder.avatarView, R.drawable.chat_default_avatar);
        } else {
            holder.avatarView.setImageResource(R.drawable.chat_default_avatar);
        }
        if (contact.isZangi()) {
            holder.zangiIcon.setVisibility(View.VISIBLE);
        } else {
            holder.zangiIcon.setVisibility(View.GONE);
        }

        // The contact name goes through the phone number formatter before it is highlighted.
        String displayNumber = AppUtils.formatPhoneNumber(contact.getName());
        AppUtils.setHighlightedText(holder.nameText, displayNumber, highlightQuery, TextView.BufferType.SPANNABLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the same count as getItemCount, for callers outside the RecyclerView.
     */
    public int getDataSize() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each item is cast to TypedItem, and its type value picks both the layout and the bind
        // path.
        TypedItem item = (TypedItem) items.get(position);
        return item.getType().getValue();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;

        View v;
        LayoutInflater inflater = null;
        // The three header types share one section layout and differ only in the title set in
        // onBindViewHolder.
        switch (viewType) {
            case TYPE_CONVERSATION:
                inflater = LayoutInflater.from(parent.getContext());
                v = inflater.inflate(R.layout.searched_conversation_history_item, parent, false);
                viewHolder = new ConversationStatusViewHolder(v);

                break;
            case TYPE_CONTACT:
                inflater = LayoutInflater.from(parent.getContext());
                v = inflater.inflate(R.layout.searched_contact_list_item, parent, false);
                viewHolder = new ContactViewHolder(v);
                break;
            case TYPE_CHATS_HEADER:
            case TYPE_OTHER_HEADER:
            case TYPE_MESSAGES_HEADER:
                inflater = LayoutInflater.from(parent.getContext());
                v = inflater.inflate(R.layout.section_list_tiem, parent, false);
                viewHolder = new SectionViewHolder(v);
                break;
            case TYPE_MESSAGE:
                inflater = LayoutInflater.from(parent.getContext());
                v = inflater.inflate(R.layout.searched_message_item, parent, false);
                viewHolder = new ConversationViewHolder(v);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Listeners are set on every bind and capture the position at bind time, which is the
        // index reported to itemListener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemListener.onItemClick(view, position);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                itemListener.onItemLongClick(view, position);
                // Returning true consumes the long click, so no click follows on release.
                return true;
            }
        });
        Object typedItem = items.get(position);
        // Dispatch goes by the holder's view type, which getItemViewType produced for this
        // position. The item here must be of the class its type value names, as the casts below
        // assume.
        switch (holder.getItemViewType()) {
            case TYPE_CONVERSATION:
                SmsConversation conversation = (SmsConversation) typedItem;
                bindConversationItem((ConversationStatusViewHolder) holder, position, conversation);
                break;
            case TYPE_CONTACT:
                ZangiContact contact = (ZangiContact) typedItem;
                bindContactItem(contact, (ContactViewHolder) holder, position);
                break;
            case TYPE_CHATS_HEADER:
                ((SectionViewHolder) holder).sectionName.setText(context.getString(R.string.chat_contacts));
                break;
            case TYPE_OTHER_HEADER:
                ((SectionViewHolder) holder).sectionName.setText(context.getString(R.string.other_contacts));
                break;
            case TYPE_MESSAGES_HEADER:
                ((SectionViewHolder) holder).sectionName.setText(context.getString(R.string.messages));
                break;
            case TYPE_MESSAGE:
                ZangiMessage message = (ZangiMessage) typedItem;
                bindMessageItem((ConversationViewHolder) holder, position, message);
                break;
        }
    }

    /**
     * Looks up the contact or profile for a number in the background
     * and then refreshes the sender name of the row.
     */
    private class ContactLoadTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Holder captured at start. It may be rebound to another row before the task ends, which
         * updateMessageSender checks.
         */
        private final ConversationViewHolder holder;
        private final String key;
        /**
         * Written in doInBackground and read in onPostExecute. It stays null when the lookups find
         * nothing or throw.
         */
        private ZangiContact contact = null;
        private Profile profile = null;
        private final int position;

        public ContactLoadTask(String id, ConversationViewHolder holder2, int position2) {
            key = id;
            holder = holder2;
            position = position2;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Runs off the main thread. The position passed to executeOnExecutor comes back as the
            // result, so onPostExecute knows which row the lookup was for.
            try {
                // A found contact is cached under the raw key, so the next bind finds it through
                // getContactByNumber(key).
                String extId = PhoneNumberUtils.addPlusPrefix(key);
                ZangiContact contact2 = NotificationController.getInstance().getContactService().getPhoneContactInfo(extId);
                if (contact2 != null) {
                    this.contact = contact2;
                    NotificationController.getInstance().getContactService().putContact(key, contact2);
                } else {
                    // Without a phone contact, the key is reduced to digits using the identity zip
                    // code and looked up as a profile. The result, even when null, is cached under
                    // the raw key.
                    String phoneNumber = PhoneNumberUtils.getNumberDigits(key, identityZipCode);
                    this.profile = NotificationController.getInstance().getProfileService().getProfileByNumber(phoneNumber);
                    NotificationController.getInstance().getProfileService().putProfile(key, profile);
                }
            } catch (Exception e) {
                // A failure is logged and the task still returns the position. onPostExecute then
                // runs, and the row falls back to resolveDisplayName with whatever was found.
                Logger.warning(TAG, e.getMessage());
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(Integer id) {
            // AsyncTask runs this on the main thread, where the views may be touched.
            applyResult(id);
        }

        protected void applyResult(Integer id) {
            // Hands the found contact or profile, either of which may be null, to the row update.
            updateMessageSender(id, contact, profile, holder, key);
        }
    }
}
