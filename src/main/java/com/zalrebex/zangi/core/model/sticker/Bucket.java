package com.zalrebex.zangi.core.model.sticker;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker pack (bucket table). key (also bucketId) is the pack's store id (the default pack has
 * AppConstants.defaultRequestCode); title (also name) its name; path (also folderName) its
 * folder; show (also active, visible) whether it is shown on the keyboard; fake (also default)
 * marks the bundled default pack; sortId its place in the list; purchased (not stored) that the
 * user got it from the market.
 */
public class Bucket {
    private int id;
    private int key;
    private String title;
    private String path;
    private boolean downloaded;
    private boolean fake;
    private boolean show;
    private int sortId;
    private boolean purchased;
    private List<BucketImage> images = new ArrayList<BucketImage>();
    private List<BucketBox> boxes = new ArrayList<BucketBox>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public void setBucketId(int key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return title;
    }

    public void setName(String name) {
        this.title = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFolderName(String path) {
        this.path = path;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isFake() {
        return fake;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    public void setDefault(boolean isDefault) {
        this.fake = isDefault;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isActive() {
        return show;
    }

    public void setActive(boolean active) {
        this.show = active;
    }

    public boolean isVisible() {
        return show;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public List<BucketImage> getImages() {
        return images;
    }

    public void setImages(List<BucketImage> images) {
        this.images = images;
    }

    public List<BucketBox> getBoxes() {
        return boxes;
    }

    public void setBoxes(List<BucketBox> boxes) {
        this.boxes = boxes;
    }
}
