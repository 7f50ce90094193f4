/*
 * Parcelable carrier for the four strings of a message notification, so it can be passed between
 * Android components. writeToParcel and CREATOR.createFromParcel must handle the fields in the
 * same order: jid, number, displayName, message. The many setters and getters are aliases over
 * those four fields, so writing through any of them changes what all the matching getters return.
 */
package com.zalrebex.zangi.core.model.sms;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a new-message notification shows and opens: the chat jid, the sender's number and display
 * name, and the message text. The one-letter setters are MessagingService's names (a jid, b
 * number, c name, d text); getUserJid/getText/getDisplayNumber/getName read the same fields.
 */
public class MsgNotification implements Parcelable {
    private String jid;
    private String number;
    private String displayName;
    private String message;

    /**
     * Rebuilds an instance by reading the strings back in the order writeToParcel wrote them;
     * swapping any two reads would put values in the wrong fields, for example the number into
     * jid.
     */
    public static final Parcelable.Creator<MsgNotification> CREATOR = new Parcelable.Creator<MsgNotification>() {
        public MsgNotification createFromParcel(Parcel in) {
            MsgNotification n = new MsgNotification();
            n.jid = in.readString();
            n.number = in.readString();
            n.displayName = in.readString();
            n.message = in.readString();
            return n;
        }

        @Override
        public MsgNotification[] newArray(int size) {
            return new MsgNotification[size];
        }
    };

    public void a(String jid) {
        this.jid = jid;
    }

    public void b(String number) {
        this.number = number;
    }

    public void c(String displayName) {
        this.displayName = displayName;
    }

    public void d(String message) {
        this.message = message;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    /**
     * setChat writes the same jid field as setJid and a, so whichever of them is called last wins.
     */
    public void setChat(String jid) {
        this.jid = jid;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getJid() {
        return jid;
    }

    public String getUserJid() {
        return jid;
    }

    public String getNumber() {
        return number;
    }

    public String getDisplayNumber() {
        return number;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return displayName;
    }

    public String getMessage() {
        return message;
    }

    public String getText() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jid);
        dest.writeString(number);
        dest.writeString(displayName);
        dest.writeString(message);
    }
}
