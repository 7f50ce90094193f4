/*
 * Carries a plugin id, a media type and a state, parcels them as an int followed by two enum
 * names, and can send itself in a broadcast intent.
 */
package com.zalrebex.zangi.core.events;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.media.MediaType;

/**
 * State change of a media plugin (the video consumer), broadcast with ACTION_MEDIA_PLUGIN_EVENT.
 */
public class ZangiMediaPluginEventArgs extends ZangiEventArgs {
	public static final String ACTION_MEDIA_PLUGIN_EVENT = "com.zalrebex.vauxtalk.ACTION_MEDIA_PLUGIN_EVENT";

	private int pluginId;
	private MediaType mediaType;
	private MediaPluginEventState state;

	public static final Parcelable.Creator<ZangiMediaPluginEventArgs> CREATOR = new Parcelable.Creator<ZangiMediaPluginEventArgs>() {
		public ZangiMediaPluginEventArgs createFromParcel(Parcel in) {
			return new ZangiMediaPluginEventArgs(in);
		}

		@Override
		public ZangiMediaPluginEventArgs[] newArray(int size) {
			return new ZangiMediaPluginEventArgs[size];
		}
	};

	public ZangiMediaPluginEventArgs(int pluginId, MediaType mediaType, MediaPluginEventState state) {
		this.pluginId = pluginId;
		this.mediaType = mediaType;
		this.state = state;
	}

	protected ZangiMediaPluginEventArgs(Parcel in) {
		super(in);
	}

	public static void broadcastEvent(ZangiMediaPluginEventArgs args) {
		Intent intent = new Intent(ACTION_MEDIA_PLUGIN_EVENT);
		// The args travel as a Parcelable extra under EXTRA_ARGS and are sent through the
		// application context, so callers need no context of their own.
		intent.putExtra(EXTRA_ARGS, args);
		ZangiApplication.getContext().sendBroadcast(intent);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		// Same order as writeToParcel: the int first, then the two enum names.
		pluginId = in.readInt();
		mediaType = Enum.valueOf(MediaType.class, in.readString());
		state = Enum.valueOf(MediaPluginEventState.class, in.readString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(pluginId);
		// mediaType and state must be non-null when written.
		dest.writeString(mediaType.toString());
		dest.writeString(state.toString());
	}
}
