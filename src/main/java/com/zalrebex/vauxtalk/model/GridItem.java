package com.zalrebex.vauxtalk.model;

import android.graphics.Bitmap;

/**
 * A cell of a button grid: its picture, its title and its background drawable.
 */
public class GridItem {
    private final Bitmap image;
    private final String text;
    private final int backgroundResId;

    public GridItem(Bitmap image, String text, int backgroundResId) {
        this.image = image;
        this.text = text;
        this.backgroundResId = backgroundResId;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getText() {
        return text;
    }

    public int getBackgroundResId() {
        return backgroundResId;
    }
}
