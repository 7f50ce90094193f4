/*
 * Contact menu entries, each bound to a fixed integer code from 0 to 3.
 */
package com.zalrebex.vauxtalk.action;

public enum ContactMenuItem {

    INVITE_FRIENDS(0),
    BLOCK_CONTACTS(1),
    ADD_TO_FAVORITES_All(2),
    ADD_TO_FAVORITES_ZANGI(3);

    private final int code;

    ContactMenuItem(int code) {
        this.code = code;
    }

}
