/*
 * Bundles a list of contacts with a sync time, so the pair can cross process boundaries as an
 * Android Parcel or be stored as JSON through Jackson.
 */
package com.zalrebex.zangi.core.model.contact;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.util.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ZangiContactsSet implements Parcelable {

    private final static String TAG = ZangiContactsSet.class.getSimpleName();
    long syncTime;
    List<ZangiContact> contacts;

    public ZangiContactsSet() {

    }

    public ZangiContactsSet(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads the sync time and then the list, in the same order writeToParcel uses, and passes the
     * contact class loader so list entries can be rebuilt.
     */
    private void readFromParcel(Parcel in) {
        syncTime = in.readLong();
        List<ZangiContact> list = new ArrayList<ZangiContact>();
        in.readList(list, ZangiContact.class.getClassLoader());
        contacts = new ArrayList<ZangiContact>(list);
    }

    /**
     * Returns null after logging when the JSON cannot be parsed.
     */
    public static ZangiContactsSet deserialize(String value) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(value, ZangiContactsSet.class);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<ZangiContact> getContacts() {
        return contacts;
    }

    /**
     * Jackson names this property after the accessor, so the JSON key is "syncTyme", not
     * "syncTime".
     */
    public long getSyncTyme() {
        return syncTime;
    }

    public String serialize() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
            return null;
        }
    }

    public void setContacts(List<ZangiContact> contacts) {
        this.contacts = contacts;
    }

    public void setSyncTyme(long syncTime) {
        this.syncTime = syncTime;
    }

    /**
     * Copies the list before writing, which requires contacts to be non-null. A set built with the
     * empty constructor needs setContacts called first.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(syncTime);
        dest.writeList(new ArrayList<ZangiContact>(contacts));
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ZangiContactsSet createFromParcel(Parcel in) {
            return new ZangiContactsSet(in);
        }

        public ZangiContactsSet[] newArray(int size) {
            return new ZangiContactsSet[size];
        }
    };

}
