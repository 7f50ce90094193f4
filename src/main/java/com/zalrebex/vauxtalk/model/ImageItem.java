/*
 * Pairs a Bitmap with a label; the constructor sets both, and the class offers getters but no
 * setters.
 */
package com.zalrebex.vauxtalk.model;

import android.graphics.Bitmap;

public class ImageItem {
    String label;

    Bitmap image;

    public ImageItem(Bitmap image, String label) {
        this.image = image;
        this.label = label;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getLabel() {
        return label;
    }


}
