/*
 * Represents one row of a sectioned contact list: a contact, a favorite number, an unmatched
 * search string, or a header, divider or sub-list row. Each setter that picks a row kind writes
 * its viewType constant, so the last such call decides what the row is. The name field is the
 * section key, and it always passes through setName.
 */
package com.zalrebex.zangi.core.model.contact;

public class ContactWrapper {
    static public enum TYPE {
        FAVORITENUMBER, ZANGICONTACT
    }

    private ZangiContact contactObj;
    private ZangiFavoriteNumber favoriteObj;
    private String notFindedObj;
    private String name = "";
    private boolean firstInGroup;
    public static final int CONTACT_TYPE = 0;
    public static final int FAVOR_TYPE = 1;
    public static final int HEADER_TYPE = 3;
    public static final int HEADER_ABC_TYPE = 4;
    public static final int NO_FINDED_CONTACT = 5;
    public static final int HEADER_FAVORITE_TYPE = 6;
    public static final int SUB_LIST_INVITE_TYPE = 7;
    public static final int SUB_LIST_ADD_FAVORITE_TYPE = 8;
    /**
     * Stays 0, the same value as CONTACT_TYPE, until one of the setters runs.
     */
    int viewType;

    private long extId;

    public ZangiContact getContactObj() {
        return contactObj;
    }

    public Long getExtId() {
        return extId;
    }

    public ZangiFavoriteNumber getFavoriteObj() {
        return favoriteObj;
    }

    public int getItemViewType() {
        return viewType;
    }

    public String getName() {
        return name;
    }

    public String getNotFindedObj() {
        return notFindedObj;
    }

    public boolean isFirstInGroup() {
        return firstInGroup;
    }

    public void setABCObj() {
        viewType = HEADER_ABC_TYPE;
        setName(" ");
    }

    /**
     * Both contactObj and its extId must be non-null, because the extId is unboxed into a long. A
     * null or empty group leaves name as it was, and a group of "b" gives "B".
     */
    public void setContactObj(ZangiContact contactObj) {
        this.contactObj = contactObj;
        viewType = CONTACT_TYPE;
        String n = contactObj.getGroup();
        if (n != null && n.length() >= 1) {
            setName(n.substring(0, 1).toUpperCase());
        }
        this.extId = contactObj.getExtId();
    }

    public void setFavoriteDivider() {
        viewType = HEADER_FAVORITE_TYPE;
        setName(" ");
    }

    /**
     * Keys the section on the favorite's contact name, so "anna" files under "A".
     */
    public void setFavoriteObj(ZangiFavoriteNumber favoriteObj) {
        this.favoriteObj = favoriteObj;
        viewType = FAVOR_TYPE;
        String n = favoriteObj.getContactName();
        if (n != null && n.length() >= 1) {
            setName(n.substring(0, 1).toUpperCase());
        }
        this.extId = favoriteObj.getContactExtId();
    }

    public void setHeaderObj() {
        viewType = HEADER_TYPE;
        setName(" ");
    }

    public void setIsFirstInGroup(boolean firstInGroup) {
        this.firstInGroup = firstInGroup;
    }

    /**
     * Only the first character decides: a letter keeps the string, a digit gives "#", and anything
     * else, such as " ", "" or null, is stored unchanged. For example, "9" becomes "#".
     */
    public void setName(String name) {
        if (name != null && !name.isEmpty() && Character.isLetter(name.charAt(0))) {
            this.name = name;
        } else if(name != null && !name.isEmpty() && Character.isDigit(name.charAt(0))) {
            this.name = "#";
        } else {
            this.name = name;
        }
    }

    public void setNotFindedObj(String notFindedObj) {
        this.notFindedObj = notFindedObj;
        viewType = NO_FINDED_CONTACT;
        setName(" ");
    }

    public void setSubListFavorite() {
        viewType = SUB_LIST_ADD_FAVORITE_TYPE;
        setName(" ");
    }

    public void setSubListInvite() {
        viewType = SUB_LIST_INVITE_TYPE;
        setName(" ");
    }
}
