/*
 * Abstract base for parcelable event arguments, sharing one intent extra key. The Parcel
 * constructor calls the subclass's readFromParcel before the subclass's field initializers run, so
 * subclass fields filled there must not have initializers.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class ZangiEventArgs implements Parcelable {

	public static final String EXTRA_KEY = "com.zalrebex.vauxtalk.EXTRA_"
			+ ZangiEventArgs.class.getCanonicalName();
	public static final String EXTRA_ARGS = EXTRA_KEY;

	public ZangiEventArgs() {

	}

	protected ZangiEventArgs(Parcel in) {
		readFromParcel(in);
	}

	protected abstract void readFromParcel(Parcel in);

	@Override
	public int describeContents() {
		return 0;
	}

}
