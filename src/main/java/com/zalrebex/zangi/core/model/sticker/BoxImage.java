/*
 * Plain model of one sticker's placement inside a keyboard box, with many paired aliases over the
 * same eight fields. setXPosition and setStartX both write xPosition, which getXPosition and
 * getColumn read; y works the same way with getRow. The counts are read back by getWidth and
 * getHeight, filePath by getName, setName and getStickerCode, and bucketImage by getImage and
 * setImage. Writing through any alias changes what all the others return.
 */
package com.zalrebex.zangi.core.model.sticker;

/**
 * Where a sticker sits in a box of the sticker keyboard (box_images table): start cell
 * (xPosition/startX, yPosition/startY), size in cells (xCount, yCount), its picture (bucketImage
 * or image) and the picture's file path (filePath, also name).
 */
public class BoxImage {
    private int boxId;
    private int imageId;
    /**
     * xCount and yCount measure the sticker in cells; a sticker starting at column 2 with xCount 3
     * covers columns 2, 3 and 4.
     */
    private int xCount;
    private int yCount;
    private int xPosition;
    private int yPosition;
    private String filePath;
    private BucketImage bucketImage;

    public int getBoxId() {
        return boxId;
    }

    public void setBoxId(int boxId) {
        this.boxId = boxId;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public int getXCount() {
        return xCount;
    }

    public void setXCount(int xCount) {
        this.xCount = xCount;
    }

    public int getYCount() {
        return yCount;
    }

    public void setYCount(int yCount) {
        this.yCount = yCount;
    }

    public int getXPosition() {
        return xPosition;
    }

    public void setXPosition(int xPosition) {
        this.xPosition = xPosition;
    }

    public void setStartX(int startX) {
        this.xPosition = startX;
    }

    /**
     * Column and row are the start cell of the sticker, so getColumn always equals getXPosition
     * and getRow always equals getYPosition.
     */
    public int getColumn() {
        return xPosition;
    }

    public int getYPosition() {
        return yPosition;
    }

    public void setYPosition(int yPosition) {
        this.yPosition = yPosition;
    }

    public void setStartY(int startY) {
        this.yPosition = startY;
    }

    public int getRow() {
        return yPosition;
    }

    /**
     * Width and height are cell counts taken straight from xCount and yCount, not pixel sizes.
     */
    public int getWidth() {
        return xCount;
    }

    public int getHeight() {
        return yCount;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getName() {
        return filePath;
    }

    public void setName(String name) {
        this.filePath = name;
    }

    /**
     * The bundled stickers' boxes name each sticker by its code (e.g. 1000_1002).
     */
    public String getStickerCode() {
        return filePath;
    }

    public BucketImage getBucketImage() {
        return bucketImage;
    }

    public void setBucketImage(BucketImage bucketImage) {
        this.bucketImage = bucketImage;
    }

    public BucketImage getImage() {
        return bucketImage;
    }

    public void setImage(BucketImage image) {
        this.bucketImage = image;
    }
}
