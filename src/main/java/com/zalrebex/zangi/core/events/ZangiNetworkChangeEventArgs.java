/*
 * Wraps one NetworkEventType and parcels it as the enum's name.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Connectivity change found by NetworkMonitor.
 */
public class ZangiNetworkChangeEventArgs extends ZangiEventArgs {
	public static final String ACTION_NETWORK_CHANGE = "com.zalrebex.vauxtalk.ACTION_NETWORK_CHANGE";
	/**
	 * Alias of ACTION_NETWORK_CHANGE; both name the same action string.
	 */
	public static final String ACTION = ACTION_NETWORK_CHANGE;

	private NetworkEventType type;

	public static final Parcelable.Creator<ZangiNetworkChangeEventArgs> CREATOR = new Parcelable.Creator<ZangiNetworkChangeEventArgs>() {
		public ZangiNetworkChangeEventArgs createFromParcel(Parcel in) {
			return new ZangiNetworkChangeEventArgs(in);
		}

		@Override
		public ZangiNetworkChangeEventArgs[] newArray(int size) {
			return new ZangiNetworkChangeEventArgs[size];
		}
	};

	public ZangiNetworkChangeEventArgs(NetworkEventType type) {
		this.type = type;
	}

	protected ZangiNetworkChangeEventArgs(Parcel in) {
		super(in);
	}

	public NetworkEventType getEventType() {
		return type;
	}

	@Override
	protected void readFromParcel(Parcel in) {
		// Reads back the name writeToParcel wrote; an unknown name makes valueOf throw.
		type = Enum.valueOf(NetworkEventType.class, in.readString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// type must be non-null here.
		dest.writeString(type.toString());
	}
}
