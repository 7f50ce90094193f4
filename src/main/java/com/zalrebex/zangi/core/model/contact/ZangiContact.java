/*
 * Models an address-book contact and its ZangiNumber list, which can be converted to and from JSON
 * with Jackson and rebuilt from an Android Parcel through CREATOR. Display values are derived on
 * demand: getName falls back from the stored name to first and last name and then to
 * displayNumber, and getGroup caches the uppercase first letter of that name as the list section.
 * The isZangi and isFavorite checks scan the numbers and keep any true they find in a field.
 * compareTo sorts by name, then treats same-named contacts that share a number as equal; equals
 * and hashCode compare stored fields.
 */
package com.zalrebex.zangi.core.model.contact;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.ContactListRow;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.TypedItem;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ZangiContact implements TypedItem, Serializable, Comparable<ZangiContact> {

    private final static String TAG = ZangiContact.class.getSimpleName();
    private Long id;
    private Long extId;
    private String name = null;
    private String firstName;
    private String lastName;
    private String displayNumber;
    @JsonIgnore
    private String group;
    private boolean numberSearch = false;
    private boolean dummy = false;
    private boolean favorite = false;
    @JsonIgnore
    private boolean addGroup = false;
    private Integer status;
    private Integer version = 1;
    private List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
    private Uri imageUri = null;
    private boolean zangi;
    @JsonIgnore
    private String ppUriSuffix = null;
    @JsonIgnore
    private Long modifiedDate = 0l;
    @JsonIgnore
    private String middleName;
    @JsonIgnore
    private String suffix;
    @JsonIgnore
    private String prefix;

    public ZangiContact() {

    }

    public ZangiContact(Parcel in) {
        readFromParcel(in);
    }

    /**
     * A Parcel has no field names, so values are read in this fixed order and the writer must use
     * the same one. Numbers are appended to the list already held.
     */
    private void readFromParcel(Parcel in) {
        id = in.readLong();
        name = in.readString();
        extId = in.readLong();
        status = in.readInt();
        version = in.readInt();
        in.readList(numbers, null);
    }

    public static ZangiContact deserialize(String value) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(value, ZangiContact.class);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Names are compared ignoring case first. On a tie, if the other contact has numbers, the
     * result is 0 as soon as one of them matches ours by E164 or raw form through isNumberExist,
     * and 1 otherwise. If the other has no numbers, the result is 1 when this contact has numbers
     * and 0 when neither does. For example, "Ann" with "555 0100" against "ann" with "555-0100"
     * gives 0, since both reduce to "5550100".
     */
    @Override
    public int compareTo(ZangiContact another) {
        int res = getName().compareToIgnoreCase(another.getName());
        if (res == 0) {
            if (another.getNumbers() != null && !another.getNumbers().isEmpty()) {
                for (ZangiNumber number : another.getNumbers()) {
                    if (isNumberExist(number.getE164Number()) || isNumberExist(number.getNumber())) {
                        return 0;
                    }
                }
            } else {
                return !numbers.isEmpty() ? 1 : 0;
            }
            return 1;
        }
        return res;
    }

    /**
     * Compares nine raw fields; group, the flags, displayNumber, imageUri, middleName, prefix and
     * suffix do not count. hashCode mixes the same nine fields, so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ZangiContact)) return false;

        ZangiContact that = (ZangiContact) o;

        if (extId != null ? !extId.equals(that.extId) : that.extId != null) return false;
        if (firstName != null ? !firstName.equals(that.firstName) : that.firstName != null) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (lastName != null ? !lastName.equals(that.lastName) : that.lastName != null)
            return false;
        if (modifiedDate != null ? !modifiedDate.equals(that.modifiedDate) : that.modifiedDate != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (numbers != null ? !numbers.equals(that.numbers) : that.numbers != null)
            return false;
        if (status != null ? !status.equals(that.status) : that.status != null) return false;
        if (version != null ? !version.equals(that.version) : that.version != null) return false;

        return true;
    }

    @JsonIgnore
    public String getDisplayNumber() {
        return displayNumber;
    }

    public Long getExtId() {
        return extId;
    }

    public String getFirstName() {
        return firstName == null ? "" : firstName;
    }

    /**
     * Computed once and cached as the uppercase first letter of getName, so "zoe" gives "Z", or ""
     * when that name is null or empty. A value from setGroup or an earlier computation is kept
     * until setGroup replaces it.
     */
    @JsonIgnore
    public String getGroup() {
        if (group==null) {
            group = "";
            final String name = getName();
            if (name != null && name.length() > 0) {
                group = name.substring(0, 1).toUpperCase();
            }
        }
        return group;
    }

    public Long getId() {
        return id;
    }

    @JsonIgnore
    public Uri getImageUri() {
        return imageUri;
    }

    public String getLastName() {
        return lastName == null ? "" : lastName;
    }

    @JsonIgnore
    public String getMiddleName() {
        return middleName;
    }

    @JsonIgnore
    public Long getModifiedDate() {
        return modifiedDate;
    }

    /**
     * With no stored name, this returns "first last", the first name alone or the last name alone,
     * without caching. Only when none applies, or the stored name is "", is displayNumber copied
     * into name and kept. For example, firstName "Ann" with a null lastName returns "Ann", but a
     * stored "" returns displayNumber even when firstName is set.
     */
    @JsonIgnore
    public String getName() {
        if (name == null) {
            if (firstName != null && lastName != null) {
                return firstName + " " + lastName;
            } else if (firstName != null) {
                return firstName;
            } else if (lastName != null) {
                return lastName;
            }
        }
        if (name == null || name.length() == 0) {
            name = getDisplayNumber();
        }
        return name;
    }

    public List<ZangiNumber> getNumbers() {
        return numbers;
    }

    /**
     * Returns null, not an empty list, when the contact has no numbers; otherwise it returns a new
     * list that may be empty.
     */
    @JsonIgnore
    public List<ZangiNumber> getOnlyZangiNumbersList() {
        List<ZangiNumber> list = null;
        if (numbers != null && !numbers.isEmpty()) {
            list = new ArrayList<ZangiNumber>(numbers.size());
            for (ZangiNumber number : numbers) {
                if (number.isZangi()) {
                    list.add(number);
                }
            }
        }
        return list;
    }

    @JsonIgnore
    public String getPpUriSuffix() {
        return ppUriSuffix;
    }

    @JsonIgnore
    public String getPrefix() {
        return prefix;
    }

    /**
     * Finds an entry whose E164 form equals the argument exactly, with no stripping, and returns
     * that entry's raw number; otherwise the argument comes back unchanged. ZangiNumber stores
     * E164 without a leading "+", so an argument starting with "+" never matches.
     */
    public String getRealNumber(String number, String defaultCC) {
        for (ZangiNumber zn : getNumbers()) {
            if (number.equals(zn.getE164Number())) {
                number = zn.getNumber();
                break;
            }
        }
        return number;
    }

    public Integer getStatus() {
        return status;
    }

    @JsonIgnore
    public String getSuffix() {
        return suffix;
    }

    @Override
    @JsonIgnore
    public ContactListRow getType() {
        return ContactListRow.ZANGI_CONTACT;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (extId != null ? extId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (modifiedDate != null ? modifiedDate.hashCode() : 0);
        result = 31 * result + (numbers != null ? numbers.hashCode() : 0);
        return result;
    }

    @JsonIgnore
    public boolean isAddGroup() {
        return addGroup;
    }

    @JsonIgnore
    public boolean isAnyNotFavoriteNumber() {
        for (ZangiNumber zn : numbers) {
            if (!zn.isFavorite()) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore
    public boolean isDummy() {
        return dummy;
    }

    /**
     * A true from any favorite number, or from setFavorite(true), stays in the field even if the
     * numbers change later. Only a null number list or setFavorite(false) resets it.
     */
    @JsonIgnore
    public boolean isFavorite() {
        if (numbers == null) {
            favorite = false;
            return favorite;
        }
        for (ZangiNumber number : numbers) {
            if (number.isFavorite()) {
                favorite = true;
            }
        }
        return favorite;
    }

    /**
     * Spaces and dashes are removed from the argument and the raw number, but only spaces from the
     * E164 form. A missing E164 form becomes a fixed non-numeric text, so only the raw number can
     * match. For example, "555-01 00" matches an entry "555 0100" because both become "5550100";
     * null entries are skipped.
     */
    @JsonIgnore
    public boolean isNumberExist(String number) {
        if (number == null || numbers == null || numbers.size() == 0) {
            return false;
        }
        for (ZangiNumber num : numbers) {
            if (num == null) {
                continue;
            }
            number = number.replaceAll(" ", "").replaceAll("-", "");
            String unformated = num.getNumber().replaceAll(" ", "");
            String e164NumberStr = num.getE164Number() != null ? num.getE164Number().replaceAll(" ", "") : "e164NumberStr";
            if (number.equals(unformated.replaceAll("-", "")) || number.equals(e164NumberStr)) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore
    public boolean isNumberSearch() {
        return numberSearch;
    }

    /**
     * Once any number is Zangi, the field is set true and later calls return at once. A false
     * result is never stored.
     */
    @JsonIgnore
    public boolean isZangi() {
        if (zangi) {
            return zangi;
        }
        if (numbers != null) {
            for (ZangiNumber number : numbers) {
                if (number.isZangi()) {
                    zangi = true;
                    return true;
                }
            }
        }
        return false;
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

    @JsonIgnore
    public void setAddGroup(boolean addGroup) {
        this.addGroup = addGroup;
    }

    @JsonIgnore
    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    @JsonIgnore
    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }

    /**
     * Copies the id into the contactExtId of every current number before storing it, so setNumbers
     * must be called first. A null id clears the contact's own value and leaves the numbers
     * untouched.
     */
    public void setExtId(Long extId) {
        if (numbers != null && extId != null) {
            for (ZangiNumber n : numbers) {
                n.setContactExtId(extId);
            }
        }
        this.extId = extId;
    }

    public void setFavorite(boolean favoriteContact) {
        this.favorite = favoriteContact;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @JsonIgnore
    public void setGroup(String group) {
        this.group = group;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @JsonIgnore
    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @JsonIgnore
    public void setMiddleName(String from) {
        this.middleName = from;
    }

    @JsonIgnore
    public void setModifiedDate(Long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * Calls getGroup to fill group from the new name, but only when group is still null; an
     * existing group is not refreshed.
     */
    @JsonIgnore
    public void setName(String name) {
        this.name = name;
        getGroup();
    }

    @JsonIgnore
    public void setNumberSearch(boolean numberSearch) {
        this.numberSearch = numberSearch;
    }

    /**
     * Stores the list reference itself. isFavorite, isZangi, isNumberExist and
     * getOnlyZangiNumbersList treat null as having no numbers.
     */
    public void setNumbers(List<ZangiNumber> numbers) {
        this.numbers = numbers;
    }

    @JsonIgnore
    public void setPpUriSuffix(String ppUriSuffix) {
        this.ppUriSuffix = ppUriSuffix;
    }

    @JsonIgnore
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @JsonIgnore
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @JsonIgnore
    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ZangiContact createFromParcel(Parcel in) {
            return new ZangiContact(in);
        }

        public ZangiContact[] newArray(int size) {
            return new ZangiContact[size];
        }
    };

}
