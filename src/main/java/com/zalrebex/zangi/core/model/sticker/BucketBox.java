/*
 * Model of one box of a pack's sticker keyboard: its own id, the id of the pack it belongs to, a
 * row and column count, and the list of BoxImage placements inside it. getImages and setImages are
 * aliases over boxImages.
 */
package com.zalrebex.zangi.core.model.sticker;

import java.util.ArrayList;
import java.util.List;

/**
 * One box (page block) of a sticker pack's keyboard (bucket_box table) and the stickers placed in
 * it.
 */
public class BucketBox {
    private int id;
    /**
     * bucketId links the box to its pack only by number; the box holds no reference back to a
     * Bucket object.
     */
    private int bucketId;
    private int rowCount;
    private int columnCount;
    /**
     * Starts as an empty list, so callers can add placements without checking for null;
     * setBoxImages and setImages replace it with the given list itself, not a copy.
     */
    private List<BoxImage> boxImages = new ArrayList<BoxImage>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBucketId() {
        return bucketId;
    }

    public void setBucketId(int bucketId) {
        this.bucketId = bucketId;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public List<BoxImage> getBoxImages() {
        return boxImages;
    }

    public void setBoxImages(List<BoxImage> boxImages) {
        this.boxImages = boxImages;
    }

    public List<BoxImage> getImages() {
        return boxImages;
    }

    public void setImages(List<BoxImage> images) {
        this.boxImages = images;
    }
}
