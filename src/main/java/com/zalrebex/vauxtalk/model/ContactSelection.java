/*
 * Pairs a ZangiNumber with a selected flag; the number starts null and the flag false, and both
 * change only through the setters.
 */
package com.zalrebex.vauxtalk.model;

import com.zalrebex.zangi.core.model.contact.ZangiNumber;

public class ContactSelection {
    ZangiNumber number;

    public ZangiNumber getNumber() {
        return number;
    }

    public void setNumber(ZangiNumber number) {
        this.number = number;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    private boolean selected;
}
