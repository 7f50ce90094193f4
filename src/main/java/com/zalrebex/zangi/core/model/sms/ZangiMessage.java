/*
 * Models one chat message for both JSON transport and local display. Jackson writes the message
 * fields in toJson, while fields marked @JsonIgnore hold local state such as read flags, the local
 * id and cached rendered text. A message can also be built from a raw JSON-like string by plain
 * substring search. The declaration order of MessageType doubles as the MESSAGE_TYPE_* int codes,
 * and getMsgStrictType maps type plus direction to a separate numbered range. toConfirmJson emits
 * a two-field object that carries the message id back to the sender.
 */
package com.zalrebex.zangi.core.model.sms;

import android.text.Spanned;

import com.zalrebex.zangi.core.enums.ContactListRow;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.TypedItem;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;

public class ZangiMessage implements TypedItem, Serializable, Comparable<ZangiMessage> {

	private static final String TAG = ZangiMessage.class.getSimpleName();

	/**
	 * These values equal the ordinals of the matching MessageType constants (TXT 0 through
	 * GROUP_REMOVE 9), and ZangiMessageFile compares them with getMsgTypeOrdinal(); reordering the
	 * enum would break that match.
	 */
	public static final int MESSAGE_TYPE_IMAGE = 1;
	public static final int MESSAGE_TYPE_VIDEO = 2;
	public static final int MESSAGE_TYPE_LOCATION = 3;
	public static final int MESSAGE_TYPE_VOICE = 4;
	public static final int MESSAGE_TYPE_STICKER = 5;
	public static final int MESSAGE_TYPE_FILE = 6;

    public static final int MESSAGE_TYPE_TEXT = 0;
    public static final int GROUP_CREATE = 7;
    public static final int GROUP_ADD = 8;
    public static final int GROUP_REMOVE = 9;

    /**
     * Strict codes start at 100 and give each type two neighbours: 100 + 2k for incoming and 101 +
     * 2k for outgoing, where k is the MessageType ordinal. For example, VIDEO (k = 2) gives 104
     * and 105.
     */
    public static final int MESSAGE_TYPE_STRICT_INCREMENT = 100;
    public static final int MESSAGE_TYPE_STRICT_TEXT_INCOMING = 100;
    public static final int MESSAGE_TYPE_STRICT_TEXT_OUTGOING = 101;
    public static final int MESSAGE_TYPE_STRICT_IMAGE_INCOMING = 102;
    public static final int MESSAGE_TYPE_STRICT_IMAGE_OUTGOING = 103;
    public static final int MESSAGE_TYPE_STRICT_VIDEO_INCOMING = 104;
    public static final int MESSAGE_TYPE_STRICT_VIDEO_OUTGOING = 105;
    public static final int MESSAGE_TYPE_STRICT_LOCATION_INCOMING = 106;
    public static final int MESSAGE_TYPE_STRICT_LOCATION_OUTGOING = 107;
    public static final int MESSAGE_TYPE_STRICT_VOICE_INCOMING = 108;
    public static final int MESSAGE_TYPE_STRICT_VOICE_OUTGOING = 109;
    public static final int MESSAGE_TYPE_STRICT_STICKER_INCOMING = 110;
    public static final int MESSAGE_TYPE_STRICT_STICKER_OUTGOING = 111;
    public static final int MESSAGE_TYPE_STRICT_FILE_INCOMING = 112;
    public static final int MESSAGE_TYPE_STRICT_FILE_OUTGOING = 113;
    public static final int MESSAGE_TYPE_STRICT_GROUP_CREATE_INCOMING = 114;
    public static final int MESSAGE_TYPE_STRICT_GROUP_CREATE_OUTGOING = 115;
    public static final int MESSAGE_TYPE_STRICT_GROUP_ADD_INCOMING = 116;
    public static final int MESSAGE_TYPE_STRICT_GROUP_ADD_OUTGOING = 117;
    public static final int MESSAGE_TYPE_STRICT_GROUP_REMOVE_INCOMING = 118;
    public static final int MESSAGE_TYPE_STRICT_GROUP_REMOVE_OUTGOING = 119;
    public static final int MESSAGE_TYPE_STRICT_COUNT = 18;


	/**
	 * These are not final, so they are not compile-time constants and cannot serve as switch case
	 * labels.
	 */
	public static int STATUS_NOT_SENT = -1;
	public static int STATUS_SENT = 0;
	public static int STATUS_SERVER_DELIVERED = 1;
	public static int STATUS_USER_DELIVERED = 2;
	public static int STATUS_VIEWED = 3;

	/**
	 * Negative codes below STATUS_NOT_SENT; ZangiMessageFile starts every instance at
	 * STATUS_UNKNOWN.
	 */
	public static int STATUS_NOT_UPLOADED = -2;
	public static int STATUS_NOT_DOWNLOADED = -3;// no downloaded
	public static int STATUS_FAILED = -4;
	public static int STATUS_COMPRESS = -5;
	public static int STATUS_UNKNOWN = -6;

	@JsonIgnore
	private byte[] img;
	/**
	 * Protected so ZangiMessageFile can read it directly, which it does in getFileRemotePath; this
	 * class has a setter for it but no getter.
	 */
	protected String fileRemotePath;
	private String from;
	/**
	 * Boxed, so it stays null until set; compareTo needs it to be non-null.
	 */
	private Long time;
	/**
	 * Defaults to an empty string, as alias below does, so a message from the no-argument
	 * constructor has non-null text and alias.
	 */
	private String msg = "";
	private String alias = "";
	private boolean internal;
	private boolean blocked;
	private String msgInfo;
	private String msgId;
	@JsonIgnore
	private boolean incoming;
	private String to;
	/**
	 * Set by setType(String) but unrelated to getType(), which always returns
	 * ContactListRow.ZANGI_MESSAGE.
	 */
	private String type;
	private int status;
	/**
	 * Defaults to TXT but becomes null when setMsgType or the string constructor gets an unknown
	 * type name.
	 */
	private MessageType msgType = MessageType.TXT;
	private long fileSize;
	@JsonIgnore
	private boolean seen;

	@JsonIgnore
	private boolean isGroup;
	@JsonIgnore
	private boolean isFirstInGroup;
	@JsonIgnore
	private boolean showDate;
	@JsonIgnore
	private long id;
	@JsonIgnore
	private boolean unread;

	@JsonIgnore
	private boolean seenDelivered;
	@JsonIgnore
	private boolean delivered;

	@JsonIgnore
	private String chat;
	@JsonIgnore
	private String extra;
	@JsonIgnore
	private int fileDuration;

	@JsonIgnore
	private transient Spanned mSpannedHtml = null;

	public ZangiMessage() {

	}

    /**
     * Pulls fields out of the string by plain text search, not a JSON parser. Each value is the
     * text after "key":" up to the next double quote, so an empty value stays empty; a field whose
     * key is missing keeps its default.
     */
    public ZangiMessage(String str) {
        try {
            String from_attr = "\"from\":\"";
            String msg_attr_from = "\"msg\":\"";
            String time_attr_from = "\"time\":\"";
            String msgInfo_attr_from = "\"msgInfo\":\"";
            String msgId_attr_from = "\"msgId\":\"";
            String alias_attr_from = "\"alias\":\"";
            String msgType_attr_from = "\"msgType\":\"";
            int from_index = 0;
            int end_index = 0;

            // msgId is read whenever its key is present, even when the "msg" key is missing.
            if (str.indexOf(msgId_attr_from) != -1) {
                from_index = str.indexOf(msgId_attr_from) + msgId_attr_from.length();
                end_index = str.indexOf("\"", from_index);
                msgId = str.substring(from_index, end_index);
            }

            // Every remaining field is read only when a "msg" key exists. For example,
            // {"msgId":"a1","msg":"hi","time":"5"} gives msgId a1, msg hi, time 5 and a null from.
            if (str.indexOf(msg_attr_from) != -1) {
                if (str.indexOf(from_attr) != -1) {
                    from_index = str.indexOf(from_attr) + from_attr.length();
                    end_index = str.indexOf("\"", from_index);
                    from = str.substring(from_index, end_index);
                }

                from_index = str.indexOf(msg_attr_from) + msg_attr_from.length();
                end_index = str.indexOf("\"", from_index);
                msg = str.substring(from_index, end_index);

                if (str.indexOf(time_attr_from) != -1) {
                    from_index = str.indexOf(time_attr_from) + time_attr_from.length();
                    end_index = str.indexOf("\"", from_index);
                    // Long.valueOf throws on non-digits such as "time":"abc". The catch then ends
                    // parsing, so the fields read before this point keep their values and the
                    // later ones keep their defaults.
                    time = Long.valueOf(str.substring(from_index, end_index));
                }

                if (str.indexOf(msgInfo_attr_from) != -1) {
                    from_index = str.indexOf(msgInfo_attr_from) + msgInfo_attr_from.length();
                    end_index = str.indexOf("\"", from_index);
                    msgInfo = str.substring(from_index, end_index);
                }

                if (str.indexOf(alias_attr_from) != -1) {
                    from_index = str.indexOf(alias_attr_from) + alias_attr_from.length();
                    end_index = str.indexOf("\"", from_index);
                    alias = str.substring(from_index, end_index);
                }

                if (str.indexOf(msgType_attr_from) != -1) {
                    from_index = str.indexOf(msgType_attr_from) + msgType_attr_from.length();
                    end_index = str.indexOf("\"", from_index);
                    String msgType_tmp = str.substring(from_index, end_index);
                    // fromString matches case-insensitively and returns null for an unknown name,
                    // replacing the TXT default.
                    msgType = ZangiMessage.MessageType.fromString(msgType_tmp);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, leaving a partly filled object instead of
            // throwing to the caller. This includes a null input, or a value with no closing
            // quote, where indexOf returns -1 and substring throws.
            Logger.error(TAG, e.getMessage(), e);
		}
    }

	/**
	 * Orders messages by ascending time. Both times must be non-null, or a NullPointerException is
	 * thrown. Messages with equal times compare as 0 even when they differ.
	 */
	@Override
	public int compareTo(ZangiMessage message) {
		return getTime().compareTo(message.getTime());
	}

	@JsonIgnore
	public String getAliasJid() {
		return alias;
	}

	public String getChat() {
		return chat;
	}

	@JsonIgnore
	public String getExtra() {
		return extra;
	}

	@JsonIgnore
	public int getFileDuration() {
		return fileDuration;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getFrom() {
		return this.from;
	}

	public long getId() {
		return id;
	}

	public byte[] getImg() {
		return img;
	}

	public String getMsg() {
		return msg;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getMsgInfo() {
		return msgInfo;
	}

	@JsonIgnore
	public int getMsgStatus() {
		return status;
	}

	/**
	 * The incoming or outgoing constant is chosen from the message's own incoming field through
	 * isIncoming(). The isIncoming parameter then decides whether MESSAGE_TYPE_STRICT_INCREMENT is
	 * subtracted. Example: an IMAGE whose incoming field is true gives 102 - 100 = 2 when called
	 * with true, and 102 when called with false. FAKE or a null msgType gives -1.
	 */
	@JsonIgnore
    public int getMsgStrictType(boolean isIncoming) {
        int strictType = -1;
        // An unknown or missing type (msgType null) is handled like the default branch.
        if (msgType == null) {
            return strictType;
        }
        switch (msgType) {
            case FILE:
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_FILE_INCOMING : MESSAGE_TYPE_STRICT_FILE_OUTGOING;
                break;
            case TXT:
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_TEXT_INCOMING : MESSAGE_TYPE_STRICT_TEXT_OUTGOING;
                break;
            case VOICE:
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_VOICE_INCOMING : MESSAGE_TYPE_STRICT_VOICE_OUTGOING;
                break;
            case VIDEO:
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_VIDEO_INCOMING : MESSAGE_TYPE_STRICT_VIDEO_OUTGOING;
                break;
            case IMAGE:
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_IMAGE_INCOMING : MESSAGE_TYPE_STRICT_IMAGE_OUTGOING;
                break;
            case STICKER:
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_STICKER_INCOMING : MESSAGE_TYPE_STRICT_STICKER_OUTGOING;
                break;
            case LOCATION:
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_LOCATION_INCOMING : MESSAGE_TYPE_STRICT_LOCATION_OUTGOING;
                break;
            case GROUP_ADD:
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_GROUP_ADD_INCOMING : MESSAGE_TYPE_STRICT_GROUP_ADD_OUTGOING;
                break;
            case GROUP_CREATE:
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_GROUP_CREATE_INCOMING : MESSAGE_TYPE_STRICT_GROUP_CREATE_OUTGOING;
                break;
            case GROUP_REMOVE:
                strictType = isIncoming() ? MESSAGE_TYPE_STRICT_GROUP_REMOVE_INCOMING : MESSAGE_TYPE_STRICT_GROUP_REMOVE_OUTGOING;
                break;
            default:
                return strictType;
        }

        // Subtracting 100 moves the code into the 0 to 19 range; for example, an incoming FILE
        // code 112 becomes 12.
        if(isIncoming) {
            return strictType -= MESSAGE_TYPE_STRICT_INCREMENT;
        }

        return strictType;

    }

	public MessageType getMsgType() {
		return msgType;
	}

	/**
	 * Side effect: a null msgType is reset to TXT before reading, so the call returns 0 and later
	 * getMsgType() calls see TXT instead of null. Otherwise it returns the enum position, which
	 * matches the MESSAGE_TYPE_* ints.
	 */
	@JsonIgnore
	public int getMsgTypeOrdinal() {
		if(msgType == null){
			msgType = MessageType.TXT;
		}
		return msgType.ordinal();
	}

	@JsonIgnore
	public Spanned getSpanned() {
		return mSpannedHtml;
	}

	public Long getTime() {
		return time;
	}

	public String getTo() {
		return to;
	}

	/**
	 * Always returns ZANGI_MESSAGE, whatever the type string holds; this is the TypedItem row
	 * kind, not the message kind.
	 */
	@Override
	@JsonIgnore
	public ContactListRow getType() {
		return ContactListRow.ZANGI_MESSAGE;
	}
	
	@JsonIgnore
	public boolean isBlock() {
		return blocked;
	}

	public boolean isDelivered() {
		return delivered;
	}

	/**
	 * True only for IMAGE, VIDEO, VOICE and FILE. STICKER, LOCATION, TXT, the group types, FAKE
	 * and null all give false, because equals on an enum constant returns false for null.
	 */
	@JsonIgnore
	public boolean isFileMessage() {
		if (MessageType.IMAGE.equals(msgType) || MessageType.VIDEO.equals(msgType) || MessageType.VOICE.equals(msgType) || MessageType.FILE.equals(msgType)) {
			return true;
		}

		return false;
	}

	@JsonIgnore
	public boolean isFirstInGroup() {
		return isFirstInGroup;
	}

	@JsonIgnore
	public boolean isGroup() {
		return isGroup;
	}

	public boolean isIncoming() {
		return incoming;
	}

	@JsonIgnore
	public boolean isSeen() {
		return seen;
	}

	@JsonIgnore
	public boolean isSeenDelivered() {
		return seenDelivered;
	}

	@JsonIgnore
	public boolean isShowDate() {
		return showDate;
	}

	public boolean isUnread() {
		return unread;
	}

	/**
	 * Reports the internal flag set by setInternal.
	 */
	@JsonIgnore
	public boolean isZangi() {
		return internal;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setBlocked(boolean isBlocked) {
		this.blocked = isBlocked;
	}

	public void setChat(String chat) {
		this.chat = chat;
	}

	public void setDelivered(boolean delivered) {
		this.delivered = delivered;
	}

	@JsonIgnore
	public void setExtra(String extra) {
		this.extra = extra;
	}

	@JsonIgnore
	public void setFileDuration(int fileDuration) {
		this.fileDuration = fileDuration;
	}

	public void setFileRemotePath(String fileRemotePath) {
		this.fileRemotePath = fileRemotePath;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	@JsonIgnore
	public void setFirstInGroup(boolean isFirstInGroup) {
		this.isFirstInGroup = isFirstInGroup;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	@JsonIgnore
	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setImg(byte[] img) {
		this.img = img;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public void setInternal(boolean isInternal) {
		this.internal = isInternal;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setMsgInfo(String msgInfo) {
		this.msgInfo = msgInfo;
	}

	/**
	 * Looks up the name case-insensitively; an unknown or null name stores null, which
	 * getMsgTypeOrdinal later turns into TXT.
	 */
	public void setMsgType(String msgType) {
		this.msgType = ZangiMessage.MessageType.fromString(msgType);
	}

	/**
	 * Inverse of getMsgTypeOrdinal: 2 gives VIDEO and 10 gives FAKE. A value below 0 or above 10
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void setMsgTypeByInt(int msgType) {
		this.msgType = ZangiMessage.MessageType.values()[msgType];
	}

	@JsonIgnore
	public void setSeen(boolean seen) {
		this.seen = seen;
	}

	@JsonIgnore
	public void setSeenDelivered(boolean seenDelivered) {
		this.seenDelivered = seenDelivered;
	}

	@JsonIgnore
	public void setShowDate(boolean showDate) {
		this.showDate = showDate;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	@JsonIgnore
	public void setmSpannedHtml(Spanned mSpannedHtml) {
		this.mSpannedHtml = mSpannedHtml;
	}

	/**
	 * Serializes only a MsgConfirmation, so the output holds msgId and to, where to is this
	 * message's sender. For example, from u1 and msgId m9 give msgId m9 and to u1. Unlike toJson,
	 * it lets Jackson failures reach the caller as IOException.
	 */
	public String toConfirmJson() throws IOException {
		MsgConfirmation msgConfirmation = new MsgConfirmation(this);
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
		return mapper.writeValueAsString(msgConfirmation);
	}

	public String toJson() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
		try {
			return mapper.writeValueAsString(this);
		} catch (IOException e) {
			Logger.error(TAG, e.getMessage(), e);
		}
		return null;
	}

	// //////////////////MsgConfirmation
	// class
	public class MsgConfirmation {

		private String msgId;
		private String to;

		/**
		 * msgId comes from the argument, while to comes from the enclosing message's from.
		 * toConfirmJson passes this, so both come from the same message there.
		 */
		public MsgConfirmation(ZangiMessage msg) {
			msgId = msg.getMsgId();
			to = ZangiMessage.this.getFrom();
		}

		public String getMsgId() {
			return msgId;
		}

		public String getTo() {
			return to;
		}

		public void setMsgId(String msgId) {
			this.msgId = msgId;
		}

		public void setTo(String to) {
			this.to = to;
		}
	}

	// ////////////MessageType enum
	public static enum MessageType implements Serializable {

		/**
		 * The ordinals 0 to 9 equal the MESSAGE_TYPE_* constants and are the indexes
		 * setMsgTypeByInt uses. Inserting a constant before FAKE would shift every later code.
		 */
		TXT("TXT"), IMAGE("IMAGE"), VIDEO("VIDEO"), LOCATION("LOCATION"), VOICE(
				"VOICE"), STICKER("STICKER"), FILE("FILE"),
        GROUP_CREATE("GROUP_CREATE"),GROUP_ADD("GROUP_ADD"),GROUP_REMOVE("GROUP_REMOVE"),
        FAKE("FAKE");

		/**
		 * Holds the same text as the constant's name, so fromString matches by name.
		 */
		private String text;

		MessageType(String text) {
			this.text = text;
		}

		/**
		 * Uses equalsIgnoreCase, so "image" and "IMAGE" both give IMAGE; null or no match gives
		 * null.
		 */
		public static ZangiMessage.MessageType fromString(String text) {
			if (text != null) {
				for (ZangiMessage.MessageType type : ZangiMessage.MessageType.values()) {
					if (text.equalsIgnoreCase(type.text)) {
						return type;
					}
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return this.text;
		}
	}
}
