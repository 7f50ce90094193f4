/*
 * Reads and writes chat messages, per-chat settings, group chat names and group membership in the
 * SQLite tables conversations, chat_settings, group_chat and chat_members, reached through the
 * AppDatabaseHelper singleton. Each conversations row becomes a ZangiMessage or ZangiMessageFile
 * through readMessage, which the list and lookup methods call once per row. Conversation summaries
 * group conversations by chatWith and take an unread count from getUnreadCountFrom. For group rows
 * they hand off to getGroupChat, which loads members through loadChatMembers. Each database call
 * stores its handle in the shared database field, closes any cursor in a finally block, and logs
 * caught exceptions, so failures come back as null, empty, partial or zero results, or as false
 * from saveChatSettings.
 */
package com.zalrebex.zangi.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.core.db.AppDatabaseHelper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.SmsSession;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.zalrebex.zangi.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationDao {
    private static final String TAG = ConversationDao.class.getSimpleName();
    /**
     * Projection that readMessage depends on: every query whose rows pass through readMessage asks
     * for these columns or for all columns, because readMessage reads each of them by name.
     */
    public final String[] conversationColumns = new String[]{"_id","chatWith","date","msgFrom","msgTo","message",
            "extra","info","type","file_size","file_duration","msgId","isDelivered","isIncoming","isUnread","status",
            "isGroup","seen","seenDelivered"};
    /**
     * Projection for group_chat. getGroupChat reads only name from it and matches rows on a jid
     * column that is not in this list.
     */
    public final String[] groupChatColumns = new String[]{"id", "name","type"};
    /**
     * Projection for chat_settings. getChatSettings reads background and notification, and treats
     * any nonzero notification value as enabled.
     */
    public final String[] chatSettingsColumns = new String[]{"id", "jid", "background", "notification"};
    /**
     * Projection for chat_members, which holds one row per member of a group chat. loadChatMembers
     * filters on chatjid and reads memberjid.
     */
    public final String[] chatMemberColumns = new String[]{"chatjid","memberjid"};

    /**
     * Used only to reach the AppDatabaseHelper singleton on each call.
     */
    private Context context;
    /**
     * Shared handle that is reassigned by every method that touches the database, so it holds
     * whatever the most recent call fetched. Nested calls also replace it partway through the
     * outer method: getChatSettings inside saveChatSettings, loadChatMembers inside getGroupChat,
     * and getGroupChat or getUnreadCountFrom inside the conversation builders.
     */
    private SQLiteDatabase database;

    public ConversationDao(Context context) {
        this.context = context;
    }

    /**
     * Builds one message from the cursor's current row without moving the cursor. Image, video,
     * voice and file types become ZangiMessageFile, so callers such as getFileMessagesOfTypes can
     * cast the result; every other type becomes a plain ZangiMessage. Integer flag columns become
     * true only when equal to 1, so 0, NULL or any other value reads as false.
     */
    private ZangiMessage readMessage(Cursor cursor) {
        // Indexes are looked up by name for each row, so column order in the projection does not
        // matter, but every name here must be in it.
        int idIndex = cursor.getColumnIndex("_id");
        int dateIndex = cursor.getColumnIndex("date");
        int chatWithIndex = cursor.getColumnIndex("chatWith");
        int msgFromIndex = cursor.getColumnIndex("msgFrom");
        int msgToIndex = cursor.getColumnIndex("msgTo");
        int messageIndex = cursor.getColumnIndex("message");
        int extraIndex = cursor.getColumnIndex("extra");
        int infoIndex = cursor.getColumnIndex("info");
        int typeIndex = cursor.getColumnIndex("type");
        int fileSizeIndex = cursor.getColumnIndex("file_size");
        int fileDurationIndex = cursor.getColumnIndex("file_duration");
        int msgIdIndex = cursor.getColumnIndex("msgId");
        int isDeliveredIndex = cursor.getColumnIndex("isDelivered");
        int isUnreadIndex = cursor.getColumnIndex("isUnread");
        int statusIndex = cursor.getColumnIndex("status");
        int isIncomingIndex = cursor.getColumnIndex("isIncoming");
        int isGroupIndex = cursor.getColumnIndex("isGroup");
        int seenIndex = cursor.getColumnIndex("seen");
        int seenDeliveredIndex = cursor.getColumnIndex("seenDelivered");
        // Type is read first because it decides which class to create.
        int type = cursor.getInt(typeIndex);
        ZangiMessage zangiMessage;
        // these message types carry a file; for outgoing ones the local path is kept in "extra"
        if (type == ZangiMessage.MESSAGE_TYPE_IMAGE || type == ZangiMessage.MESSAGE_TYPE_VIDEO || type == ZangiMessage.MESSAGE_TYPE_VOICE || type == ZangiMessage.MESSAGE_TYPE_FILE) {
            zangiMessage = new ZangiMessageFile();
            // Only outgoing file messages get a file path. Incoming ones leave it unset, but both
            // kinds still receive the raw extra value further down.
            if (cursor.getInt(isIncomingIndex) == 0) {
                ((ZangiMessageFile) zangiMessage).setFilePath(cursor.getString(extraIndex));
            }
        } else {
            zangiMessage = new ZangiMessage();
        }
        // The same integer that saveMessage stores through getMsgTypeOrdinal is turned back into
        // the message type here.
        zangiMessage.setMsgTypeByInt(type);
        zangiMessage.setId(Long.valueOf(cursor.getLong(idIndex)));
        zangiMessage.setTime(Long.valueOf(cursor.getLong(dateIndex)));
        zangiMessage.setChat(cursor.getString(chatWithIndex));
        zangiMessage.setFrom(cursor.getString(msgFromIndex));
        zangiMessage.setTo(cursor.getString(msgToIndex));
        zangiMessage.setMsg(cursor.getString(messageIndex));
        zangiMessage.setExtra(cursor.getString(extraIndex));
        zangiMessage.setMsgInfo(cursor.getString(infoIndex));
        zangiMessage.setMsgId(cursor.getString(msgIdIndex));
        zangiMessage.setFileDuration(cursor.getInt(fileDurationIndex));
        // saveMessage writes these flags as 1 or 0, so a saved message reads back with the same
        // booleans.
        zangiMessage.setDelivered(1 == cursor.getInt(isDeliveredIndex));
        zangiMessage.setUnread(1 == cursor.getInt(isUnreadIndex));
        zangiMessage.setStatus(cursor.getInt(statusIndex));
        zangiMessage.setFileSize(cursor.getInt(fileSizeIndex));
        zangiMessage.setIncoming(1 == cursor.getInt(isIncomingIndex));
        zangiMessage.setGroup(1 == cursor.getInt(isGroupIndex));
        zangiMessage.setSeen(1 == cursor.getInt(seenIndex));
        zangiMessage.setSeenDelivered(1 == cursor.getInt(seenDeliveredIndex));
        return zangiMessage;
    }

    /**
     * Returns one group's members keyed by full member jid; the map is empty if the group has none
     * or the query fails. A contact found by the contact service is used when one exists;
     * otherwise a dummy contact is named and numbered by the stripped phone. Either way, the
     * display number is set to that phone, which also changes the contact object returned by the
     * service.
     */
    private Map<String,ZangiContact> loadChatMembers(String chatJid) {
        Map<String,ZangiContact> res = new HashMap<>();
        Cursor cursor = null;
        try {
            // The handle is fetched again from the helper singleton rather than kept from the
            // calling method.
            database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            String selection = "(chatjid = ?)";
            if (database != null) {
                // One bound argument. The trailing null limit means every member row is returned.
                cursor = database.query("chat_members", chatMemberColumns, selection, new String[]{chatJid}, null, null, null, null);
                if(cursor != null){
                    if (cursor.moveToFirst()) {
                        do{
                            String zangiMemberJid = cursor.getString(cursor.getColumnIndex("memberjid"));
                            // The stripped jid serves as the contact lookup key, the fallback name
                            // and the single number.
                            String zangiMemberPhone = PhoneNumberUtils.stripHawkDomain(zangiMemberJid);
                            // One lookup per member row, so a group of n members makes n calls to
                            // the contact service.
                            ZangiContact zangiContact = ServiceEngine.getInstance().getContactService().getContactByNumber(zangiMemberPhone);
                            if (zangiContact == null) {
                                zangiContact = new ZangiContact();
                                zangiContact.setDummy(true);
                                zangiContact.setName(zangiMemberPhone);
                                ZangiNumber number = new ZangiNumber();
                                number.setNumber(zangiMemberPhone);
                                ArrayList<ZangiNumber> n = new ArrayList<>();
                                n.add(number);
                                zangiContact.setNumbers(n);
                            }
                            zangiContact.setDisplayNumber(zangiMemberPhone);
                            // If a memberjid appears twice in the rows, only the contact from the
                            // later row is kept.
                            res.put(zangiMemberJid,zangiContact);
                        }while (cursor.moveToNext());
                    }
                }
            }

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Builds the summary of one chat from the first row of conversations grouped by chatWith and
     * ordered by _id descending. Returns null when the table is empty or reading fails. Unread
     * count, name, number, date and dummy contact follow the same rules as
     * getConversationHistoryList. Group rows are replaced by whatever getGroupChat returns, and
     * that can be null when group_chat has no row for the jid.
     */
    public SmsConversation getLastConversation() {
        SmsConversation conv = null;
        Cursor cursor = null;
        try {
            database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            if (database != null) {
                // All columns are selected so readMessage finds every name it looks up.
                String[] columns = new String[]{"*"};
                String groupBy = "chatWith";
                String orderBy = "_id DESC";
                // GROUP BY yields one row per chatWith value; only the first of those rows is used
                // here.
                cursor = database.query("conversations", columns, null, null, groupBy, null, orderBy);

                if (cursor != null) {
                    // Zip code from configuration; it is passed only to getRealNumber for a
                    // non-null contact.
                    String zipcode = ServiceEngine.getInstance().getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");

                    if (cursor.moveToFirst()) {
                        ZangiMessage mess = readMessage(cursor);
                        // Raw isUnread value of this row. It becomes the count only for an
                        // incoming row that is not marked unread.
                        int unreadFrom = cursor.getInt(cursor.getColumnIndex("isUnread"));

                        // Unread count rules: an outgoing last message gives 0. An incoming one
                        // still marked unread triggers a full count of unread rows whose msgFrom
                        // equals the chat jid. Otherwise the row's own isUnread value is used,
                        // which is 0 for rows that saveMessage wrote with isUnread false.
                        int unreadTemp;
                        if (!mess.isIncoming()) {
                            unreadTemp = 0;
                        } else if (mess.isUnread()) {
                            unreadTemp = getUnreadCountFrom(mess.getChat());
                        } else {
                            unreadTemp = unreadFrom;
                        }

                        conv = new SmsConversation();
                        conv.setJid(mess.getChat());
                        conv.setUnreadCount(unreadTemp);
                        conv.setLastMessage(mess);
                        if (!mess.isGroup()) {
                            // Example: a stripped chat that parses as a number, such as 12345,
                            // becomes +12345. The system chat name, matched ignoring case, is
                            // replaced by its fixed spelling and marks the conversation as a
                            // system account. Any other text is kept as it is.
                            String chat = PhoneNumberUtils.stripHawkDomain(mess.getChat());
                            boolean systemAccount = false;
                            if (StringUtils.parseLong(chat, -1L) != -1L) {
                                chat = "+"+chat;
                            } else if (chat.equalsIgnoreCase("examplechat")) {
                                chat = "ExampleChat";
                                systemAccount = true;
                                conv.setSystemAccount(systemAccount);
                            }

                            // no contact is looked up here, so a dummy contact is always built
                            ZangiContact contact = null;
                            // With contact null, name and number both fall back to the adjusted
                            // chat text, for example +12345.
                            String contactName = null != contact ? contact.getName() : chat;
                            String number = null != contact ? contact.getRealNumber(chat, zipcode) : chat;

                            // For a chat that is not numeric, the name is the chat text itself.
                            if (StringUtils.parseLong(chat, -1L) == -1L) {
                                contactName = chat;
                            }

                            Long id = null != contact ? contact.getExtId() : null;
                            conv.setName(contactName);
                            conv.setNumber(number);
                            // The conversation date is the last message time, which Date takes as
                            // epoch milliseconds.
                            Date time = new Date(mess.getTime().longValue());
                            conv.setDate(time);
                            if (null == contact) {
                                // The dummy uses the derived number as its name, its display
                                // number and the single entry in its number list, so a numeric
                                // chat shows as +12345 in every place.
                                ZangiContact dummy = new ZangiContact();
                                dummy.setDummy(true);
                                dummy.setName(number);
                                dummy.setDisplayNumber(number);
                                ZangiNumber n = new ZangiNumber();
                                n.setNumber(number);
                                ArrayList<ZangiNumber> ns = new ArrayList<>();
                                ns.add(n);
                                dummy.setNumbers(ns);
                                conv.setContact(dummy);
                            }
                            else {
                                if (id != null) {
                                    conv.setContactId(id);
                                }
                                conv.setContact(contact);
                            }
                            // Set to one-to-one explicitly; group conversations get their flag
                            // from getGroupChat instead.
                            conv.setGroup(false);
                        } else {
                            // Replaces the object built above, so the jid, unread count and last
                            // message set there are dropped. getGroupChat builds a new
                            // SmsConversation with only jid, name, group flag and members.
                            conv = getGroupChat(mess.getChat());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return conv;
    }

    /**
     * Returns messages whose text starts with the search string or has it right after a space,
     * newest first. Returns null only when search is null, and an empty or partial list on
     * failure.
     */
    public List<ZangiMessage> searchMessages(String search) {
        Cursor cursor = null;
        List<ZangiMessage> messageList = null;
        if (search != null) {
            messageList = new ArrayList<>();
            try {
                database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
                String newSearch = " like ? ";
                // LIKE wildcards in the search text are escaped with '!'
                if (search.contains("%") || search.contains("_")) {
                    newSearch = newSearch + " escape '!' ";
                    search = search.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_");
                }
                // matches text at the start of the message or at the start of any word
                String selection = "(message" + newSearch + " OR message" + newSearch + ")";
                if (database != null) {
                    // Example: for cat the two arguments are cat% and % cat%, so "cats here" and
                    // "my cat" match but "bobcat" does not. SQLite LIKE ignores case for ASCII
                    // letters.
                    cursor = database.query("conversations", conversationColumns, selection, new String[]{search + "%", "% " + search + "%"}, null, null, "date ASC", null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                ZangiMessage message = readMessage(cursor);
                                // Rows come oldest first and each is inserted at index 0, so the
                                // returned list runs newest first.
                                messageList.add(0, message);
                            } while (cursor.moveToNext());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return messageList;
    }

    /**
     * Returns up to count messages of one chat, skipping the page newest rows, ordered oldest to
     * newest; returns null when chatWith is null. page is used as the row offset itself and is not
     * multiplied by count.
     */
    public List<ZangiMessage> getMessagesPage(String chatWith, int count, int page) {
        Cursor cursor = null;
        List<ZangiMessage> messageList = null;
        if (chatWith != null) {
            messageList = new ArrayList<>();
            try {
                database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
                String selection = "(chatWith = ?)";
                // SQL limit in the form "offset,count"
                String limit = page + "," + count;
                if (database != null) {
                    // With page 20 and count 10, the limit 20,10 fetches the 21st to 30th newest
                    // rows by date; inserting each at index 0 puts them oldest first.
                    cursor = database.query("conversations", conversationColumns, selection, new String[]{chatWith}, null, null, "date DESC", limit);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                ZangiMessage message = readMessage(cursor);
                                messageList.add(0, message);
                            } while (cursor.moveToNext());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return messageList;
    }

    /**
     * Loads a chat's messages from a known row id, falling back to an offset page. With messageId
     * 0 or above, every row whose _id is at or above it is fetched with no limit. With a negative
     * messageId, the offset page applies straight away. The list is ordered oldest to newest by
     * date, and is null when chatWith is null.
     */
    public List<ZangiMessage> getMessagesFromId(String chatWith, int count, int page, long messageId) {
        List<ZangiMessage> messageList = null;
        if (chatWith != null) {
            messageList = new ArrayList<>();
            Cursor cursor = null;
            try {
                database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
                String selection = "(chatWith = ? AND _id>= " + messageId + " )";
                String limit = null;
                // A limit is set only for a negative messageId; otherwise the id filter alone
                // bounds the first query.
                if(messageId < 0) {
                    limit = page + "," + count;
                }
                if (database != null) {
                    cursor = database.query("conversations", conversationColumns, selection, new String[]{chatWith}, null, null, "date DESC", limit);

                    // too few messages since the given id: fall back to a normal page
                    if (messageId >= 0 && cursor != null && cursor.getCount() < count) {
                        // Closed before the variable is overwritten, because the finally block can
                        // close only the cursor it ends up holding.
                        cursor.close();
                        limit = page + "," + count;
                        selection = "(chatWith = ?)";
                        cursor = database.query("conversations", conversationColumns, selection, new String[]{chatWith}, null, null, "date DESC", limit);
                    }

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                ZangiMessage message = readMessage(cursor);
                                messageList.add(0, message);
                            } while (cursor.moveToNext());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return messageList;
    }

    /**
     * @param fileName if not null or empty, only messages whose info holds a file name starting with it are returned
     */
    public List<ZangiMessageFile> getFileMessagesOfTypes(String chatWith,String fileName, int ... types) {
        // Returns a chat's messages of any listed type, ordered by ascending _id; returns null
        // when chatWith is null. Each type must be one that readMessage maps to ZangiMessageFile.
        // Otherwise the cast throws, the error is logged, and the list keeps only the rows read
        // before it.
        Cursor cursor = null;
        List<ZangiMessageFile> messageList = null;
        if (chatWith != null) {
            messageList = new ArrayList<>();
            try {
                database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
                String typesString = "";
                // Builds one placeholder per type joined by or; for example, two types give "type
                // = ? or type = ?". With no types the parentheses end up empty, the query fails,
                // the error is logged and an empty list is returned.
                for (int i = 0; i < types.length; i++) {
                    if (i == (types.length - 1)) {
                        typesString += "type = ?";
                    } else {
                        typesString += "type = ? or ";
                    }
                }
                String selection = "";
                String[] selectionArgs;
                if (fileName != null && !fileName.isEmpty()) {
                    // Example: fileName rep gives the pattern %"fileName":"rep%"%, which matches
                    // info text with a fileName key whose quoted value begins with rep. A % or _
                    // inside fileName is not escaped, so it acts as a wildcard.
                    String s = '%' + "\"" +"fileName"+ "\":\"" + fileName + "%" + "\"" + '%';
                    selection = "(chatWith = ? and (" + typesString + ") and info like ?)";
                    selectionArgs = new String[types.length + 2];
                    // The pattern goes last, after chatWith at index 0 and the types at 1 to
                    // types.length; two types give [chatWith, t1, t2, pattern].
                    selectionArgs[types.length + 1] = s;
                } else {
                    selection = "(chatWith = ? and (" + typesString + "))";
                    selectionArgs = new String[types.length + 1];
                }
                selectionArgs[0] = chatWith;
                for (int x = 0; x < types.length; x++) {
                    // Types are bound as text; SQLite compares them with the integer type column
                    // after its usual type conversion.
                    selectionArgs[x + 1] = String.valueOf(types[x]);
                }
                if (database != null) {
                    // Rows come newest id first and are reversed by inserting at index 0, so the
                    // list runs by ascending _id.
                    cursor = database.query("conversations", conversationColumns, selection, selectionArgs, null, null, "_id DESC", null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                                ZangiMessageFile message;
                                do {
                                    message = (ZangiMessageFile) readMessage(cursor);
                                    messageList.add(0, message);
                                } while (cursor.moveToNext());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return messageList;
    }

    /**
     * Returns messages of types 1 and 2 in a chat, in ascending _id order. With isDownloaded true,
     * rows whose status is not-downloaded or failed are left out. Returns null when chatWith is
     * null. Rows must map to ZangiMessageFile in readMessage for the cast to hold.
     */
    public List<ZangiMessageFile> getFileMessagesForChat(String chatWith, boolean isDownloaded) {
        Cursor cursor = null;
        List<ZangiMessageFile> messageList = null;
        if (chatWith != null) {
            messageList = new ArrayList<>();
            try {
                database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
                String selection;
                if(isDownloaded){
                    // Status constants are concatenated into the SQL as numbers; only chatWith is
                    // bound.
                    selection = "(chatWith = ? and (type = 1 or type = 2) and status != " + ZangiMessage.STATUS_NOT_DOWNLOADED + " and status != " + ZangiMessage.STATUS_FAILED + ")";
                } else {
                    selection = "(chatWith = ? and (type = 1 or type = 2))";
                }
                if (database != null) {
                    cursor = database.query("conversations", conversationColumns, selection, new String[]{chatWith}, null, null, "_id DESC", null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            ZangiMessageFile message;
                            do {
                                message = (ZangiMessageFile) readMessage(cursor);
                                messageList.add(0, message);
                            } while (cursor.moveToNext());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return messageList;
    }

    /**
     * Inserts one new row into conversations. Nothing happens for a null message, and an insert
     * failure is only logged. Booleans are stored as 1 or 0, which matches the equality test with
     * 1 in readMessage.
     */
    public void saveMessage(ZangiMessage message) {
        if (message != null) {
            try {
                database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
                ContentValues args = new ContentValues();
                args.put("date", message.getTime());
                args.put("msgId", message.getMsgId());
                args.put("chatWith", message.getChat());
                args.put("msgFrom", message.getFrom());
                args.put("msgTo", message.getTo());
                args.put("message", message.getMsg());
                args.put("extra", message.getExtra());
                args.put("info", message.getMsgInfo());
                // Stores the type ordinal that readMessage hands back to setMsgTypeByInt.
                args.put("type", message.getMsgTypeOrdinal());
                args.put("file_size", message.getFileSize());
                args.put("isDelivered", message.isDelivered() ? 1 : 0);
                args.put("isUnread", message.isUnread() ? 1 : 0);
                args.put("status", message.getMsgStatus());
                args.put("isIncoming", message.isIncoming() ? 1 : 0);
                args.put("isGroup", message.isGroup() ? 1 : 0);
                args.put("seen", message.isSeen() ? 1 : 0);
                args.put("seenDelivered", message.isSeenDelivered() ? 1 : 0);
                // file_duration is written only for video messages; for other types the column
                // keeps its default, which readMessage reads back as an int.
                if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO) {
                    args.put("file_duration", message.getFileDuration());
                }
                database.insert("conversations", null, args);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Sets seen to 1 on every row with the given msgId. chatWith is only checked for null and is
     * not part of the match.
     */
    public void markSeen(String chatWith, String msgId) {
        if (chatWith != null) {
            try {
                database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
                ContentValues args = new ContentValues();
                args.put("seen", 1);
                database.update("conversations", args, "msgId=?", new String[]{msgId});
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Inserts or updates a chat's background and notification flag. It asks getChatSettings
     * whether a row exists for the jid, then inserts with the jid or updates by jid. Returns false
     * only when an exception was caught; an insert or update that changes nothing still returns
     * true.
     */
    public boolean saveChatSettings(SmsSession session) {
        try {
            database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues args = new ContentValues();
            args.put("background", session.getBackground());
            // The notification flag is stored as 1 or 0; getChatSettings reads any nonzero value
            // as enabled.
            int notif = 0;
            if (session.isNotificationEnabled()) {
                notif = 1;
            }
            args.put("notification", notif);
            SmsSession dbRes = getChatSettings(session.getJid());
            if (dbRes == null) {
                // The jid column is set only on the insert path; on the update path it is the key
                // in the where clause.
                args.put("jid", session.getJid());
                database.insert("chat_settings", null, args);
            } else {
                database.update("chat_settings", args, "jid=?", new String[]{session.getJid()});
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Builds one SmsConversation per distinct chatWith, ordered by the grouped row's _id
     * descending, and logs how long the whole run took. Unread count, name, number and dummy
     * contact follow the same rules as getLastConversation. Group rows are replaced by the
     * getGroupChat result, which is added to the list even when null. A failure stops the loop,
     * and the conversations built so far are returned.
     */
    public List<SmsConversation> getConversationHistoryList() {
        List<SmsConversation> res = new ArrayList<>();
        Cursor cursor = null;
        long startTime = System.currentTimeMillis();
        try {
            database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            String[] columns = new String[]{"*"};
            String groupBy = "chatWith";
            String orderBy = "_id DESC";
            String zipcode = ServiceEngine.getInstance().getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
            cursor = database.query("conversations", columns, null, null, groupBy, null, orderBy);
            // An empty table leaves moveToFirst false and the list empty.
            if (cursor.moveToFirst()) {
                do {
                    ZangiMessage record = readMessage(cursor);
                    // Raw isUnread value, used only when the incoming last message is not marked
                    // unread.
                    int unreadFrom = cursor.getInt(cursor.getColumnIndex("isUnread"));
                    int unreadTemp;
                    if (!record.isIncoming()) {
                        unreadTemp = 0;
                    } else if (record.isUnread()) {
                        // Runs one COUNT query per chat whose last row is incoming and unread, on
                        // top of the grouped query.
                        unreadTemp = getUnreadCountFrom(record.getChat());
                    } else {
                        unreadTemp = unreadFrom;
                    }
                    SmsConversation model = new SmsConversation();
                    model.setJid(record.getChat());
                    model.setUnreadCount(unreadTemp);
                    model.setLastMessage(record);
                    if (!record.isGroup()) {
                        String chat = PhoneNumberUtils.stripHawkDomain(record.getChat());
                        boolean systemAccount = false;
                        // Numeric chats get a leading +, so 12345 becomes +12345; the system chat
                        // name is normalised and flagged instead.
                        if (StringUtils.parseLong(chat, -1L) != -1L) {
                            chat = "+"+chat;
                        } else if (chat.equalsIgnoreCase("examplechat")) {
                            chat = "ExampleChat";
                            systemAccount = true;
                            model.setSystemAccount(systemAccount);
                        }

                        // no contact is looked up here, so a dummy contact is always built
                        ZangiContact contact = null;
                        String contactName = null != contact ? contact.getName() : chat;
                        String number = null != contact ? contact.getRealNumber(chat, zipcode) : chat;

                        if (StringUtils.parseLong(chat, -1L) == -1L) {
                            contactName = chat;
                        }

                        Long id = null != contact ? contact.getExtId() : null;
                        model.setName(contactName);
                        model.setNumber(number);
                        Date time = new Date(record.getTime().longValue());
                        model.setDate(time);
                        if (null == contact) {
                            // As in getLastConversation, the dummy carries the derived number as
                            // name, display number and sole number entry.
                            ZangiContact dummy = new ZangiContact();
                            dummy.setDummy(true);
                            dummy.setName(number);
                            dummy.setDisplayNumber(number);
                            ZangiNumber n = new ZangiNumber();
                            n.setNumber(number);
                            ArrayList<ZangiNumber> ns = new ArrayList<>();
                            ns.add(n);
                            dummy.setNumbers(ns);
                            model.setContact(dummy);
                        }
                        else {
                            if (id != null) {
                                model.setContactId(id);
                            }
                            model.setContact(contact);
                        }
                        model.setGroup(false);
                    } else {
                        // Replaces the model built above, dropping its unread count and last
                        // message, and may add null if group_chat has no row for this jid.
                        model = getGroupChat(record.getChat());
                    }
                    res.add(model);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The logged duration covers the grouped query plus every nested count, group and member
        // lookup.
        long endTime = System.currentTimeMillis();
        Logger.debug(TAG, "!!!!!getConversationHistoryList Duration=" + (endTime - startTime));
        return res;
    }

    /**
     * Lists every outgoing message, across all chats, that is not yet marked delivered and whose
     * status is -1 or higher, oldest _id first.
     */
    public List<ZangiMessage> getUndeliveredMessages(String chatWith) {
        ZangiMessage message;
        List<ZangiMessage> res = new ArrayList<>();
        Cursor cursor = null;
        try {
            database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            // isDelivered <> 1 matches 0 but not NULL, because a comparison with NULL is never
            // true in SQL.
            String selection = "(isIncoming = 0 AND isDelivered <> 1 AND status >=-1)";
            if (database != null) {
                cursor = database.query("conversations", conversationColumns, selection, null, null, null, "_id");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            message = readMessage(cursor);
                            res.add(message);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Rewrites status, unread and delivered flags, file size, file duration and extra on every row
     * with the message's msgId; other columns keep their stored values. A failure is only logged.
     */
    public void updateMessage(ZangiMessage message) {
        try {
            database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues args = new ContentValues();
            args.put("status", message.getMsgStatus());
            // Android binds Boolean values from ContentValues as 1 or 0, which matches what
            // saveMessage writes.
            args.put("isUnread", message.isUnread());
            args.put("isDelivered", message.isDelivered());
            args.put("file_size", message.getFileSize());
            args.put("file_duration", message.getFileDuration());
            args.put("extra", message.getExtra());
            database.update("conversations", args, "msgId=?", new String[]{message.getMsgId()});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Sets seenDelivered to 1 on rows with this msgId, which drops them from getUnseenIncoming.
     * chatWith is only checked for null.
     */
    public void markSeenDelivered(String chatWith, String msgId) {
        if (chatWith != null) {
            try {
                database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
                ContentValues args = new ContentValues();
                args.put("seenDelivered", 1);
                database.update("conversations", args, "msgId=?", new String[]{msgId});
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Summary of one given chat, built with the same unread, name and contact rules as
     * getLastConversation. Returns null when chatWith is null, the chat has no rows or reading
     * fails. The chatWith filter leaves a single group, so GROUP BY collapses the chat's rows into
     * one.
     */
    public SmsConversation getConversationWith(String chatWith) {
        SmsConversation conv = null;
        Cursor cursor = null;
        if (chatWith != null) {
            try {
                database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
                if (database != null) {
                    String[] columns = new String[]{"*"};
                    String[] whereArgs = new String[]{chatWith};
                    String groupBy = "chatWith";
                    String orderBy = "_id DESC";
                    cursor = database.query("conversations", columns, "chatWith=?", whereArgs, groupBy, null, orderBy);

                    if (cursor != null) {
                        // Zip code from configuration; it reaches getRealNumber only for a
                        // non-null contact.
                        String zipcode = ServiceEngine.getInstance().getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");

                        if (cursor.moveToFirst()) {
                                ZangiMessage mess = readMessage(cursor);
                                int unreadFrom = cursor.getInt(cursor.getColumnIndex("isUnread"));

                                int unreadTemp;
                                if (!mess.isIncoming()) {
                                    unreadTemp = 0;
                                } else if (mess.isUnread()) {
                                    // Counts by msgFrom across the table, not only the rows read
                                    // here.
                                    unreadTemp = getUnreadCountFrom(mess.getChat());
                                } else {
                                    unreadTemp = unreadFrom;
                                }

                                conv = new SmsConversation();
                                conv.setJid(mess.getChat());
                                conv.setUnreadCount(unreadTemp);
                                conv.setLastMessage(mess);
                                if (!mess.isGroup()) {
                                    String chat = PhoneNumberUtils.stripHawkDomain(mess.getChat());
                                    boolean systemAccount = false;
                                    if (StringUtils.parseLong(chat, -1L) != -1L) {
                                        chat = "+"+chat;
                                    } else if (chat.equalsIgnoreCase("examplechat")) {
                                        chat = "ExampleChat";
                                        systemAccount = true;
                                        conv.setSystemAccount(systemAccount);
                                    }

                                    // no contact is looked up here, so a dummy contact is always built
                                    ZangiContact contact = null;
                                    String contactName = null != contact ? contact.getName() : chat;
                                    String number = null != contact ? contact.getRealNumber(chat, zipcode) : chat;

                                    if (StringUtils.parseLong(chat, -1L) == -1L) {
                                        contactName = chat;
                                    }

                                    Long id = null != contact ? contact.getExtId() : null;
                                    conv.setName(contactName);
                                    conv.setNumber(number);
                                    Date time = new Date(mess.getTime().longValue());
                                    conv.setDate(time);
                                    if (null == contact) {
                                        ZangiContact dummy = new ZangiContact();
                                        dummy.setDummy(true);
                                        dummy.setName(number);
                                        dummy.setDisplayNumber(number);
                                        ZangiNumber n = new ZangiNumber();
                                        n.setNumber(number);
                                        ArrayList<ZangiNumber> ns = new ArrayList<>();
                                        ns.add(n);
                                        dummy.setNumbers(ns);
                                        conv.setContact(dummy);
                                    }
                                    else {
                                        if (id != null) {
                                            conv.setContactId(id);
                                        }
                                        conv.setContact(contact);
                                    }
                                    conv.setGroup(false);
                                } else {
                                    conv = getGroupChat(mess.getChat());
                                }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return conv;
    }

    /**
     * Empties all four chat tables. Each delete runs on its own, so a failure partway leaves the
     * earlier tables emptied and the later ones untouched.
     */
    public void clearAll() {
        try {
            database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            if (database != null) {
                database.delete("conversations", null, null);
                database.delete("group_chat", null, null);
                database.delete("chat_settings", null, null);
                database.delete("chat_members", null, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Counts incoming rows still marked unread across all chats, and returns 0 on failure.
     * COUNT(*) always yields exactly one row, so moveToFirst always finds a row to read column 0
     * from.
     */
    public int getUnreadCount() {
        int count = 0;
        Cursor cursor = null;
        try {
            database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            if (database != null) {
                cursor = database.rawQuery("SELECT COUNT(*) FROM conversations WHERE  isUnread = 1 AND isIncoming = 1", null);
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * For a non-empty jid, removes the chat's messages, its group_chat row and its member rows.
     * The chat_settings row for the jid is kept, so its background and notification flag are found
     * again by getChatSettings if the chat returns.
     */
    public void deleteChat(String jid) {
        if (jid != null && !jid.equals("")) {
            try {
                database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
                if (database != null) {
                    database.delete("conversations", "chatWith = ?", new String[]{jid});
                    database.delete("group_chat", "jid = ?", new String[]{jid});
                    database.delete("chat_members","chatjid = ?", new String[]{jid});
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Lists every message across all chats with a negative status, oldest _id first. Outgoing
     * undelivered rows with status -1 also meet the getUndeliveredMessages filter, so the two
     * lists can overlap.
     */
    public List<ZangiMessage> getPendingMessages() {
        ZangiMessage message;
        List<ZangiMessage> res = new ArrayList<>();
        Cursor cursor = null;
        try {
            database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            String selection = "(status <0)";
            if (database != null) {
                cursor = database.query("conversations", conversationColumns, selection, null, null, null, "_id");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            message = readMessage(cursor);
                            res.add(message);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Deletes every row with this msgId; a null or empty id does nothing.
     */
    public void deleteMessage(String msgId) {
        if (msgId != null && !msgId.equals("")) {
            try {
                database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
                if (database != null) {
                    database.delete("conversations", "msgId = ?", new String[]{msgId});
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Counts rows still marked unread whose msgFrom is jid, across every chatWith value, and
     * returns 0 on failure. isIncoming is not part of this filter, unlike in getUnreadCount.
     */
    public int getUnreadCountFrom(String jid) {
        int count = 0;
        Cursor cursor = null;
        try {
            database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            if (database != null) {
                cursor = database.rawQuery("SELECT COUNT(*) FROM conversations WHERE  isUnread = 1 AND msgFrom = ?", new String[]{jid});
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Clears isUnread on every row sent by jid and returns how many rows changed; returns 0 for a
     * null jid or on failure. It uses the same msgFrom match as getUnreadCountFrom, so that count
     * drops to 0 after this call.
     */
    public int markAllReadFrom(String jid) {
        int res = 0;
        if (jid != null) {
            try {
                database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
                ContentValues args = new ContentValues();
                args.put("isUnread", 0);
                res = database.update("conversations", args, "msgFrom=?", new String[]{jid});
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
        return res;
    }

    /**
     * For rows with this msgId, sets isDelivered to 1, status to 2 and isUnread to 0. This removes
     * them from getUndeliveredMessages, getPendingMessages and the unread counts.
     */
    public void markDelivered(String msgId) {
        if (msgId != null) {
            try {
                database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
                ContentValues args = new ContentValues();
                args.put("isUnread", 0);
                args.put("status", 2);
                args.put("isDelivered", 1);
                database.update("conversations", args, "msgId=?", new String[]{msgId});
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Incoming messages of one chat whose seenDelivered is not 1, oldest _id first;
     * markSeenDelivered removes rows from this list. NULL seenDelivered values are left out by the
     * <> comparison.
     */
    public List<ZangiMessage> getUnseenIncoming(String chatWith) {
        ZangiMessage message;
        List<ZangiMessage> res = new ArrayList<>();
        Cursor cursor = null;
        try {
            database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            String selection = "(isIncoming = 1 AND seenDelivered <> 1 AND chatWith = ?)";
            if (database != null) {
                cursor = database.query("conversations", conversationColumns, selection, new String[]{chatWith}, null, null, "_id");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            message = readMessage(cursor);
                            res.add(message);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Incoming messages of one chat still marked unread, oldest _id first. This filters by
     * chatWith and isIncoming while getUnreadCountFrom filters by msgFrom, so the two can give
     * different totals.
     */
    public List<ZangiMessage> getUnreadIncoming(String chatWith) {
        ZangiMessage message;
        List<ZangiMessage> res = new ArrayList<>();
        Cursor cursor = null;
        try {
            database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            String selection = "(isIncoming = 1 AND isUnread = 1 AND chatWith = ?)";
            if (database != null) {
                cursor = database.query("conversations", conversationColumns, selection, new String[]{chatWith}, null, null, "_id");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            message = readMessage(cursor);
                            res.add(message);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Returns the message with this msgId, or null when msgId is null, no row matches or reading
     * fails. The loop reads every matching row and keeps the last one.
     */
    public ZangiMessage getMessageById(String msgId) {
        ZangiMessage message = null;
        Cursor cursor = null;
        if (msgId != null) {
            try {
                database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
                String selection = "(msgId = ?)";
                if (database != null) {
                    cursor = database.query("conversations", conversationColumns, selection, new String[]{msgId}, null, null, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                message = readMessage(cursor);
                            } while (cursor.moveToNext());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return message;
    }

    /**
     * Builds a group conversation from group_chat: jid, group flag and name, then the member map
     * from loadChatMembers. Returns null when jid is null, no group_chat row has this jid, or
     * reading fails. When several rows share the jid, the last row's name wins.
     */
    public SmsConversation getGroupChat(String jid) {

        SmsConversation res = null;
        Cursor cursor = null;
        if (jid != null) {
            try {
                database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
                String selection = "(jid = ?)";
                if (database != null) {
                    cursor = database.query("group_chat", groupChatColumns, selection, new String[]{jid}, null, null, null, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            res = new SmsConversation();
                            res.setGroup(true);
                            do {

                                res.setJid(jid);
                                res.setGroup(true);
                                res.setName(cursor.getString(cursor.getColumnIndex("name")));
                            } while (cursor.moveToNext());
                            // Members load through a second cursor while this one is still open;
                            // loadChatMembers also reassigns the shared database field.
                            Map<String,ZangiContact> members = loadChatMembers(jid);
                            res.setContacts(members);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return res;
    }

    /**
     * Returns the stored background and notification flag for jid, or null when jid is null,
     * nothing is stored or reading fails. saveChatSettings uses that null to choose insert over
     * update.
     */
    public SmsSession getChatSettings(String jid) {
        SmsSession res = null;
        Cursor cursor = null;
        try {
            if (jid != null) {
                database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
                String selection = "(jid = ?)";
                if (database != null) {
                    cursor = database.query("chat_settings", chatSettingsColumns, selection, new String[]{jid}, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            res = new SmsSession();
                            do {
                                res.setJid(jid);
                                res.setBackground(cursor.getString(cursor.getColumnIndex("background")));
                                // Any nonzero notification value counts as enabled; with several
                                // rows for the jid, the last one wins.
                                res.setNotificationEnabled(cursor.getInt(cursor.getColumnIndex("notification")) != 0);
                            } while (cursor.moveToNext());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }
}
