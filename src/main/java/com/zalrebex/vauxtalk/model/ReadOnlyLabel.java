/*
 * Caption with a getter but no setter; only this package can assign the field.
 */
package com.zalrebex.vauxtalk.model;

public class ReadOnlyLabel {
    String caption;

    public String getCaption() {
        return caption;
    }
}
