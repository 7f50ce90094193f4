/*
 * Holds one phone number of a contact: its raw form, its E164 form stored without a leading "+", a
 * label, favorite and Zangi flags, the owning contact's extId, a local id and display name, and an
 * optional Profile. Jackson writes label, number, fullNumber, the two flags and profile, because
 * the other accessors carry @JsonIgnore. A Parcel carries only number, fullNumber, label and the
 * two flags, so id, contactExtId, name and profile are lost in a parcel round trip.
 */
package com.zalrebex.zangi.core.model.contact;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.ContactListRow;
import com.zalrebex.zangi.core.util.TypedItem;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

public class ZangiNumber implements Parcelable, TypedItem, Serializable, Comparable<ZangiNumber> {

    private String label;
    private String number;
    private String fullNumber;
    private boolean favorite;
    private boolean zangi;
    private long contactExtId;
    private long id;
    @JsonIgnore
    private String name;
    private Profile profile;

    public ZangiNumber() {

    }

    public ZangiNumber(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Parcel.writeByte stores each flag as an int, which is why the flags are read back with
     * readInt, in the same order writeToParcel uses.
     */
    private void readFromParcel(Parcel in) {
        number = in.readString();
        fullNumber = in.readString();
        label = in.readString();
        zangi = in.readInt() != 0;
        favorite = in.readInt() != 0;
    }

    /**
     * Matches exactly on the raw number only, and returns false for a null list or a null number.
     */
    public static boolean hasNumber(List<ZangiNumber> numbers, String number) {
        if (numbers == null || number == null) {
            return false;
        }
        for (ZangiNumber n : numbers) {
            if (n.getNumber().equals(number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when the other's E164 or raw number contains ours as a substring, and 1 otherwise;
     * it never returns a negative value. For example, "5550100" against "15550100" gives 0.
     */
    @Override
    public int compareTo(ZangiNumber another) {
        boolean equalsNumber = another.fullNumber != null &&  fullNumber != null && another.fullNumber.contains(fullNumber);
        boolean equalsUnformatedNumber =  another.number != null && number != null && another.number.contains(number);
        boolean equals = equalsNumber || equalsUnformatedNumber;
        return equals ? 0 : 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @JsonIgnore
    public long getContactExtId() {
        return contactExtId;
    }

    @JsonIgnore
    public String getE164Number() {
        return fullNumber;
    }

    public String getFullNumber() {
        return fullNumber;
    }

    @JsonIgnore
    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    @JsonIgnore
    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Profile getProfile() {
        return profile;
    }

    @Override
    @JsonIgnore
    public ContactListRow getType() {
        return ContactListRow.ZANGI_NUMBER;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isZangi() {
        return zangi;
    }

    @JsonIgnore
    public void setContactExtId(long contactExtId) {
        this.contactExtId = contactExtId;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Strips "+" only when the value starts with one, and then removes every "+" in it, so "+374
     * 10" is stored as "374 10".
     */
    public void setFullNumber(String paramNumber) {
        if (paramNumber != null && paramNumber.startsWith("+")) {
            paramNumber = paramNumber.replace("+", "");
        }
        this.fullNumber = paramNumber;
    }

    @JsonIgnore
    public void setId(long id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @JsonIgnore
    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeString(fullNumber);
        dest.writeString(label);
        dest.writeByte((byte) (zangi ? 1 : 0));
        dest.writeByte((byte) (favorite ? 1 : 0));
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ZangiNumber createFromParcel(Parcel in) {
            return new ZangiNumber(in);
        }

        public ZangiNumber[] newArray(int size) {
            return new ZangiNumber[size];
        }
    };

}
