/*
 * Plain holder for one sticker of a box, filled by StickerPackFragment from a box image and read
 * through its getters.
 */
package com.zalrebex.vauxtalk.screens.stikers;

public class StickerItem {

    /**
     * The fields are package-private, so classes in this package can also set them directly.
     */
    int stickerId;
    String name;
    int position;
    int fileSize;
    int version;

    public int getStickerId() {
        return stickerId;
    }

    public void setStickerId(int stickerId) {
        this.stickerId = stickerId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getName(){
        return  name;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
