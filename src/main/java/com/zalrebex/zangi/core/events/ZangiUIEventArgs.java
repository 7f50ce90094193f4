/*
 * Carries a call UI event across a Parcel: event id, error type, media type, session id, session
 * and phrase. writeToParcel and readFromParcel must keep the same field order. Enums travel as
 * strings and are rebuilt with Enum.valueOf.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;

public class ZangiUIEventArgs extends ZangiEventArgs {
	private static final String TAG = ZangiUIEventArgs.class
			.getCanonicalName();
	private String eventId;
	private CallErrorType type;
	private MediaType mediaType;
	private String sessionId;
	private ZangiAVSessionUI session;
	// The invite event's phrase, e.g. "true"/"false" for MEDIA_UPDATED and POOR_CONNECTION.
	private String phrase;

	public static final String EXTRA_KEY2 = ZangiEventArgs.EXTRA_KEY;
	/**
	 * Android uses this static CREATOR to rebuild instances; createFromParcel goes through the
	 * Parcel constructor, which ends in readFromParcel.
	 */
	public static final Parcelable.Creator<ZangiUIEventArgs> CREATOR = new Parcelable.Creator<ZangiUIEventArgs>() {
		public ZangiUIEventArgs createFromParcel(Parcel in) {
			return new ZangiUIEventArgs(in);
		}

		@Override
		public ZangiUIEventArgs[] newArray(int size) {
			return new ZangiUIEventArgs[size];
		}

	};

	public ZangiUIEventArgs(Parcel in) {
		super(in);
	}

	/**
	 * This constructor leaves phrase null until setPhrase is called.
	 */
	public ZangiUIEventArgs(String eventId, CallErrorType type,
			MediaType mediaType, String sessionId, ZangiAVSessionUI session) {
		this.eventId = eventId;
		this.type = type;
		this.mediaType = mediaType;
		this.sessionId = sessionId;
		this.session = session;
	}

	public String getEventId() {
		return eventId;
	}

	@Override
	protected void readFromParcel(Parcel in) {
		eventId = in.readString();
		// valueOf expects exactly the constant name that writeToParcel stored via toString, and
		// throws if no constant matches.
		type = Enum.valueOf(CallErrorType.class, in.readString());
		mediaType = Enum.valueOf(MediaType.class, in.readString());
		sessionId = in.readString();

		// The class loader of ZangiAVSessionUI lets the parcel resolve that Parcelable class.
		session = in.readParcelable(ZangiAVSessionUI.class.getClassLoader());
		phrase = in.readString();

	}

	public CallErrorType getType() {
		return type;
	}

	public String getSessionId() {
		return sessionId;
	}

	public ZangiAVSessionUI getSession() {
		return session;
	}

	public String getPhrase() {
		return phrase;
	}

	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

	/**
	 * type and mediaType must be non-null here, since toString is called on each.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(eventId);
		dest.writeString(type.toString());
		dest.writeString(mediaType.toString());
		dest.writeString(sessionId);
		dest.writeParcelable(session, flags);
		dest.writeString(phrase);

	}

}
