/*
 * Carries a registration event kind, a SIP status code and a phrase, parcelled as enum name, int
 * and string in that order.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Registration state change, broadcast with action
 * com.zalrebex.vauxtalk.ACTION_REGISTRATION_CHANGED.
 */
public class ZangiRegistrationEventArgs extends ZangiEventArgs {
	private RegistrationEventType type;
	private short sipCode;
	private String phrase;

	public static final Parcelable.Creator<ZangiRegistrationEventArgs> CREATOR = new Parcelable.Creator<ZangiRegistrationEventArgs>() {
		public ZangiRegistrationEventArgs createFromParcel(Parcel in) {
			return new ZangiRegistrationEventArgs(in);
		}

		@Override
		public ZangiRegistrationEventArgs[] newArray(int size) {
			return new ZangiRegistrationEventArgs[size];
		}
	};

	public ZangiRegistrationEventArgs(RegistrationEventType type, short sipCode, String phrase) {
		this.type = type;
		this.sipCode = sipCode;
		this.phrase = phrase;
	}

	protected ZangiRegistrationEventArgs(Parcel in) {
		super(in);
	}

	public RegistrationEventType getEventType() {
		return type;
	}

	public RegistrationEventType getType() {
		return type;
	}

	public String getPhrase() {
		return phrase;
	}

	@Override
	protected void readFromParcel(Parcel in) {
		type = Enum.valueOf(RegistrationEventType.class, in.readString());
		// The short travels as an int and is narrowed back, so every short value survives: 403 is
		// written as 403 and read back as 403.
		sipCode = (short) in.readInt();
		phrase = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must match readFromParcel's order; type must be non-null.
		dest.writeString(type.toString());
		dest.writeInt(sipCode);
		dest.writeString(phrase);
	}
}
