/*
 * Holds one call event's session id, kind, media type and text, and moves them through a Parcel as
 * four strings, with each enum written by name.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.media.MediaType;

/**
 * Call event of one session, broadcast with action com.zalrebex.vauxtalk.ACTION_INVITE_EVENT.
 * The event id is the session id.
 */
public class ZangiInviteEventArgs extends ZangiEventArgs {
	private String sessionId;
	private InviteEventType type;
	private MediaType mediaType;
	private String phrase;

	public static final Parcelable.Creator<ZangiInviteEventArgs> CREATOR = new Parcelable.Creator<ZangiInviteEventArgs>() {
		public ZangiInviteEventArgs createFromParcel(Parcel in) {
			return new ZangiInviteEventArgs(in);
		}

		@Override
		public ZangiInviteEventArgs[] newArray(int size) {
			return new ZangiInviteEventArgs[size];
		}
	};

	public ZangiInviteEventArgs(String sessionId, InviteEventType type, MediaType mediaType, String phrase) {
		this.sessionId = sessionId;
		this.type = type;
		this.mediaType = mediaType;
		this.phrase = phrase;
	}

	protected ZangiInviteEventArgs(Parcel in) {
		super(in);
	}

	/**
	 * getEventId and getSessionId both return the session id, and getType and getEventType return
	 * the same kind.
	 */
	public String getEventId() {
		return sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public InviteEventType getType() {
		return type;
	}

	public InviteEventType getEventType() {
		return type;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public String getPhrase() {
		return phrase;
	}

	@Override
	protected void readFromParcel(Parcel in) {
		sessionId = in.readString();
		// Fields are read in the order writeToParcel writes them; Enum.valueOf throws
		// IllegalArgumentException for a name that isn't a constant.
		type = Enum.valueOf(InviteEventType.class, in.readString());
		mediaType = Enum.valueOf(MediaType.class, in.readString());
		phrase = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sessionId);
		// type and mediaType must be non-null, since toString on null throws NullPointerException;
		// sessionId and phrase may be null.
		dest.writeString(type.toString());
		dest.writeString(mediaType.toString());
		dest.writeString(phrase);
	}
}
