/*
 * Enumerates three contact filter choices, each paired with a fixed int code from 0 to 2.
 */
package com.zalrebex.zangi.core.enums;

public enum ContactFilter{

    NON_ZANGI(0),
    ZANGI(1),
    ALL(2);
    private final int value;

    ContactFilter(int value) {
        this.value = value;
    }

}
