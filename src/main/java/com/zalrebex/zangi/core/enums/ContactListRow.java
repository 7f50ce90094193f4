/*
 * Lists the kinds of rows a contact list can show (section titles, contacts, messages, a list
 * header and alphabetic sections), each with a stable int code. getType returns the constant
 * itself, so a row can stand as its own TypedItem type.
 */
package com.zalrebex.zangi.core.enums;

import com.zalrebex.zangi.core.util.TypedItem;
import com.fasterxml.jackson.annotation.JsonIgnore;

public enum ContactListRow  implements TypedItem{

    TITLE_CHAT_CONTACTS(0),//Chat Contacts
    CHAT_CONTACTS(1),
    TITLE_OTHER_CONTACTS(2),//Other Contacts(Non-Zangi Contacts)
    ZANGI_NUMBER(3),
    ZANGI_CONTACT(4),
    TITLE_MESSAGES(5),
    ZANGI_MESSAGE(6),
    LIST_HEADER(7),
    SECTION_ABC(8);
    private final int value;

    private ContactListRow(int value) {
        this.value = value;
    }
    public int getValue() {
        return this.value;
    }
    /**
     * Excluded from Jackson serialization, so no type property is emitted for the row.
     */
    @JsonIgnore
    @Override
    public ContactListRow getType() {
            return this;
    }
}
