package com.zalrebex.zangi.core.model.sticker;

import java.io.File;

/**
 * A sticker the user sent, kept (as Gson JSON in the preferences) to list recent stickers by how
 * often they were used. A bundled sticker is named by its code, a store sticker by its file name
 * (fromMarket) and file; getKey gives the code, else the name.
 */
public class StickerRequest {
    private String stickerCode;
    private String name;
    private File file;
    private boolean fromMarket;
    private boolean remote;
    private int count;

    public String getKey() {
        return stickerCode != null ? stickerCode : name;
    }

    public String getStickerCode() {
        return stickerCode;
    }

    public void setStickerCode(String stickerCode) {
        this.stickerCode = stickerCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isFromMarket() {
        return fromMarket;
    }

    public void setFromMarket(boolean fromMarket) {
        this.fromMarket = fromMarket;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
