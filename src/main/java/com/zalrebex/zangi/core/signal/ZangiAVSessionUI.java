/*
 * Carries a call's display state between Android components as a Parcelable: session key, callee,
 * contact name, direction, video and audio flags, duration, and call info as JSON. writeToParcel
 * flattens it, and CREATOR rebuilds it through the Parcel constructor, which calls readFromParcel
 * in the same field order. The call info stays a JSON string until getCallInfo parses it with
 * Jackson on demand.
 */
package com.zalrebex.zangi.core.signal;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.util.Logger;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ZangiAVSessionUI implements Parcelable {
	protected static String TAG = ZangiAVSessionUI.class.getSimpleName();
	
    private String sessionKey = null;
    private String callee = null;
    private String contactName = null;
    private boolean callOut = false;
    private boolean outgoing = false;
    private boolean audioReceived = false;
    private String callInfoJson = null;
    /**
     * Nullable; the parcel writes a presence byte before it, so null survives a round trip.
     */
    private Long duration;
    /**
     * Must hold true or false when writeToParcel runs, because that method unboxes it into a flag
     * byte.
     */
    private Boolean videoEnabled = false;


    public ZangiAVSessionUI() {
    }

    public ZangiAVSessionUI(Parcel source) {
        readFromParcel(source);
    }

    public void setVideoEnabled(Boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setAudioReceived(boolean audioReceived) {
        this.audioReceived = audioReceived;
    }

    public boolean isAudioReceived() {
        return audioReceived;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public String getContactName() {
        return contactName;
    }


    /**
     * Android rebuilds parcelled instances through this public static field; newArray only
     * allocates an empty array of the given size.
     */
    public static final Creator<ZangiAVSessionUI> CREATOR = new Creator<ZangiAVSessionUI>() {
        @Override
        public ZangiAVSessionUI createFromParcel(Parcel source) {
            return new ZangiAVSessionUI(source);
        }

        @Override
        public ZangiAVSessionUI[] newArray(int size) {
            return new ZangiAVSessionUI[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them: four strings, four flag bytes,
     * then a presence byte and duration. Changing one side without the other shifts every later field.
     */
    private void readFromParcel(Parcel source) {
        sessionKey = source.readString();
        callee = source.readString();
        contactName = source.readString();
        callInfoJson = source.readString();
        // Only a byte of 1 reads as true; any other value reads as false.
        callOut = source.readByte() == 1;
        videoEnabled = source.readByte() == 1;
        outgoing = source.readByte() == 1;
        audioReceived = source.readByte() == 1;
        // A duration of 42 is written as byte 1 followed by long 42 and reads back as 42. A null
        // duration is written as byte 0 alone and reads back as null.
        duration = source.readByte() == 1 ? source.readLong() : null;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public void setCallOut(boolean callOut) {
        this.callOut = callOut;
    }

    /**
     * Builds a new mapper on each call and parses callInfoJson into a CallInfo. Any exception,
     * such as one from malformed JSON, is logged with the raw text and null is returned, so
     * callers must handle null.
     */
    public CallInfo getCallInfo() {
        ObjectMapper mapper = new ObjectMapper();
        CallInfo ci = null;
        try {
            ci = mapper.readValue(callInfoJson,
                    new TypeReference<CallInfo>() {
                    });
        } catch (Exception e) {
            Logger.d(TAG, "CALL INFO FAIL!!!!!" + callInfoJson);
            Logger.error(TAG, e.getMessage(), e);
        }
        return ci;
    }

    public void setCallInfoJson(String callInfoJson) {
        this.callInfoJson = callInfoJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getCallee() {
        return callee;
    }

    public boolean isCallOut() {
        return callOut;
    }

    public Long getDuration() {
        return duration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionKey);
        dest.writeString(callee);
        dest.writeString(contactName);
        dest.writeString(callInfoJson);
        dest.writeByte((byte) (callOut ? 1 : 0));
        dest.writeByte((byte) (videoEnabled ? 1 : 0));
        dest.writeByte((byte) (outgoing ? 1 : 0));
        dest.writeByte((byte) (audioReceived ? 1 : 0));
        // The presence flag lets readFromParcel tell a null duration from a stored one.
        dest.writeByte((byte) (duration != null ? 1 : 0));
        if (duration != null) {
            dest.writeLong(duration);
        }
    }
}
