/*
 * Wraps one ToastEventType for broadcast and parcels it by the enum's name.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Asks the UI to show or hide the "connecting" toast.
 */
public class ZangiToastEventArgs extends ZangiEventArgs {
	public static final String ACTION_ZANGI_TOAST_EVENT = "com.zalrebex.vauxtalk.ACTION_TOAST_EVENT";
	/**
	 * Alias: both constants hold the same action string.
	 */
	public static final String ACTION_TOAST_EVENT = ACTION_ZANGI_TOAST_EVENT;

	private ToastEventType type;

	public static final Parcelable.Creator<ZangiToastEventArgs> CREATOR = new Parcelable.Creator<ZangiToastEventArgs>() {
		public ZangiToastEventArgs createFromParcel(Parcel in) {
			return new ZangiToastEventArgs(in);
		}

		@Override
		public ZangiToastEventArgs[] newArray(int size) {
			return new ZangiToastEventArgs[size];
		}
	};

	public ZangiToastEventArgs(ToastEventType type) {
		this.type = type;
	}

	protected ZangiToastEventArgs(Parcel in) {
		super(in);
	}

	public ToastEventType getEventType() {
		return type;
	}

	@Override
	protected void readFromParcel(Parcel in) {
		// Reads the name writeToParcel wrote; a name that isn't a constant makes valueOf throw.
		type = Enum.valueOf(ToastEventType.class, in.readString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type.toString());
	}
}
