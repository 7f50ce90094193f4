/*
 * Items report their contact-list row type; Jackson serialization skips that getter.
 */
package com.zalrebex.zangi.core.util;

import com.fasterxml.jackson.annotation.JsonIgnore;

import com.zalrebex.zangi.core.enums.ContactListRow;

public interface TypedItem {
    @JsonIgnore
    public ContactListRow getType();
}
