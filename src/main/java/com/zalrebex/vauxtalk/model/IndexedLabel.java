/*
 * Mutable pair of an int index and a label string; the index defaults to 0 and the label to null.
 */
package com.zalrebex.vauxtalk.model;

public class IndexedLabel {
    private int index;
    private String label;

    public int getIndex() {
        return index;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLabel() {
        return label;
    }
}
