/*
 * Mutable holder pairing a text string with a checked flag; the flag starts false and the text
 * null.
 */
package com.zalrebex.vauxtalk.model;

public class CheckedItem {

    public void setText(String text){
        this.text = text;
    }
    public String getText() {
        return text;
    }

    String text;
    boolean checked;

    public void setChecked(boolean checked){
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }
}
